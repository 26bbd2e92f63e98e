/*
 * When invoked, gives the log line for a failed attribute removal, naming the key, the service and
 * the exception message.
 */
package com.raltalor.purple.android.tracking

internal class RemoveAttributeErrorMessage(
    private val key: String,
    private val service: TrackingService,
    private val e: Exception
) : () -> Any {
    override fun invoke() =
        "removeUserAttribute[key=$key][${service.name}] Error during removeUserAttribute: ${e.message}"
}
