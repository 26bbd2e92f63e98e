package com.raltalor.purple.android.kiosk.purple.billing

/**
 * An Enum defining the failure reasons that might occur during billing.
 */
enum class FailureReason {
    /**
     * Initiated when interacting with the purchase UI but intentionally canceled
     * during purchase.
     */
    CANCELLED,
    /**
     * No billing SDK available on the client system.
     */
    BILLING_UNAVAILABLE,
    /**
     * Initiated when interacting with the purchase UI but purchase is not
     * implemented or disabled.
     */
    UNSUPPORTED,
    /**
     * There was a developer error during interaction with the billing SDK.
     */
    DEVELOPER_ERROR,
    /**
     * The item being purchased was already purchased by the same account.
     */
    ITEM_ALREADY_OWNED,
    /**
     * The item being purchased was not purchased by the same account.
     */
    ITEM_NOT_OWNED,
    /**
     * An unknown product, is not available.
     */
    UNKNOWN_PRODUCT,

    /**
     * Validation of the purchase failed.
     */
    VALIDATION_FAILED,

    /**
     * The reason is unknown.
     */
    UNKNOWN,
}
