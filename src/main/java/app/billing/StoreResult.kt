package app.billing

import com.google.gson.annotations.SerializedName

/**
 * Generic result structure for store operations.
 * @property success Indicates if the operation was successful.
 * @property errorCode The error code of the operation, if any.
 */
data class StoreResult(
    @SerializedName("success") val success: Boolean,
    @SerializedName("error_code") val errorCode: String? = null
)
