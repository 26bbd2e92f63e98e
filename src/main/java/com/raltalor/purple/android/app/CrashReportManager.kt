package com.raltalor.purple.android.app

import crashreporting.CrashReporter

/**
 * Hands errors that the app handles itself to the crash reporting service.
 */
object CrashReportManager {
    /**
     * Intended for caught errors; the message is recorded together with the throwable.
     */
    fun reportError(message: String, throwable: Throwable) {
        CrashReporter.recordException(message, throwable)
    }
}
