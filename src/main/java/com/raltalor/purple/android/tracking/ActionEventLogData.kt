/*
 * Lazily supplies an action event as the logged data of its tracking.
 */
package com.raltalor.purple.android.tracking

import actionevent.ActionEvent

internal class ActionEventLogData(
  private val actionEvent: ActionEvent
) : Function0<TrackingEvent> {
  public override fun invoke(): TrackingEvent = actionEvent
}
