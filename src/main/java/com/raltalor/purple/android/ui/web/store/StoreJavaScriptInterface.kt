/*
 * Exposes the app store to a page as promise-based calls: prices, one-off purchases, subscriptions
 * and upgrades, and adding, removing and listing subscription codes. Each call parses its JSON
 * params, rejects the promise when a required field is missing, and then calls the purchase
 * controller or the subscription code repository. Purchase flows need the hosting Activity, which
 * is found by unwrapping the WebView's context. A failed Outcome is thrown as an error, so the
 * base class rejects the promise with its message.
 */
package com.raltalor.purple.android.ui.web.store

import android.app.Activity
import android.content.ContextWrapper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import app.billing.AddSubscriptionCodeParams
import app.billing.GetPricesParams
import app.billing.GetPricesResult
import app.billing.GetSubscriptionCodesResult
import app.billing.IntroductoryPriceInfo
import app.billing.PriceInfo
import app.billing.PurchaseParams
import app.billing.PurchaseResult
import app.billing.RemoveSubscriptionCodeParams
import app.billing.StoreResult
import app.billing.SubscribeParams
import com.raltalor.purple.android.kiosk.purchases.PurchaseController
import com.raltalor.purple.android.kiosk.purchases.SubscriptionCode
import com.raltalor.purple.android.kiosk.purchases.SubscriptionCodeRepository
import com.raltalor.purple.android.ui.web.BaseJavaScriptInterface
import com.raltalor.purple.android.ui.web.JavaScriptApiUtil
import dispatchers.DefaultDispatcherProvider
import dispatchers.DispatcherProvider
import outcome.Outcome
import products.PurchaseInfo

/**
 * A JavaScript interface for the app store: prices, purchases and subscriptions, and the
 * subscription codes the user entered.
 */
class StoreJavaScriptInterface(
    webView: WebView,
    dispatcherProvider: DispatcherProvider = DefaultDispatcherProvider(),
    private val purchaseController: PurchaseController,
    private val subscriptionCodeRepository: SubscriptionCodeRepository
) : BaseJavaScriptInterface(webView, dispatcherProvider) {

    /** The activity that shows the page, which the purchase flows need. */
    private val activity: Activity
        get() = generateSequence(webView.context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>().first()

    @JavascriptInterface
    fun getPrices(callbackId: String, params: String?) = launchPromise(webViewScope, callbackId, null) {
        // Only a missing productIds list rejects the promise; an empty list is passed on to the
        // query.
        val productIds = requireParam(
            JavaScriptApiUtil.parseAs<GetPricesParams>(params)?.productIds,
            MissingPriceProductIdsMessage
        )
        // Builds one PriceInfo for each product the controller returned, in the order of its map's
        // values; a requested id that it did not return is left out of the result.
        val priceInfos = purchaseController.queryProductDetails(productIds).values.map { product ->
            val introductoryPrice = product.introductoryPrice?.let {
                // A product with no introductory price gets null here.
                IntroductoryPriceInfo(it.formattedPrice, it.price, it.pricePeriod, it.priceCycles)
            }
            PriceInfo(product.productId, product.formattedPrice, product.price, product.currency, introductoryPrice, product.trialPeriod)
        }
        GetPricesResult(priceInfos)
    }

    @JavascriptInterface
    fun purchase(callbackId: String, params: String?) = launchPromise(webViewScope, callbackId, null) {
        val purchaseParams = JavaScriptApiUtil.parseAs<PurchaseParams>(params)
        // Uses requireParam, so only a null productId rejects the promise; a blank one reaches the
        // controller.
        val productId = requireParam(purchaseParams?.productId, MissingPurchaseProductIdMessage)
        val consumeOptions = purchaseParams?.consumeOptions
        // consumeOptions may be left out, but when it is given it must list contentIds.
        consumeOptions?.let { requireParam(it.contentIds, MissingConsumeContentIdsMessage) }
        // The activity lookup throws NoSuchElementException when no Activity wraps the WebView's
        // context, and that rejects the promise.
        purchaseController.purchase(activity, productId, consumeOptions).toPurchaseResult()
    }

    /**
     * Buys a subscription, or with `replaceProductParams` upgrades the subscription it names to it.
     */
    @JavascriptInterface
    fun subscribe(callbackId: String, params: String?) = launchPromise(webViewScope, callbackId, null) {
        val subscribeParams = JavaScriptApiUtil.parseAs<SubscribeParams>(params)
        val productId = requireStringParam(subscribeParams?.productId, MissingSubscriptionProductIdMessage)
        val replace = subscribeParams?.replaceProductParams
        val oldProductId = replace?.oldProductId
        val prorationMode = replace?.prorationMode
        // Upgrades only when both oldProductId and prorationMode are present; if either one is
        // missing, the call falls back to a plain purchase of productId.
        if (oldProductId != null && prorationMode != null) {
            purchaseController.upgrade(activity, productId, oldProductId, prorationMode).toPurchaseResult()
        } else {
            purchaseController.purchase(activity, productId).toPurchaseResult()
        }
    }

    @JavascriptInterface
    fun addSubscriptionCode(callbackId: String, params: String?) = launchPromise(webViewScope, callbackId, null) {
        val code = requireStringParam(
            JavaScriptApiUtil.parseAs<AddSubscriptionCodeParams>(params)?.code,
            MissingSubscriptionCodeToAddMessage
        )
        // A Failure outcome is thrown and rejects the promise; on success, the result is checked
        // for this one code.
        val result = subscriptionCodeRepository.addSubscriptionCodes(setOf(code)).getOrThrow()
        // Example: a code the repository already held comes back in duplicateCodes and resolves as
        // StoreResult(false, "duplicate_code"); a code in neither set resolves as invalid_code.
        when (code) {
            in result.addedCodes -> StoreResult(true)
            in result.duplicateCodes -> StoreResult(false, "duplicate_code")
            else -> StoreResult(false, "invalid_code")
        }
    }

    @JavascriptInterface
    fun removeSubscriptionCode(callbackId: String, params: String?) = launchPromise(webViewScope, callbackId, null) {
        val code = requireStringParam(
            JavaScriptApiUtil.parseAs<RemoveSubscriptionCodeParams>(params)?.code,
            MissingSubscriptionCodeToRemoveMessage
        )
        val result = subscriptionCodeRepository.removeSubscriptionCodes(setOf(code)).getOrThrow()
        // A code that is not in removedCodes resolves as a failure with "unknown_code" instead of
        // rejecting the promise.
        if (code in result.removedCodes) StoreResult(true) else StoreResult(false, "unknown_code")
    }

    /**
     * The codes the user entered, newest first.
     */
    @JavascriptInterface
    fun getSubscriptionCodes(callbackId: String, params: String?) = launchPromise(webViewScope, callbackId, null) {
        // The order comes from SubscriptionCodeComparator, and only the code strings are returned
        // to the page.
        val codes = subscriptionCodeRepository.subscriptionCodes.sortedWith(SubscriptionCodeComparator<SubscriptionCode>())
        GetSubscriptionCodesResult(codes.map { it.code })
    }

    /** A failed purchase rejects the page's promise with the billing failure. */
    private fun Outcome<PurchaseInfo, Throwable>.toPurchaseResult(): PurchaseResult {
        // A Failure's error is thrown here; launchPromiseIn catches any Exception and calls
        // rejectPromise with its message.
        val purchase = getOrThrow()
        return PurchaseResult(purchase.productId, purchase.transactionId)
    }

    private fun <T> Outcome<T, Throwable>.getOrThrow(): T = when (this) {
        is Outcome.Success -> value
        is Outcome.Failure -> throw error
    }
}
