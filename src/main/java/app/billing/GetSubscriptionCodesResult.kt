package app.billing

import com.google.gson.annotations.SerializedName

/**
 * Result for retrieving subscription codes.
 * @property subscriptionCodes The subscription codes.
 */
data class GetSubscriptionCodesResult(
    @SerializedName("subscriptionCodes") val subscriptionCodes: List<String>
)
