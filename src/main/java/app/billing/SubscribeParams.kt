package app.billing

import com.google.gson.annotations.SerializedName

/**
 * Parameters for subscribing to a product.
 * @property productId The product identifier.
 * @property replaceProductParams Optional parameters for replacing an existing product.
 */
data class SubscribeParams(
    @SerializedName("productId") val productId: String?,
    @SerializedName("replaceProductParams") val replaceProductParams: ReplaceProductParams?
)
