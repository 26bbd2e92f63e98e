package purchaseevent

import com.raltalor.purple.android.tracking.TrackingEvent

/**
 * An event for a purchase, tracked with TrackingManager.trackPurchaseEvent.
 */
interface PurchaseEvent : TrackingEvent
