/*
 * Rejection message used when addSubscriptionCode's code is null or blank.
 */
package com.raltalor.purple.android.ui.web.store

internal object MissingSubscriptionCodeToAddMessage : () -> String {
    override fun invoke(): String = "No valid code provided"
}
