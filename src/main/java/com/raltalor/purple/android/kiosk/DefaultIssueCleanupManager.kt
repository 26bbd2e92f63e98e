package com.raltalor.purple.android.kiosk

import android.content.Context
import androidx.preference.PreferenceManager
import app.content.ContentRepository
import com.raltalor.purple.android.R
import com.raltalor.purple.android.content.DownloadState
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import legacycatalog.Issue

/**
 * The issue cleanup as the settings screen sets it (the app's default shared preferences): it
 * removes the downloaded issues past the newest kept amount, or older than the kept days, counted
 * from when their package folder was last written; issues that the app ignores (an open one) stay.
 */
class DefaultIssueCleanupManager(
    private val context: Context,
    private val contentRepository: ContentRepository,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) : IssueCleanupManager {

    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    private val ignoredIssues = Collections.synchronizedSet(mutableSetOf<String>())

    override val isEnabled: Boolean
        get() = context.resources.getBoolean(R.bool.issueCleanupEnabled)

    override val mode: IssueCleanupManager.Mode
        get() = IssueCleanupManager.Mode.parse(setting(R.string.issueCleanupMode).orEmpty())

    override val maxDays: Int
        get() = setting(R.string.issueCleanupTime)?.toIntOrNull() ?: context.resources.getInteger(R.integer.issueCleanupDefaultTime)

    override val maxAmount: Int
        get() = setting(R.string.issueCleanupIssueCount)?.toIntOrNull() ?: context.resources.getInteger(R.integer.issueCleanupDefaultIssueCount)

    override fun getIssueSize(issue: Issue) = issue.contentLength

    override fun canDeleteIssue(issueId: String) = issueId !in ignoredIssues

    override fun deleteIssue(issueId: String) {
        scope.launch { contentRepository.deleteContent(issueId) }
    }

    override fun ignoreIssue(issueId: String) {
        ignoredIssues += issueId
    }

    /**
     * Removes the downloaded issues that the mode doesn't keep; the app runs it at start.
     */
    suspend fun cleanup() {
        val mode = if (isEnabled) mode else IssueCleanupManager.Mode.OFF
        val downloaded = contentRepository.listAllPackages().filter { it.downloadState == DownloadState.COMPLETE }
            .map { it.id to contentRepository.getContentProvider(it.id).getRootDirectory().lastModified() }
            .sortedByDescending { it.second }
        val removed = when (mode) {
            IssueCleanupManager.Mode.OFF -> emptyList()
            IssueCleanupManager.Mode.AMOUNT -> downloaded.drop(maxAmount)
            IssueCleanupManager.Mode.TIME -> downloaded.filter { System.currentTimeMillis() - it.second > TimeUnit.DAYS.toMillis(maxDays.toLong()) }
        }
        removed.filter { canDeleteIssue(it.first) }.forEach { contentRepository.deleteContent(it.first) }
    }

    private fun setting(key: Int) = preferences.getString(context.getString(key), null)
}
