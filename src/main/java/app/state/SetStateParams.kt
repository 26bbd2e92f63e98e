package app.state

import com.google.gson.annotations.SerializedName

/**
 * Params for setting a state value.
 * @param key The state key to set.
 * @param value The value to associate with the key.
 */
data class SetStateParams(
    @SerializedName("key") val key: String?,
    @SerializedName("value") val value: String?
)
