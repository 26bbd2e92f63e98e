/*
 * Checks which downloaded issues DefaultIssueCleanupManager deletes in each cleanup mode. The
 * tests write settings as strings into the default shared preferences. downloaded inserts complete
 * packages whose folders are backdated by the given number of days, plus one still running,
 * "loading", which stays in every test. Ignored issues are kept whatever their age.
 */
package com.raltalor.purple.android.kiosk

import androidx.preference.PreferenceManager
import com.raltalor.purple.android.content.DownloadState
import com.raltalor.purple.android.content.manager.ContentFixture
import com.raltalor.purple.android.content.manager.database.ContentPackage
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IssueCleanupManagerTest : ContentFixture() {

    private val cleanup = DefaultIssueCleanupManager(context, manager)

    private fun settings(vararg values: Pair<String, String>) =
        PreferenceManager.getDefaultSharedPreferences(context).edit().apply { values.forEach { (key, value) -> putString(key, value) } }.commit()

    /** Downloaded issues, each written [ageInDays] days ago, and one not downloaded. */
    private fun downloaded(vararg ageInDays: Pair<String, Long>) = runBlocking {
        manager.initialize()
        val storage = manager.getDefaultStorage()!!
        (ageInDays.toList() + ("loading" to 0L)).forEach { (id, days) ->
            val state = if (id == "loading") DownloadState.RUNNING else DownloadState.COMPLETE
            manager.insertPackage(storage, ContentPackage(id, 1, downloadState = state), emptyList())
            // The folder's last-modified time is set back by the issue's age in days.
            manager.getContentProvider(id).getRootDirectory().apply { mkdirs() }
                .setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days))
        }
    }

    @Test
    fun keepsTheNewestIssuesAndTheIgnoredOnesByAmount() = runBlocking {
        // Keeps one issue by amount. The capitalized mode value is read as AMOUNT.
        settings("issueCleanupMode" to "Amount", "issueCleanupIssueCount" to "1")
        downloaded("old" to 9, "newest" to 1, "open" to 12, "older" to 10)
        cleanup.ignoreIssue("open")

        cleanup.cleanup()

        assertEquals(IssueCleanupManager.Mode.AMOUNT, cleanup.mode)
        // newest is the single issue kept. open is ignored and loading is not complete, so only
        // old and older are removed.
        assertEquals(listOf("loading", "newest", "open"), manager.listContentIds())
    }

    @Test
    fun removesIssuesOlderThanTheKeptDaysButNotIgnoredOnes() = runBlocking {
        settings("issueCleanupMode" to "time", "issueCleanupTime" to "7")
        // week is 8 days old, past the 7 kept days, so it goes. open is older still but is
        // ignored.
        downloaded("week" to 8, "day" to 1, "open" to 30)
        cleanup.ignoreIssue("open")

        cleanup.cleanup()

        assertEquals(listOf("day", "loading", "open"), manager.listContentIds())
    }

    @Test
    fun removesNothingWhenOffAndReadsTheDefaults() = runBlocking {
        downloaded("old" to 400)

        cleanup.cleanup()

        assertEquals(IssueCleanupManager.Mode.OFF, cleanup.mode)
        // With no settings, the mode is OFF and the limits default to 10 issues and 30 days.
        assertEquals(10 to 30, cleanup.maxAmount to cleanup.maxDays)
        assertEquals(listOf("loading", "old"), manager.listContentIds())
    }
}
