/*
 * When invoked, gives the log line for an event of unknown type.
 */
package com.raltalor.purple.android.tracking

internal class UnknownEventTypeMessage(private val e: TrackingEvent) : () -> Any {
    override fun invoke() = "Unknown event type: $e"
}
