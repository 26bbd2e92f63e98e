package com.raltalor.purple.android.ui.web

import android.view.View
import android.webkit.WebView
import app.logging.LoggerHolder
import dispatchers.DispatcherProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Base of the interfaces a page calls as `method(callbackId, jsonParams)`. Each call settles the
 * page's promise for its callback id: `resolvePromise(id, resultJson)` with the result as JSON, or
 * `rejectPromise(id, message)` with the message of the exception the call threw.
 */
abstract class BaseJavaScriptInterface(
    protected val webView: WebView,
    protected val dispatcherProvider: DispatcherProvider
) {

    /**
     * Lives as long as the WebView is shown: cancelled when it is detached from its window.
     */
    val webViewScope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    /**
     * The same scope as webViewScope, so work launched through it is also cancelled when the view
     * is detached.
     */
    protected val scope: CoroutineScope
        get() = webViewScope

    init {
        // The scope is never recreated: after the first detach, promises launched in it are no
        // longer settled, even if the view is attached again.
        webView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) = Unit
            override fun onViewDetachedFromWindow(view: View) = webViewScope.cancel()
        })
    }

    /**
     * Runs [block] in [scope] and settles the promise [id] with its result, or with
     * [defaultJsonObject] when the result is null.
     */
    protected fun launchPromise(scope: CoroutineScope, id: String, defaultJsonObject: Any?, block: suspend () -> Any?) {
        // A null result is replaced by defaultJsonObject; with a null default the page receives
        // JSON null.
        launchPromiseIn(scope, id, EmptyCoroutineContext) { block() ?: defaultJsonObject }
    }

    /**
     * Runs [block] in [scope] on [context] and settles the promise [promiseId] with its result.
     */
    protected fun launchPromiseIn(scope: CoroutineScope, promiseId: String, context: CoroutineContext, block: suspend () -> Any?) {
        scope.launch(context) {
            val script = try {
                // Unit, the result of blocks that return nothing, is sent as null, so such
                // promises resolve with JSON null.
                val result = block().takeUnless { it == Unit }
                "resolvePromise(${JavaScriptApiUtil.toJson(promiseId)}, ${JavaScriptApiUtil.toJson(result)})"
            } catch (e: CancellationException) {
                // Rethrown so that cancellation ends the coroutine instead of rejecting; a
                // cancelled call settles no promise.
                throw e
            } catch (e: Exception) {
                // Any other exception rejects, including the IllegalArgumentException thrown by
                // the require helpers; a null message goes out as JSON null.
                logger.logWarn { "Rejecting promise $promiseId: ${e.message}" }
                "rejectPromise(${JavaScriptApiUtil.toJson(promiseId)}, ${JavaScriptApiUtil.toJson(e.message)})"
            }
            // WebView must be called on the main thread, and the block may have run on another
            // dispatcher, such as io.
            withContext(dispatcherProvider.main) { webView.evaluateJavascript(script, null) }
        }
    }

    /**
     * Runs [block] in [scope] and settles the promise [callbackId] with no value.
     */
    protected fun wrap(scope: CoroutineScope, callbackId: String, block: suspend () -> Unit) {
        // The default is null and Unit is dropped, so the promise always resolves with null.
        launchPromise(scope, callbackId, null, block)
    }

    /**
     * Only null fails; empty strings and empty lists pass. The message is built only on failure.
     */
    protected fun <T> requireParam(value: T?, message: () -> String): T =
        value ?: throw IllegalArgumentException(message())

    protected fun <T> requireParams(value: T?, message: () -> String): T = requireParam(value, message)

    /**
     * The value, unless it is null or blank.
     */
    protected fun requireStringParam(value: String?, message: () -> String): String =
        requireParam(value?.takeUnless { it.isBlank() }, message)

    protected fun requireKey(value: String?, message: () -> String): String = requireStringParam(value, message)

    companion object : LoggerHolder()
}
