package app.billing

import com.google.gson.annotations.SerializedName

/**
 * Result for fetching prices.
 * @property priceInfos A list of PriceInfo objects for the requested products.
 */
data class GetPricesResult(
    @SerializedName("priceInfos") val priceInfos: List<PriceInfo>
)
