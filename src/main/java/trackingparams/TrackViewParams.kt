package trackingparams

import com.google.gson.annotations.SerializedName

/**
 * Params of the page's `trackView` call.
 */
data class TrackViewParams(
    @SerializedName("key") val key: String?,
    @SerializedName("map") val map: Map<String, String?>?
)
