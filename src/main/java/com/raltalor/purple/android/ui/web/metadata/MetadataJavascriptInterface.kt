package com.raltalor.purple.android.ui.web.metadata

import android.webkit.JavascriptInterface
import android.webkit.WebView
import bridge.BridgeOptions
import com.raltalor.purple.android.ui.web.BaseJavaScriptInterface
import java.util.concurrent.ConcurrentHashMap
import metadata.MetadataManager

/**
 * Gives a page the metadata of the app's listeners, together with the page's own entries.
 */
class MetadataJavascriptInterface(
    webView: WebView,
    options: BridgeOptions,
    private val metadataManager: MetadataManager
) : BaseJavaScriptInterface(webView, options.dispatcherProvider) {

    /**
     * A concurrent map, because getMetadata reads it on the main dispatcher while putMetadata may
     * run on another thread.
     */
    private val metadata = ConcurrentHashMap<String, String>()

    /**
     * Adds an entry of this page; a later one replaces an earlier one with the same key, and a
     * null value removes it.
     */
    fun putMetadata(key: String, value: String?) {
        // ConcurrentHashMap rejects null values, so a null value removes the entry instead of
        // storing it.
        if (value == null) metadata.remove(key) else metadata[key] = value
    }

    /**
     * Resolves with all metadata as one object; the page's own entries win over the listeners'.
     */
    @JavascriptInterface
    fun getMetadata(callbackId: String, params: String?) {
        // The result is a new map, so later puts do not change a value that has already resolved.
        launchPromise(webViewScope, callbackId, null) { metadataManager.getMetadata() + metadata }
    }
}
