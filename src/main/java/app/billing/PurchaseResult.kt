package app.billing

import com.google.gson.annotations.SerializedName

/**
 * Result for a purchase.
 * @property productId The product identifier.
 * @property transactionId The transaction identifier.
 */
data class PurchaseResult(
    @SerializedName("productId") val productId: String,
    @SerializedName("transactionId") val transactionId: String?
)
