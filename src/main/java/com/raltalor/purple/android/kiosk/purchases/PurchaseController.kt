package com.raltalor.purple.android.kiosk.purchases

import outcome.Outcome

import android.app.Activity

import app.billing.ConsumeOptions

import products.ProductInfo
import products.PurchaseInfo

import com.raltalor.purple.android.kiosk.purple.billing.BillingException
import com.raltalor.purple.android.kiosk.purple.billing.FailureReason
import com.raltalor.purple.android.kiosk.purple.billing.ProrationMode

import kotlinx.coroutines.flow.SharedFlow

/**
 * Suspending billing operations; purchase and upgrade report failures as BillingException in the
 * outcome instead of throwing.
 */
interface PurchaseController {
    /**
     * Emits an event whenever a purchase flow completed successfully.
     */
    val purchaseEvents: SharedFlow<PurchaseEvent>

    /**
     * Queries the details for the given list of product identifiers and returns them as a map.
     *
     * @param productIds The list of product identifiers to retrieve details for.
     * @return A map of product identifiers to their corresponding [ProductInfo] objects.
     */
    suspend fun queryProductDetails(productIds: List<String>): Map<String, ProductInfo>

    /**
     * Updates the underlying data.
     *
     * @param force if the actual update should happen even a previous update finished recently.
     */
    suspend fun update(force: Boolean = false)

    /**
     * Launches the purchase flow for the given product.
     *
     * @param activity the activity calling this method (Context.getActivity() or Fragment.getActivity())
     * @param productId the product to be purchased
     * @param consumeOptions optional consume options
     */
    suspend fun purchase(
        activity: Activity,
        productId: String,
        consumeOptions: ConsumeOptions? = null,
    ): Outcome<PurchaseInfo, BillingException>

    /**
     * Launches the upgrade flow for the given product.
     *
     * @param activity the activity calling this method (Context.getActivity() or Fragment.getActivity())
     * @param productId the product to be upgraded
     * @param oldProductId the old product to be replaced
     * @param prorationMode the proration mode to be applied
     */
    suspend fun upgrade(
        activity: Activity,
        productId: String,
        oldProductId: String,
        prorationMode: ProrationMode,
    ): Outcome<PurchaseInfo, BillingException>

    /**
     * Callbacks about the outcome of a purchase flow.
     */
    interface PurchaseListener {
        // Receives the identifier of the product whose flow finished.
        fun onPurchaseCompleted(productId: String)

        // The reason tells callers whether the user cancelled, billing is missing, or validation
        // failed.
        fun onPurchaseFailed(
            productId: String,
            reason: FailureReason,
        )

        // Called when the flow closes without a completed or failed purchase.
        fun onPurchaseFlowDismissed()
    }

    /**
     * Represents a purchase flow completed successfully.
     */
    data object PurchaseEvent
}
