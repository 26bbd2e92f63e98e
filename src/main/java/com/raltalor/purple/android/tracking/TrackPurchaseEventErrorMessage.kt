/*
 * When invoked, gives the log line for a failed purchase event, naming the event, the service's
 * name and the exception message.
 */
package com.raltalor.purple.android.tracking

import purchaseevent.PurchaseEvent

internal class TrackPurchaseEventErrorMessage(
  private val purchaseEvent: PurchaseEvent,
  private val trackingService: TrackingService,
  private val error: Exception
) : Function0<Any> {
  public override fun invoke(): Any =
      "trackPurchaseEvent[purchaseEvent=${purchaseEvent}][${trackingService.name}] Error during trackPurchase: ${error.message}"
}
