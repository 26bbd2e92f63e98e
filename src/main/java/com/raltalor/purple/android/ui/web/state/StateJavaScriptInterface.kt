/*
 * Exposes two JavaScript-callable methods that read and write string entries in an app-private
 * SharedPreferences file. Each method parses its JSON params, checks the key, and settles the
 * promise matching callbackId. Reads are launched in the WebView's scope. Writes are launched in
 * the app-wide scope on the IO dispatcher.
 */
package com.raltalor.purple.android.ui.web.state

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.raltalor.purple.android.ui.web.BaseJavaScriptInterface
import com.raltalor.purple.android.ui.web.JavaScriptApiUtil
import dispatchers.DefaultDispatcherProvider
import dispatchers.DispatcherProvider
import app.logging.LoggerHolder
import app.state.GetStateParams
import app.state.SetStateParams
import app.state.StateEntry
import kotlinx.coroutines.CoroutineScope

/**
 * JavaScriptInterface class that provides custom endpoints for the JavaScript API
 *
 * This class reads and writes String values in a private preference store.
 */
class StateJavaScriptInterface(
    webView: WebView,
    dispatcherProvider: DispatcherProvider = DefaultDispatcherProvider(),
    appCoroutineScope: CoroutineScope
) : BaseJavaScriptInterface(webView, dispatcherProvider) {

    /**
     * Kept only for setState, so writes are not launched in webViewScope.
     */
    private val appScope = appCoroutineScope

    /**
     * Opened on first use, through the application context rather than the WebView's own context.
     */
    private val sharedPreferences by lazy {
        webView.context.applicationContext
            .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Reads a String value from a private preference store.
     */
    @JavascriptInterface
    fun getState(callbackId: String, paramData: String?) {
        // The promise resolves with StateEntry(key, value). If the key was never stored or was
        // removed, getString returns null, so the entry carries a null value.
        launchPromise(
            scope = webViewScope,
            id = callbackId,
            defaultJsonObject = null,
            block = {
                val params = requireParams(JavaScriptApiUtil.parseAs<GetStateParams>(paramData)) {
                    "No valid params provided ('$paramData')"
                }
                val key = requireKey(params.key) { "No valid key provided" }
                val value = sharedPreferences.getString(key, null)
                StateEntry(key, value)
            }
        )
    }

    /**
     * Stores a String value to a private preference store
     */
    @JavascriptInterface
    fun setState(callbackId: String, paramData: String?) {
        // The block runs on dispatcherProvider.io inside appScope.
        launchPromiseIn(
            scope = appScope,
            promiseId = callbackId,
            context = dispatcherProvider.io,
            block = {
                val params = requireParams(JavaScriptApiUtil.parseAs<SetStateParams>(paramData)) {
                    "No valid params provided ('$paramData')"
                }
                val key = requireKey(params.key) { "No valid key provided" }
                val newValue = params.value

                // a missing value removes the stored key
                with(sharedPreferences.edit()) {
                    // For example, params with key "a" and no value remove "a" instead of storing
                    // null.
                    if (newValue == null) {
                        remove(key)
                    } else {
                        // Both branches return the same editor. The with block yields it, and
                        // apply() writes the change to disk asynchronously.
                        putString(key, newValue)
                    }
                }.apply()
            }
        )
    }

    companion object : LoggerHolder() {

        /** The filename of the preference store */
        private const val FILE_NAME = "purplestates"
    }
}
