/*
 * When invoked, gives the log line for a purchase event queued before config loaded, using its
 * toString.
 */
package com.raltalor.purple.android.tracking

import purchaseevent.PurchaseEvent

internal class QueuedPurchaseEventMessage(
  private val purchaseEvent: PurchaseEvent
) : Function0<Any> {
  public override fun invoke(): Any =
      "Queuing event because config is not loaded yet: ${purchaseEvent}"
}
