package com.raltalor.purple.android.kiosk.purchases

import outcome.Outcome

import kotlinx.coroutines.flow.SharedFlow

/**
 * Holds the known subscription codes; every add, remove or update emits SubscriptionCodesChanged.
 */
interface SubscriptionCodeRepository {
    /**
     * The current subscription codes.
     */
    val subscriptionCodes: Set<SubscriptionCode>

    /**
     * All changes of known subscription codes.
     */
    val subscriptionCodeChanges: SharedFlow<SubscriptionCodesChanged>

    /**
     * Adds subscription codes.
     *
     * @param subscriptionCodes the subscriptions code
     */
    suspend fun addSubscriptionCodes(subscriptionCodes: Set<String>): Outcome<AddSubscriptionCodesResult, out Throwable>

    /**
     * Removes subscription codes.
     *
     * @param subscriptionCodes the subscription code to be removed
     */
    suspend fun removeSubscriptionCodes(subscriptionCodes: Set<String>): Outcome<RemoveSubscriptionCodesResult, out Throwable>

    /**
     * Splits input codes by outcome; each set defaults to empty, so an empty result means nothing
     * was given.
     */
    data class AddSubscriptionCodesResult(
        val addedCodes: Set<String> = emptySet(),
        val invalidCodes: Set<String> = emptySet(),
        val duplicateCodes: Set<String> = emptySet(),
    )

    /**
     * Codes not held by the repository land in unknownCodes rather than failing the call.
     */
    data class RemoveSubscriptionCodesResult(
        val removedCodes: Set<String>,
        val unknownCodes: Set<String>,
    )

    /**
     * Event which is send if new subscription codes have been added or have been removed or updated.
     */
    data object SubscriptionCodesChanged
}
