package app.billing

import com.google.gson.annotations.SerializedName

/**
 * Options for consuming a product.
 * @property contentIds The content identifiers to consume.
 */
data class ConsumeOptions(
    @SerializedName("contentIds") val contentIds: List<String>?
)
