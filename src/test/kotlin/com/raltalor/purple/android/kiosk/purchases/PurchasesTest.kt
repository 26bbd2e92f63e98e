/*
 * Tests the purchases layer. It covers a DefaultSubscriptionCodeRepository kept in
 * PersistentDataService, and a PlayBillingPurchaseController over a PlayBilling instance with one
 * registered product. The repository test checks the per-code results of adding and removing, that
 * changes are announced on subscriptionCodeChanges, and that a new repository on the same storage
 * reads back the same codes. The store test checks that a product query returns only registered
 * ids, and that purchases fail with a FailureReason.
 */
package com.raltalor.purple.android.kiosk.purchases

import android.app.Activity
import com.raltalor.purple.android.kiosk.purchases.SubscriptionCodeRepository.AddSubscriptionCodesResult
import com.raltalor.purple.android.kiosk.purchases.SubscriptionCodeRepository.RemoveSubscriptionCodesResult
import com.raltalor.purple.android.kiosk.purple.billing.BillingException
import com.raltalor.purple.android.kiosk.purple.billing.FailureReason
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import outcome.Outcome
import persistence.PersistentDataService
import playbilling.PlayBilling
import products.ProductInfo

@RunWith(RobolectricTestRunner::class)
class PurchasesTest {

    private val storage = PersistentDataService(RuntimeEnvironment.getApplication())

    @Test
    fun subscriptionCodesAreAddedRemovedAndKept() = runBlocking {
        val codes = DefaultSubscriptionCodeRepository(storage)
        // The collector starts unconfined before any change. take(2) lets the await finish once
        // two changes have been announced.
        val changes = async(Dispatchers.Unconfined) { codes.subscriptionCodeChanges.take(2).toList() }

        // The three sets are added codes, rejected codes (the blank " " lands here and is not
        // stored) and codes already present.
        assertEquals(Outcome.Success(AddSubscriptionCodesResult(setOf("A", "B"), setOf(" "), emptySet())), codes.addSubscriptionCodes(setOf("A", " ", "B")))
        // Adding "A" a second time adds nothing and reports "A" in the already-present set.
        assertEquals(Outcome.Success(AddSubscriptionCodesResult(emptySet(), emptySet(), setOf("A"))), codes.addSubscriptionCodes(setOf("A")))
        // A removal splits the input into codes that were removed ("A") and codes that were never
        // stored ("X").
        assertEquals(Outcome.Success(RemoveSubscriptionCodesResult(setOf("A"), setOf("X"))), codes.removeSubscriptionCodes(setOf("A", "X")))

        assertEquals(2, changes.await().size)
        // A fresh repository over the same storage must read the persisted codes back, so only "B"
        // is left.
        val reloaded = DefaultSubscriptionCodeRepository(storage).subscriptionCodes
        assertEquals(codes.subscriptionCodes, reloaded)
        assertEquals(listOf("B"), reloaded.map { it.code })
    }

    @Test
    fun theStoreKnowsOnlyRegisteredProductsAndAnswersUnpaid() = runBlocking {
        // The price is given in micros. 4_990_000 micros divided by 1_000_000 is the 4.99 expected
        // in ProductInfo below, and the formatted string and currency pass through unchanged.
        val billing = PlayBilling().apply { registerProduct(PlayBilling.ProductDetails("monthly", "4,99 €", 4_990_000, "EUR")) }
        val purchases = PlayBillingPurchaseController(billing)
        val activity = Robolectric.buildActivity(Activity::class.java).get()

        // "yearly" was never registered, so it is absent from the map rather than mapped to null.
        assertEquals(mapOf("monthly" to ProductInfo("monthly", "4,99 €", 4.99, "EUR")), purchases.queryProductDetails(listOf("monthly", "yearly")))
        // Even the registered product cannot be bought here: the purchase answers
        // BILLING_UNAVAILABLE. An unregistered id answers UNKNOWN_PRODUCT.
        assertEquals(FailureReason.BILLING_UNAVAILABLE, failure(purchases.purchase(activity, "monthly")))
        assertEquals(FailureReason.UNKNOWN_PRODUCT, failure(purchases.purchase(activity, "yearly")))
    }

    /**
     * The cast throws ClassCastException when the outcome is not a Failure, which fails the
     * calling test.
     */
    private fun failure(outcome: Outcome<*, BillingException>) = ((outcome as Outcome.Failure).error).failureReason
}
