/*
 * When invoked, gives the log line for a failed string attribute set, with its key, value, service
 * name and exception message.
 */
package com.raltalor.purple.android.tracking

internal class SetStringAttributeErrorMessage(
    private val key: String,
    private val value: String,
    private val service: TrackingService,
    private val e: Exception
) : () -> Any {
    override fun invoke() =
        "setUserAttribute[key=$key, value=$value][${service.name}] Error during setAttribute: ${e.message}"
}
