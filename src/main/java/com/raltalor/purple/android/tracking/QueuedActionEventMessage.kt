/*
 * When invoked, gives the log line for an action event queued before config loaded.
 */
package com.raltalor.purple.android.tracking

import actionevent.ActionEvent

internal class QueuedActionEventMessage(private val event: ActionEvent) : () -> Any {
    override fun invoke() = "Queuing event because config is not loaded yet: $event"
}
