package com.raltalor.purple.android.consent

import android.view.View

/**
 * What happens while a consent screen is shown.
 */
sealed class ConsentEvent {
    /** The consent message is ready to be shown as view. */
    data class UIReady(val view: View) : ConsentEvent()

    /** The consent message was closed. */
    object UIFinished : ConsentEvent()

    /** New consents are stored. */
    object ConsentReady : ConsentEvent()

    /**
     * Showing the consent screen or storing consent failed.
     */
    data class Error(val throwable: Throwable) : ConsentEvent()

    /** The last event of a consent screen. */
    object SpFinished : ConsentEvent()
}

/**
 * purposeGrants maps each purpose to whether the user granted it.
 */
data class ConsentInfo(val vendorId: String, val granted: Boolean, val purposeGrants: Map<String, Boolean>)

enum class ConsentStatus {
    GRANTED,
    NOT_GRANTED,
    UNKNOWN
}

/**
 * Emitted when the consents changed; the platform tells the new status per vendor.
 */
object ConsentState
