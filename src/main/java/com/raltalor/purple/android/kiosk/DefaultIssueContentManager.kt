package com.raltalor.purple.android.kiosk

import app.content.ContentEvent
import app.content.ContentFileStore
import app.content.ContentRepository
import app.content.IndexingState
import app.logging.LoggerHolder
import catalog.IssueEntry
import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.content.manager.database.PackageBundle
import com.raltalor.purple.android.content.manager.database.Storage
import java.util.concurrent.CopyOnWriteArrayList
import kioskcore.IssueStateListener
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import legacycatalog.Issue

/**
 * Issues and their content packages, over the content repository: an issue's package is stored
 * under its content id and version, with one bundle for each of its contents (the content's id,
 * and its url as the bundle's path on the content server).
 */
class DefaultIssueContentManager(
    private val contentRepository: ContentRepository,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) : IssueContentManager {

    private val issueStateListeners = CopyOnWriteArrayList<IssueStateListener>()

    /**
     * Tells the issue state listeners of each change of a package's status.
     */
    override fun onCreate() {
        contentRepository.observeChanges().onEach { event ->
            val pkg = event.contentPackage()
            val status = getContentStatus(pkg.id, pkg.version)
            issueStateListeners.forEach { it.onIssueStateChanged(pkg.id, status) }
        }.launchIn(scope)
    }

    override suspend fun findContentPackage(issueId: String) = contentRepository.getPackage(issueId)

    override suspend fun getIssues() = getContentPackages().map { IssueEntry(it, getContentStatus(it.id, it.version)) }

    override suspend fun getContentIds() = contentRepository.listContentIds()

    override suspend fun getContentPackages() = contentRepository.listAllPackages()

    override suspend fun getDefaultStorage() = requireNotNull(contentRepository.getDefaultStorage()) { "No storage available" }

    /** New issues go to the default storage. */
    override suspend fun getCurrentStorage() = getDefaultStorage()

    override suspend fun findStorage(id: String?) = getStorages().firstOrNull { it.id == id } ?: getCurrentStorage()

    override suspend fun getStorages() = contentRepository.listStorages()

    override suspend fun isStorageAvailable(storage: Storage) = contentRepository.isStorageAvailable(storage)

    override suspend fun getPackagesForStorage(storage: Storage) = contentRepository.listPackages(storage)

    override suspend fun getContentStatus(contentId: String, version: Int) = contentRepository.getPackageState(contentId, version)

    override fun observeContent(contentId: String, version: Int): Flow<IndexingState> {
        return contentRepository.observeChanges()
            .filter { it.contentPackage().id == contentId }
            .map { getContentStatus(contentId, version) }
            .onStart { emit(getContentStatus(contentId, version)) }
            .distinctUntilChanged()
    }

    /**
     * Brings the issue's package to the issue's version and checks its stored files.
     */
    override suspend fun refreshIssue(issue: Issue, silent: Boolean) = reporting(silent) {
        val storage = findContentPackage(issue.contentId)?.let { findStorage(it.storageId) } ?: getCurrentStorage()
        updateIssueInStorage(storage, issue, offlineMode = false)
        contentRepository.revalidatePackage(issue.contentId, issue.version)
    }

    /**
     * Adds the issue's package, or replaces one of another version; offline, a stored package is
     * kept as it is, since it couldn't be downloaded again. True when the package was written.
     */
    override suspend fun updateIssueInStorage(storage: Storage, issue: Issue, offlineMode: Boolean): Boolean {
        val stored = findContentPackage(issue.contentId)
        if (stored != null && (offlineMode || stored.version == issue.version)) return false
        if (stored != null) contentRepository.deleteContent(stored.id)
        val bundles = issue.contents.map { PackageBundle(issue.contentId, it.id, it.url) }
        contentRepository.insertPackage(storage, ContentPackage(issue.contentId, issue.version), bundles)
        return true
    }

    override suspend fun downloadIssue(issue: Issue, silent: Boolean) = reporting(silent) {
        addOrUpdateIssue(issue)
        contentRepository.getDownloader(issue.contentId).start()
    }

    override suspend fun removeIssue(issue: Issue) = removeContent(issue.contentId)

    override suspend fun removeIssues(issues: List<Issue>) = issues.forEach { removeIssue(it) }

    override suspend fun removeContent(contentId: String) = contentRepository.deleteContent(contentId)

    override fun addIssueStateListener(issueStateListener: IssueStateListener) {
        issueStateListeners += issueStateListener
    }

    override fun getContentFileStore(contentId: String): ContentFileStore = contentRepository.getContentProvider(contentId)

    /** A silent call logs its failure instead of throwing it. */
    private suspend fun reporting(silent: Boolean, block: suspend () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            if (!silent || e is CancellationException) throw e
            logger.logWarnWithThrowable(e) { "Issue content update failed: ${e.message}" }
        }
    }

    private fun ContentEvent.contentPackage() = when (this) {
        is ContentEvent.PackageAdded -> contentPackage
        is ContentEvent.PackageStateChanged -> contentPackage
        is ContentEvent.PackageDownloadProgressChanged -> contentPackage
        is ContentEvent.PackageRemoved -> contentPackage
        is ContentEvent.PackageUpdated -> newPackage
    }

    companion object : LoggerHolder()
}
