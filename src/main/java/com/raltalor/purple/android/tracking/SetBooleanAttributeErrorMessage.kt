/*
 * When invoked, gives the log line for a failed boolean attribute set, with its key, value,
 * service name and exception message.
 */
package com.raltalor.purple.android.tracking

internal class SetBooleanAttributeErrorMessage(
    private val key: String,
    private val value: Boolean,
    private val service: TrackingService,
    private val e: Exception
) : () -> Any {
    override fun invoke() =
        "setUserAttribute[key=$key, value=$value][${service.name}] Error during setAttribute: ${e.message}"
}
