package app.state

import com.google.gson.annotations.SerializedName

/**
 * Params for reading a state value.
 * @param key The state key to query.
 */
data class GetStateParams(@SerializedName("key") val key: String?)
