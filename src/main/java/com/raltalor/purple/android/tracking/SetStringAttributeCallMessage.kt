/*
 * When invoked, gives the log line for a string setUserAttribute call.
 */
package com.raltalor.purple.android.tracking

internal class SetStringAttributeCallMessage(
    private val key: String,
    private val value: String
) : () -> Any {
    override fun invoke() = "setUserAttribute[key=$key, value=$value]"
}
