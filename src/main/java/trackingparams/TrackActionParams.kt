package trackingparams

import com.google.gson.annotations.SerializedName

/**
 * Params of the page's `trackAction` call.
 */
data class TrackActionParams(
    @SerializedName("key") val key: String?,
    @SerializedName("map") val map: Map<String, String?>?
)
