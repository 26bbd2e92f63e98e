/*
 * When invoked, gives the log line for a trackPurchaseEvent call, using the event's toString.
 */
package com.raltalor.purple.android.tracking

import purchaseevent.PurchaseEvent

internal class TrackPurchaseEventCallMessage(
  private val purchaseEvent: PurchaseEvent
) : Function0<Any> {
  public override fun invoke(): Any = "trackPurchaseEvent[purchaseEvent=${purchaseEvent}]"
}
