package trackingparams

import com.google.gson.annotations.SerializedName

/**
 * Params of the page's `setUserAttribute` call: at most one value; none removes the attribute.
 */
data class SetUserAttributeParams(
    @SerializedName("key") val key: String?,
    @SerializedName("stringValue") val stringValue: String?,
    @SerializedName("booleanValue") val booleanValue: Boolean?
)
