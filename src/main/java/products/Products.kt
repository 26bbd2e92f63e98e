package products

/**
 * A product of the app store with its price, as PurchaseController queries it.
 */
data class ProductInfo(
    val productId: String,
    val formattedPrice: String,
    val price: Double,
    val currency: String,
    val introductoryPrice: IntroductoryPrice? = null,
    /** The free trial's length (ISO 8601), if any. */
    val trialPeriod: String? = null,
)

/**
 * A product's lower price for its first [priceCycles] periods of [pricePeriod] (ISO 8601).
 */
data class IntroductoryPrice(val formattedPrice: String, val price: Double, val pricePeriod: String, val priceCycles: Int)

/**
 * A completed purchase of a product.
 */
data class PurchaseInfo(val productId: String, val transactionId: String?)
