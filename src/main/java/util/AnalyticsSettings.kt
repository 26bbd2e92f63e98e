package util

import android.app.ActivityManager

/**
 * Analytics stay off while the device runs automated tests.
 */
object AnalyticsSettings {
    /**
     * Asked on every call; the answer is not cached.
     */
    fun isDisabled(): Boolean = ActivityManager.isRunningInTestHarness()
}
