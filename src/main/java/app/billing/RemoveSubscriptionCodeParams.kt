package app.billing

import com.google.gson.annotations.SerializedName

/**
 * Params for removing a subscription code.
 * @property code The subscription code to remove.
 */
data class RemoveSubscriptionCodeParams(
    @SerializedName("code") val code: String?
)
