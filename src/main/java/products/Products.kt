package products

/**
 * A product of the app store as PurchaseController describes it; nothing reads its details yet.
 */
class ProductInfo

/**
 * A completed purchase as PurchaseController describes it; nothing reads its details yet.
 */
class PurchaseInfo
