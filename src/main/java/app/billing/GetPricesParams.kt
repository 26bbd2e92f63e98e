package app.billing

import com.google.gson.annotations.SerializedName

/**
 * Parameters for fetching prices.
 * @property productIds The product identifiers to fetch prices for.
 */
data class GetPricesParams(
    @SerializedName("productIds") val productIds: List<String>?
)
