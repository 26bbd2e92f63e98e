package app.billing

import com.google.gson.annotations.SerializedName

/**
 * Introductory price information.
 */
data class IntroductoryPriceInfo(
    @SerializedName("formattedPrice") val formattedPrice: String,
    @SerializedName("price") val price: Double,
    @SerializedName("pricePeriod") val pricePeriod: String,
    @SerializedName("priceCycles") val priceCycles: Int
)
