package trackingparams

import com.google.gson.annotations.SerializedName

/**
 * Params of the page's tracking `debug` call.
 */
data class DebugParams(@SerializedName("enabled") val enabled: Boolean)
