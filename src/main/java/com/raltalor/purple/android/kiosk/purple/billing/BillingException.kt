/*
 * Billing error carrying a FailureReason; the optional debug text becomes its message.
 */
package com.raltalor.purple.android.kiosk.purple.billing

class BillingException(
    private val debugMessage: String? = null,
    val failureReason: FailureReason,
) : Exception(debugMessage)
