/*
 * Bridges calls from a WebView page into the native TrackingManager. Each method exposed to
 * JavaScript runs inside wrap(scope, callbackId). It parses the params string into a typed params
 * object and checks required fields with requireStringParam or requireParam. It then either
 * changes a global attribute or builds an event and passes it to trackingManager. Bad input is
 * raised as IllegalArgumentException inside the wrapped block. The nested event classes give the
 * builders concrete types that join each library base class with its interface.
 */
package com.raltalor.purple.android.ui.web.tracking

import android.webkit.JavascriptInterface
import android.webkit.WebView
import app.logging.LoggerHolder
import com.raltalor.purple.android.tracking.TrackingManager
import com.raltalor.purple.android.ui.web.BaseJavaScriptInterface
import com.raltalor.purple.android.ui.web.JavaScriptApiUtil
import java.util.Locale
import dispatchers.DefaultDispatcherProvider
import dispatchers.DispatcherProvider
import trackingparams.DebugParams
import trackingparams.SetUserAttributeParams
import trackingparams.TrackActionParams
import trackingparams.TrackPurchaseParams
import trackingparams.TrackViewParams
import actionevent.ActionEventBase
import purchaseevent.PurchaseEventBase
import viewevent.ViewEventBase

/**
 * A JavaScript interface for controlling the tracking
 */
class TrackingJavaScriptInterface(
    webView: WebView,
    dispatcherProvider: DispatcherProvider = DefaultDispatcherProvider(),
    private val trackingManager: TrackingManager
) : BaseJavaScriptInterface(webView, dispatcherProvider) {

    companion object : LoggerHolder()

    /**
     * Enable or disable the debugging of the tracking library.
     */
    @JavascriptInterface
    fun debug(callbackId: String, params: String?) = wrap(scope, callbackId) {
        /**
         * When parseAs returns null, the call stops here before the tracking manager is touched.
         */
        val debugParams = JavaScriptApiUtil.parseAs<DebugParams>(params)
            ?: throw IllegalArgumentException("No valid params provided")
        trackingManager.setLoggingEnabled(debugParams.enabled)
    }

    /**
     * Set or remove a user attribute.
     */
    @JavascriptInterface
    fun setUserAttribute(callbackId: String, params: String?) = wrap(scope, callbackId) {
        val userAttributeParams = JavaScriptApiUtil.parseAs<SetUserAttributeParams>(params)
            ?: throw IllegalArgumentException("No valid params provided")
        // The key is checked before either value is read, so a missing key fails even for a
        // removal.
        val key = requireStringParam(userAttributeParams.key) {
            "No valid key provided"
        }
        val stringValue = userAttributeParams.stringValue
        val booleanValue = userAttributeParams.booleanValue
        // At most one value may be set: both non-null is rejected, one non-null sets that typed
        // attribute, and neither removes the key. For example, stringValue "gold" with
        // booleanValue null calls setGlobalAttribute(key, "gold").
        when {
            stringValue != null && booleanValue != null ->
                throw IllegalArgumentException(
                    "Non-null values provided for both stringValue and booleanValue. " +
                        "Only one can be non-null."
                )
            stringValue != null ->
                trackingManager.setGlobalAttribute(key, stringValue)
            booleanValue != null ->
                trackingManager.setGlobalBooleanAttribute(key, booleanValue)
            else ->
                trackingManager.removeGlobalAttribute(key)
        }
    }

    /**
     * Send a generic action event with optional attributes.
     */
    @JavascriptInterface
    fun trackAction(callbackId: String, params: String?) = wrap(scope, callbackId) {
        val actionParams = JavaScriptApiUtil.parseAs<TrackActionParams>(params)
            ?: throw IllegalArgumentException("No valid params provided")
        val key = requireStringParam(actionParams.key) {
            "No valid key provided"
        }
        // A missing map yields an event with no extra parameters rather than an error.
        val map = actionParams.map ?: mapOf()
        val actionEvent = ActionEvent(key)
        map.forEach {
            // Keys are uppercased with Locale.ROOT so the result does not depend on the device
            // locale, e.g. "screen" becomes "SCREEN". Null values are sent as empty strings, so
            // every supplied key still reaches the event.
            val mappedKey = it.key.uppercase(Locale.ROOT)
            val value = it.value ?: ""
            actionEvent.addParameter(mappedKey, value)
        }
        trackingManager.trackActionEvent(actionEvent)
    }

    /**
     * Send a purchase event with optional attributes.
     */
    @JavascriptInterface
    fun trackPurchase(callbackId: String, params: String?) = wrap(scope, callbackId) {
        val purchaseParams = JavaScriptApiUtil.parseAs<TrackPurchaseParams>(params)
            ?: throw IllegalArgumentException("No valid params provided")
        val key = requireStringParam(purchaseParams.key) {
            "No valid key provided"
        }
        val productId = requireStringParam(purchaseParams.productId) {
            "No valid productId provided"
        }
        val price = requireParam(purchaseParams.price) {
            "No valid price provided"
        }
        val currencyCode = requireStringParam(purchaseParams.currencyCode) {
            "No valid currencyCode provided"
        }
        // transactionId is optional and defaults to an empty string instead of failing validation.
        val transactionId = purchaseParams.transactionId ?: ""
        val map = purchaseParams.map ?: mapOf()
        // Arguments follow the PurchaseEventBase order: key, productId, transactionId, price,
        // currencyCode.
        val purchaseEvent = PurchaseEvent(key, productId, transactionId, price.toDouble(), currencyCode)
        map.forEach {
            val mappedKey = it.key.uppercase(Locale.ROOT)
            val value = it.value ?: ""
            purchaseEvent.addParameter(mappedKey, value)
        }
        trackingManager.trackPurchaseEvent(purchaseEvent)
    }

    /**
     * Send a view event with optional attributes.
     */
    @Suppress("unused")
    @JavascriptInterface
    fun trackView(callbackId: String, params: String?) = wrap(scope, callbackId) {
        // Follows the same parse, validate and map-to-parameters steps as trackAction, ending in
        // trackViewEvent.
        val viewParams = JavaScriptApiUtil.parseAs<TrackViewParams>(params)
            ?: throw IllegalArgumentException("No valid params provided")
        val key = requireStringParam(viewParams.key) {
            "No valid key provided"
        }
        val map = viewParams.map ?: mapOf()
        val viewEvent = ViewEvent(key)
        map.forEach {
            val mappedKey = it.key.uppercase(Locale.ROOT)
            val value = it.value ?: ""
            viewEvent.addParameter(mappedKey, value)
        }
        trackingManager.trackViewEvent(viewEvent)
    }

    /**
     * Adds no behaviour of its own; it only combines ActionEventBase with the
     * actionevent.ActionEvent interface, as the two classes below do for purchases and views.
     */
    class ActionEvent(eventKey: String) : ActionEventBase(eventKey), actionevent.ActionEvent

    class PurchaseEvent(eventKey: String, productId: String, transactionId: String, price: Double, currencyCode: String) :
        PurchaseEventBase(eventKey, productId, transactionId, price, currencyCode), purchaseevent.PurchaseEvent

    class ViewEvent(eventKey: String) : ViewEventBase(eventKey), viewevent.ViewEvent
}
