package trackingparams

import com.google.gson.annotations.SerializedName

/**
 * Params of the page's `trackPurchase` call.
 */
data class TrackPurchaseParams(
    @SerializedName("key") val key: String?,
    @SerializedName("productId") val productId: String?,
    @SerializedName("price") val price: Double?,
    @SerializedName("currencyCode") val currencyCode: String?,
    @SerializedName("transactionId") val transactionId: String?,
    @SerializedName("map") val map: Map<String, String?>?
)
