/*
 * Rejection message used when getPrices receives no productIds list.
 */
package com.raltalor.purple.android.ui.web.store

internal object MissingPriceProductIdsMessage : () -> String {
    override fun invoke(): String = "No valid productIds provided"
}
