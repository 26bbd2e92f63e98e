/*
 * Rejection message used when subscribe's productId is null or blank.
 */
package com.raltalor.purple.android.ui.web.store

internal object MissingSubscriptionProductIdMessage : () -> String {
    override fun invoke(): String = "No valid productId provided"
}
