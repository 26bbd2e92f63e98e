/*
 * Rejection message used when purchase receives a null productId.
 */
package com.raltalor.purple.android.ui.web.store

internal object MissingPurchaseProductIdMessage : () -> String {
    override fun invoke(): String = "No productId provided"
}
