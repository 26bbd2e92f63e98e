/*
 * Tests StoreJavaScriptInterface with a PlayBilling fake that knows two products, a
 * PlayBillingPurchaseController over it, and subscription codes kept through
 * PersistentDataService. Calls settle through PageWebView on MainDispatchers, and each test
 * compares the exact resolve or reject script. The tests cover prices, purchase rejections,
 * subscription upgrades and the code list.
 */
package com.raltalor.purple.android.ui.web.store

import android.app.Activity
import com.raltalor.purple.android.kiosk.purchases.DefaultSubscriptionCodeRepository
import com.raltalor.purple.android.kiosk.purchases.PlayBillingPurchaseController
import com.raltalor.purple.android.ui.web.MainDispatchers
import com.raltalor.purple.android.ui.web.PageWebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import persistence.PersistentDataService
import playbilling.PlayBilling

@RunWith(RobolectricTestRunner::class)
class StoreJavaScriptInterfaceTest {
    private val billing = PlayBilling().apply {
        // Prices are in millionths: 4_990_000 gives the "price":4.99 that getPrices is expected to
        // return; monthly has a 7-day trial, and yearly has an introductory offer.
        registerProduct(PlayBilling.ProductDetails("monthly", "4.99 EUR", 4_990_000, "EUR", freeTrialPeriod = "P7D"))
        registerProduct(
            PlayBilling.ProductDetails("yearly", "49.99 EUR", 49_990_000, "EUR", PlayBilling.IntroductoryOffer("9.99 EUR", 9_990_000, "P1M", 2))
        )
    }
    /**
     * The WebView is built on a set-up Activity rather than on the application context.
     */
    private val webView = PageWebView(Robolectric.buildActivity(Activity::class.java).setup().get())
    private val codes = DefaultSubscriptionCodeRepository(PersistentDataService(RuntimeEnvironment.getApplication()))
    private val store = StoreJavaScriptInterface(webView, MainDispatchers, PlayBillingPurchaseController(billing), codes)

    @Test
    fun pricesAndAnUnpaidPurchase() {
        // The unknown product id is left out of priceInfos; trialPeriod and introductoryPrice
        // appear only for the product that has them.
        assertEquals(
            "resolvePromise(\"1\", {\"priceInfos\":[{\"productId\":\"monthly\",\"formattedPrice\":\"4.99 EUR\",\"price\":4.99,\"currency\":\"EUR\"," +
                "\"trialPeriod\":\"P7D\"},{\"productId\":\"yearly\",\"formattedPrice\":\"49.99 EUR\",\"price\":49.99,\"currency\":\"EUR\"," +
                "\"introductoryPrice\":{\"formattedPrice\":\"9.99 EUR\",\"price\":9.99,\"pricePeriod\":\"P1M\",\"priceCycles\":2}}]})",
            webView.settle { store.getPrices("1", """{"productIds":["monthly","yearly","unknown"]}""") }
        )
        assertEquals("rejectPromise(\"2\", \"Billing is not available\")", webView.settle { store.purchase("2", """{"productId":"monthly"}""") })
        // consumeOptions without contentIds is rejected.
        assertEquals(
            "rejectPromise(\"3\", \"No contentIds provided\")",
            webView.settle { store.purchase("3", """{"productId":"monthly","consumeOptions":{}}""") }
        )
        // Null params reject rather than returning an empty list.
        assertEquals("rejectPromise(\"4\", \"No valid productIds provided\")", webView.settle { store.getPrices("4", null) })
    }

    @Test
    fun subscribeWithReplaceProductParamsUpgrades() {
        // Lets purchases complete; their transaction ids count up, order-1 then order-2.
        billing.completePurchases(true)
        assertEquals(
            "resolvePromise(\"1\", {\"productId\":\"monthly\",\"transactionId\":\"order-1\"})",
            webView.settle { store.subscribe("1", """{"productId":"monthly"}""") }
        )
        // replaceProductParams names monthly as the old product; after the upgrade only yearly
        // remains in queryPurchases.
        val upgrade = """{"productId":"yearly","replaceProductParams":{"oldProductId":"monthly","prorationMode":"DEFERRED"}}"""
        assertEquals("resolvePromise(\"2\", {\"productId\":\"yearly\",\"transactionId\":\"order-2\"})", webView.settle { store.subscribe("2", upgrade) })
        assertEquals(listOf("yearly"), billing.queryPurchases().map { it.productId })
    }

    @Test
    fun subscriptionCodesAddedAndListedNewestFirst() {
        assertEquals("resolvePromise(\"1\", {\"success\":true})", webView.settle { store.addSubscriptionCode("1", """{"code":"OLD"}""") })
        // Puts NEW at a later millisecond than OLD, so the listing below can order them newest
        // first.
        Thread.sleep(2)
        webView.settle { store.addSubscriptionCode("2", """{"code":"NEW"}""") }
        // A duplicate code resolves with success false and an error code instead of rejecting.
        assertEquals(
            "resolvePromise(\"3\", {\"success\":false,\"error_code\":\"duplicate_code\"})",
            webView.settle { store.addSubscriptionCode("3", """{"code":"OLD"}""") }
        )
        assertEquals("resolvePromise(\"4\", {\"subscriptionCodes\":[\"NEW\",\"OLD\"]})", webView.settle { store.getSubscriptionCodes("4", null) })
        // Removing a code that was never added resolves the same way, with unknown_code.
        assertEquals(
            "resolvePromise(\"5\", {\"success\":false,\"error_code\":\"unknown_code\"})",
            webView.settle { store.removeSubscriptionCode("5", """{"code":"GONE"}""") }
        )
        // An empty code is rejected outright.
        assertEquals("rejectPromise(\"6\", \"No valid code provided\")", webView.settle { store.addSubscriptionCode("6", """{"code":""}""") })
    }
}
