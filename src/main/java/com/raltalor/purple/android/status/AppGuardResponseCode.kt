package com.raltalor.purple.android.status

/**
 * The outcome of the app's start-up check; the error dialog explains OFFLINE, LOCALE_CHANGED and UNKNOWN.
 */
enum class AppGuardResponseCode {
    /**
     * Declaration order sets the ordinals, so reordering changes any ordinal-based value.
     */
    OFFLINE,
    FORBIDDEN,
    OK,
    UPDATE_REQUIRED,
    LOCALE_CHANGED,
    UNKNOWN
}
