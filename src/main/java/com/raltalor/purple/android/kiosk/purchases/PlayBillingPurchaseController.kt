package com.raltalor.purple.android.kiosk.purchases

import android.app.Activity
import app.billing.ConsumeOptions
import com.raltalor.purple.android.kiosk.purple.billing.BillingException
import com.raltalor.purple.android.kiosk.purple.billing.FailureReason
import com.raltalor.purple.android.kiosk.purple.billing.ProrationMode
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import outcome.Outcome
import playbilling.PlayBilling
import products.IntroductoryPrice
import products.ProductInfo
import products.PurchaseInfo

/**
 * Purchases through the app store's billing service; each completed purchase, and each purchase
 * that an update finds, is a purchase event.
 */
class PlayBillingPurchaseController(private val billing: PlayBilling) : PurchaseController {

    private val events = MutableSharedFlow<PurchaseController.PurchaseEvent>(extraBufferCapacity = 8)

    override val purchaseEvents = events.asSharedFlow()

    private val ownedProducts = Collections.synchronizedSet(mutableSetOf<String>())

    @Volatile
    private var lastUpdate = 0L

    override suspend fun queryProductDetails(productIds: List<String>): Map<String, ProductInfo> =
        billing.queryProductDetails(productIds).associate { it.productId to it.toProductInfo() }

    /**
     * Reads the purchases the store holds, at most once in [UPDATE_INTERVAL] unless forced.
     */
    override suspend fun update(force: Boolean) {
        val now = System.currentTimeMillis()
        if (!force && now - lastUpdate < UPDATE_INTERVAL) return
        lastUpdate = now
        if (billing.queryPurchases().count { ownedProducts.add(it.productId) } > 0) events.emit(PurchaseController.PurchaseEvent)
    }

    override suspend fun purchase(activity: Activity, productId: String, consumeOptions: ConsumeOptions?) =
        complete(billing.launchBillingFlow(activity, productId))

    override suspend fun upgrade(activity: Activity, productId: String, oldProductId: String, prorationMode: ProrationMode) =
        complete(billing.launchBillingFlow(activity, productId, oldProductId))

    private suspend fun complete(result: PlayBilling.BillingResult): Outcome<PurchaseInfo, BillingException> {
        val purchase = result.purchase
        if (result.responseCode != PlayBilling.ResponseCode.OK || purchase == null) {
            return Outcome.Failure(BillingException(result.debugMessage, result.responseCode.toFailureReason()))
        }
        ownedProducts += purchase.productId
        events.emit(PurchaseController.PurchaseEvent)
        return Outcome.Success(PurchaseInfo(purchase.productId, purchase.orderId))
    }

    private fun PlayBilling.ProductDetails.toProductInfo() = ProductInfo(
        productId, formattedPrice, priceAmountMicros / MICROS, priceCurrencyCode,
        introductoryOffer?.run { IntroductoryPrice(formattedPrice, priceAmountMicros / MICROS, billingPeriod, billingCycleCount) },
        freeTrialPeriod,
    )

    private fun PlayBilling.ResponseCode.toFailureReason() = when (this) {
        PlayBilling.ResponseCode.USER_CANCELED -> FailureReason.CANCELLED
        PlayBilling.ResponseCode.BILLING_UNAVAILABLE -> FailureReason.BILLING_UNAVAILABLE
        PlayBilling.ResponseCode.FEATURE_NOT_SUPPORTED -> FailureReason.UNSUPPORTED
        PlayBilling.ResponseCode.DEVELOPER_ERROR -> FailureReason.DEVELOPER_ERROR
        PlayBilling.ResponseCode.ITEM_ALREADY_OWNED -> FailureReason.ITEM_ALREADY_OWNED
        PlayBilling.ResponseCode.ITEM_NOT_OWNED -> FailureReason.ITEM_NOT_OWNED
        PlayBilling.ResponseCode.ITEM_UNAVAILABLE -> FailureReason.UNKNOWN_PRODUCT
        else -> FailureReason.UNKNOWN
    }

    private companion object {
        val UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(5)
        const val MICROS = 1_000_000.0
    }
}
