package app.billing

import com.google.gson.annotations.SerializedName

/**
 * Parameters for initiating a purchase.
 * @property productId The product identifier.
 * @property consumeOptions Options for consuming the product.
 */
data class PurchaseParams(
    @SerializedName("productId") val productId: String?,
    @SerializedName("consumeOptions") val consumeOptions: ConsumeOptions?
)
