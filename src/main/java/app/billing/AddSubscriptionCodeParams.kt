package app.billing

import com.google.gson.annotations.SerializedName

/**
 * Params for adding a subscription code.
 * @property code The subscription code to add.
 */
data class AddSubscriptionCodeParams(
    @SerializedName("code") val code: String?
)
