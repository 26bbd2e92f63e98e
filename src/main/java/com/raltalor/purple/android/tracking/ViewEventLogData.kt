/*
 * When invoked, returns the view event itself as a TrackingEvent for log data.
 */
package com.raltalor.purple.android.tracking

import viewevent.ViewEvent

internal class ViewEventLogData(
  private val viewEvent: ViewEvent
) : Function0<TrackingEvent> {
  public override fun invoke(): TrackingEvent = viewEvent
}
