/*
 * Tests SettingsFragment through the ScreenFixture. The cleanup rows must follow the cleanup mode,
 * the tracking switch must be stored and must stop and resume tracking, and returning from the
 * delete screen must not add coroutines. The count dialog must accept only positive numbers.
 * Preferences the fragment reads at creation are committed before open.
 */
package com.raltalor.purple.android.ui.settings

import analytics.AnalyticsTrackingService
import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.raltalor.purple.android.R
import com.raltalor.purple.android.kiosk.IssueCleanupManager
import com.raltalor.purple.android.tracking.BaseTrackingEvent
import com.raltalor.purple.android.ui.ScreenFixture
import com.raltalor.purple.android.ui.idleUntil
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import viewevent.ViewEvent

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest : ScreenFixture() {

    /**
     * Looks a row up by its key string resource; the !! throws when the row is missing.
     */
    private fun SettingsFragment.row(key: Int) = findPreference<Preference>(getString(key))!!

    @Test
    fun cleanupRowsFollowTheModeAndTrackingWaitsForTheConsentPlatform() {
        // commit writes synchronously, so the fragment sees "amount" when it is created.
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("issueCleanupMode", "amount").commit()
        val settings = open<SettingsFragment>(R.id.settingsFragment)

        // The consent platform handles tracking consent, so there is no tracking switch.
        assertTrue(settings.consentManagementPlatformFactory.isConsentManagementEnabled())
        assertNull(settings.findPreference<Preference>(application.getString(R.string.tracking)))
        assertEquals(IssueCleanupManager.Mode.AMOUNT, settings.issueCleanupManager.mode)
        assertTrue(settings.row(R.string.issueCleanupIssueCount).isVisible)
        assertFalse(settings.row(R.string.issueCleanupTime).isVisible)
        // Storage rows are for debug builds only.
        assertFalse(settings.row(R.string.storage).isVisible)

        // callChangeListener runs the row's listener without storing the value, and the listener
        // updates which rows are visible. In time mode the time row shows 30.
        settings.row(R.string.issueCleanupMode).callChangeListener("time")
        assertFalse(settings.row(R.string.issueCleanupIssueCount).isVisible)
        assertTrue(settings.row(R.string.issueCleanupTime).isVisible)
        assertEquals("30", (settings.row(R.string.issueCleanupTime) as androidx.preference.DropDownPreference).value)

        // In off mode neither the count row nor the time row is shown.
        settings.row(R.string.issueCleanupMode).callChangeListener("off")
        assertFalse(settings.row(R.string.issueCleanupIssueCount).isVisible)
        assertFalse(settings.row(R.string.issueCleanupTime).isVisible)
    }

    @Test
    fun trackingSwitchIsStoredInTheSettingsAndStopsAndResumesTracking() {
        val settings = open<SettingsFragment>(R.id.settingsFragment)
        // The first test shows no tracking row when the consent platform is enabled, so this test
        // adds the rows from tracking_preferences itself.
        settings.addPreferencesFromResource(R.xml.tracking_preferences)
        val tracking = settings.findPreference<TrackingPreference>(application.getString(R.string.tracking))!!
        val analytics = application.trackingManager.trackingServices.single() as AnalyticsTrackingService
        // Each call creates and tracks a new event, so the checks below can look for that exact
        // object with ===.
        val view = { object : BaseTrackingEvent("issue"), ViewEvent {}.also { application.trackingManager.trackViewEvent(it) } }
        assertTrue(tracking.isChecked)

        // The first click turns tracking off and stores false under "tracking"; the second click
        // turns it back on.
        tracking.performClick()

        assertFalse(PreferenceManager.getDefaultSharedPreferences(application).getBoolean("tracking", true))
        val whileOff = view()
        assertTrue(analytics.events.none { it.first === whileOff })
        tracking.performClick()
        val whileOn = view()
        assertTrue(analytics.events.any { it.first === whileOn })
    }

    @Test
    fun deleteRowOpensTheDeleteScreenAndReturningKeepsOneStorageObserver() {
        val settings = open<SettingsFragment>(R.id.settingsFragment)
        // Counts the child jobs of the fragment's lifecycleScope, which are the coroutines it is
        // running.
        val observers = { settings.lifecycleScope.coroutineContext.job.children.count() }
        val started = observers()

        // The round trip runs twice so that an observer added on each return would change the
        // count.
        repeat(2) {
            assertTrue(settings.onPreferenceStartFragment(settings, settings.row(R.string.deleteContentOption)))
            idleUntil { activity.navController.currentDestination?.id == R.id.deleteContentPreferenceFragment && !settings.isVisible }
            activity.navController.navigateUp()
            idleUntil { settings.isResumed }
        }
        assertEquals(started, observers())
    }

    @Test
    fun issueCountDialogTakesOnlyAPositiveNumber() {
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("issueCleanupMode", "amount").commit()
        val settings = open<SettingsFragment>(R.id.settingsFragment)
        val count = settings.row(R.string.issueCleanupIssueCount) as IssueCleanupIssueCountPreference

        settings.onDisplayPreferenceDialog(count)
        // This tag is the preference library's tag for preference dialogs.
        idleUntil { settings.parentFragmentManager.findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG") != null }
        val dialogFragment = settings.parentFragmentManager.findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG") as IssueCleanupIssueCountDialogFragment
        idleUntil { dialogFragment.dialog?.isShowing == true }
        val dialog = dialogFragment.dialog as AlertDialog
        val edit = dialog.findViewById<EditText>(android.R.id.edit)!!
        val ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE)

        // 0 disables OK, and a blank value is not valid either.
        edit.setText("0")
        assertFalse(ok.isEnabled)
        assertFalse(count.isValidValue(" "))
        edit.setText("12")
        assertTrue(ok.isEnabled)
        ok.performClick()
        // The value is stored after the dialog closes, so the test waits for it; the cleanup
        // manager then reports 12 as maxAmount.
        idleUntil { count.getValue() == "12" }
        assertEquals(12, settings.issueCleanupManager.maxAmount)
    }
}
