/*
 * When invoked, gives the log line for a failed action event, naming the event, the service and
 * the error message; it accepts any Throwable.
 */
package com.raltalor.purple.android.tracking

import actionevent.ActionEvent

internal class TrackActionEventErrorMessage(
  private val actionEvent: ActionEvent,
  private val trackingService: TrackingService,
  private val error: Throwable
) : Function0<Any> {
  public override fun invoke(): Any =
      "trackActionEvent[actionEvent=${actionEvent}][${trackingService.name}] Error during trackAction: ${error.message}"
}
