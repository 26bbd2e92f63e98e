/*
 * When invoked, gives the log line for a failed view event, naming the event, the service's name
 * and the exception message.
 */
package com.raltalor.purple.android.tracking

import viewevent.ViewEvent

internal class TrackViewEventErrorMessage(
  private val viewEvent: ViewEvent,
  private val trackingService: TrackingService,
  private val error: Exception
) : Function0<Any> {
  public override fun invoke(): Any =
      "trackViewEvent[viewEvent=${viewEvent}][${trackingService.name}] Error during trackView: ${error.message}"
}
