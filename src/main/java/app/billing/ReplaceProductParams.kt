package app.billing

import com.google.gson.annotations.SerializedName
import com.raltalor.purple.android.kiosk.purple.billing.ProrationMode

/**
 * Parameters for replacing a product.
 * @property oldProductId The product identifier to be replaced.
 * @property prorationMode The proration mode to be used for calculating the price difference
 */
data class ReplaceProductParams(
    @SerializedName("oldProductId") val oldProductId: String?,
    @SerializedName("prorationMode") val prorationMode: ProrationMode?
)
