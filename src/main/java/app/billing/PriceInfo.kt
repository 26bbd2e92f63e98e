package app.billing

import com.google.gson.annotations.SerializedName

/**
 * Price information for a product.
 * @property productId The product identifier.
 * @property formattedPrice The formatted price string.
 * @property price The raw price value.
 * @property currency The currency code.
 * @property introductoryPrice The introductory price information, if any.
 * @property trialPeriod The duration of the free trial offer, if any.
 */
data class PriceInfo(
    @SerializedName("productId") val productId: String,
    @SerializedName("formattedPrice") val formattedPrice: String,
    @SerializedName("price") val price: Double,
    @SerializedName("currency") val currency: String,
    @SerializedName("introductoryPrice") val introductoryPrice: IntroductoryPriceInfo?,
    @SerializedName("trialPeriod") val trialPeriod: String?
)
