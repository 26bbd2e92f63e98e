package app.state

import com.google.gson.annotations.SerializedName

/**
 * Represents a key-value state entry.
 */
data class StateEntry(
    @SerializedName("key") val key: String,
    @SerializedName("value") val value: String?
)
