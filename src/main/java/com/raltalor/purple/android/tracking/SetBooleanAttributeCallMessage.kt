/*
 * When invoked, gives the log line for a boolean setUserAttribute call.
 */
package com.raltalor.purple.android.tracking

internal class SetBooleanAttributeCallMessage(
    private val key: String,
    private val value: Boolean
) : () -> Any {
    override fun invoke() = "setUserAttribute[key=$key, value=$value]"
}
