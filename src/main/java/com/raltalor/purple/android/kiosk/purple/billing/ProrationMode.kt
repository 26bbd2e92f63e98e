package com.raltalor.purple.android.kiosk.purple.billing

/**
 * Describes how price changes should be applied for subscription upgrades or downgrades.
 */
enum class ProrationMode {
    /**
     * Replacement takes effect immediately, and the remaining time will be prorated and credited to the user.
     */
    IMMEDIATE_WITH_TIME_PRORATION,

    /**
     * Replacement takes effect immediately, and the billing cycle remains the same.
     * The price for the remaining period will be charged.
     */
    IMMEDIATE_AND_CHARGE_PRORATED_PRICE,

    /**
     * Replacement takes effect immediately, and the new price will be charged on next recurrence time.
     * The billing cycle stays the same.
     */
    IMMEDIATE_WITHOUT_PRORATION,

    /**
     * Replacement takes effect when the old plan expires, and the new price will be charged at the same time.
     */
    DEFERRED,

    /**
     * Replacement takes effect immediately, and the user is charged full price of new plan.
     */
    IMMEDIATE_AND_CHARGE_FULL_PRICE,
}
