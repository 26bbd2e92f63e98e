/*
 * When invoked, gives the log line for a trackActionEvent call with its event.
 */
package com.raltalor.purple.android.tracking

import actionevent.ActionEvent

internal class TrackActionEventCallMessage(private val event: ActionEvent) : () -> Any {
    override fun invoke() = "trackActionEvent[actionEvent=$event]"
}
