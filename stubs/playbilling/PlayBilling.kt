// Stand-in for Google Play Billing, the app store's billing service behind PurchaseController,
// which is not rebuilt here. It sells nothing: it knows only the products that a test registers,
// and it answers every purchase unpaid (billing unavailable) unless a test's own call lets it
// complete them.
package playbilling

import android.app.Activity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class PlayBilling {

    enum class ResponseCode {
        OK, USER_CANCELED, BILLING_UNAVAILABLE, ITEM_UNAVAILABLE, DEVELOPER_ERROR, ITEM_ALREADY_OWNED, ITEM_NOT_OWNED,
        FEATURE_NOT_SUPPORTED, ERROR
    }

    data class IntroductoryOffer(val formattedPrice: String, val priceAmountMicros: Long, val billingPeriod: String, val billingCycleCount: Int)

    data class ProductDetails(
        val productId: String,
        val formattedPrice: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String,
        val introductoryOffer: IntroductoryOffer? = null,
        val freeTrialPeriod: String? = null,
    )

    data class Purchase(val productId: String, val orderId: String)

    /**
     * This stub returns the purchase in the result; Play Billing delivers purchases to a
     * PurchasesUpdatedListener.
     */
    class BillingResult(val responseCode: ResponseCode, val debugMessage: String?, val purchase: Purchase? = null)

    private val products = ConcurrentHashMap<String, ProductDetails>()

    private val purchases = CopyOnWriteArrayList<Purchase>()

    @Volatile
    private var completesPurchases = false

    /** Only a test calls it. */
    fun registerProduct(details: ProductDetails) {
        products[details.productId] = details
    }

    /** Only a test calls it: purchases then complete as paid. */
    fun completePurchases(paid: Boolean) {
        completesPurchases = paid
    }

    /**
     * Answers synchronously; Play Billing returns product details through a callback.
     */
    fun queryProductDetails(productIds: List<String>) = productIds.mapNotNull { products[it] }

    fun queryPurchases(): List<Purchase> = purchases.toList()

    /** Buys [productId], or replaces the subscription [oldProductId] with it. */
    fun launchBillingFlow(activity: Activity, productId: String, oldProductId: String? = null): BillingResult = when {
        !products.containsKey(productId) -> BillingResult(ResponseCode.ITEM_UNAVAILABLE, "Unknown product $productId")
        !completesPurchases -> BillingResult(ResponseCode.BILLING_UNAVAILABLE, "Billing is not available")
        purchases.any { it.productId == productId } -> BillingResult(ResponseCode.ITEM_ALREADY_OWNED, "$productId is owned")
        oldProductId != null && purchases.none { it.productId == oldProductId } -> BillingResult(ResponseCode.ITEM_NOT_OWNED, "$oldProductId is not owned")
        else -> {
            val purchase = Purchase(productId, "order-${purchases.size + 1}")
            purchases.removeAll { it.productId == oldProductId }
            purchases += purchase
            BillingResult(ResponseCode.OK, null, purchase)
        }
    }
}
