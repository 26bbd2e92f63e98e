/*
 * Rejection message used when removeSubscriptionCode's code is null or blank.
 */
package com.raltalor.purple.android.ui.web.store

internal object MissingSubscriptionCodeToRemoveMessage : () -> String {
    override fun invoke(): String = "No valid code provided"
}
