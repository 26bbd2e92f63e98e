package products

/**
 * A product of the app store as PurchaseController describes it.
 */
class ProductInfo(val productId: String)

/**
 * A completed purchase as PurchaseController describes it.
 */
class PurchaseInfo(val productId: String)
