package com.raltalor.purple.android.ui.web.store

/**
 * Supplies the error message used when a remove call has no valid code.
 */
internal object StoreJavaScriptInterfaceRemoveSubscriptionCodeCodeClosure1x1 : () -> String {
    override fun invoke(): String = "No valid code provided"
}
