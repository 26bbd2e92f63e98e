/*
 * Defines the contract for finding, storing, indexing, refreshing and removing issue content
 * across several storages. Most members are abstract. The default methods forward to them:
 * observeIssue passes a versioned issue's content id and version to observeContent, the
 * one-argument refreshIssue passes silent as false, and addOrUpdateIssue writes to the current
 * storage with offline mode off.
 */
package com.raltalor.purple.android.kiosk

import catalog.IssueEntry
import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.content.manager.database.Storage
import app.content.ContentFileStore
import legacycatalog.Issue
import issues.VersionedIssue
import app.content.IndexingState
import kioskcore.IssueStateListener
import kotlinx.coroutines.flow.Flow

interface IssueContentManager {

    fun onCreate()

    suspend fun findContentPackage(issueId: String): ContentPackage?

    suspend fun getIssues(): List<IssueEntry>

    suspend fun getContentIds(): List<String>

    suspend fun getContentPackages(): List<ContentPackage>

    suspend fun getDefaultStorage(): Storage

    suspend fun getCurrentStorage(): Storage

    suspend fun findStorage(id: String?): Storage

    suspend fun getStorages(): List<Storage>

    suspend fun isStorageAvailable(storage: Storage): Boolean

    suspend fun getPackagesForStorage(storage: Storage): List<ContentPackage>

    /**
     * One-time lookup that is the suspend counterpart of observeContent; both identify content by
     * id together with version.
     */
    suspend fun getContentStatus(contentId: String, version: Int): IndexingState

    fun observeContent(contentId: String, version: Int): Flow<IndexingState>

    fun observeIssue(issue: VersionedIssue): Flow<IndexingState> {
        return observeContent(issue.contentId, issue.version)
    }

    suspend fun refreshIssue(issue: Issue, silent: Boolean)

    suspend fun refreshIssue(issue: Issue) {
        refreshIssue(issue, false)
    }

    suspend fun addOrUpdateIssue(issue: Issue): Boolean {
        // The current storage is looked up again on every call, so after a storage switch new
        // issues are written to the new storage, and the Boolean result comes straight from
        // updateIssueInStorage.
        return updateIssueInStorage(
            storage = getCurrentStorage(),
            issue = issue,
            offlineMode = false,
        )
    }

    suspend fun updateIssueInStorage(storage: Storage, issue: Issue, offlineMode: Boolean): Boolean

    suspend fun downloadIssue(issue: Issue, silent: Boolean)

    suspend fun removeIssue(issue: Issue)

    suspend fun removeIssues(issues: List<Issue>)

    suspend fun removeContent(contentId: String)

    fun addIssueStateListener(issueStateListener: IssueStateListener)

    fun getContentFileStore(contentId: String): ContentFileStore
}
