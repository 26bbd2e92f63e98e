package purchaseevent

import com.raltalor.purple.android.tracking.BaseTrackingEvent

/**
 * A purchase event's key and parameters, with the purchase itself.
 */
abstract class PurchaseEventBase(
    eventKey: String,
    val productId: String,
    val transactionId: String,
    val price: Double,
    val currencyCode: String
) : BaseTrackingEvent(eventKey)
