/*
 * When invoked, gives the log line for a removeUserAttribute call with its key.
 */
package com.raltalor.purple.android.tracking

internal class RemoveAttributeCallMessage(private val key: String) : () -> Any {
    override fun invoke() = "removeUserAttribute[key=$key]"
}
