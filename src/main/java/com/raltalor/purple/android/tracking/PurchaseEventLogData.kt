/*
 * Lazily supplies a purchase event as the logged data of its tracking.
 */
package com.raltalor.purple.android.tracking

import purchaseevent.PurchaseEvent

internal class PurchaseEventLogData(
  private val purchaseEvent: PurchaseEvent
) : Function0<TrackingEvent> {
  public override fun invoke(): TrackingEvent = purchaseEvent
}
