package com.raltalor.purple.android.ui.settings

import app.content.ContentRepository
import app.content.IssueLookup
import com.raltalor.purple.android.content.manager.database.Storage
import kotlinx.coroutines.flow.Flow

/** Maps each list of storages to their usage rows. */
fun Flow<List<Storage>>.mapToStorageUsage(repository: ContentRepository, lookup: IssueLookup): Flow<List<StorageUsageInfo>> =
    StorageUsageFlow(this, repository, lookup)

/** The packages on the storage, each with its issue (when the catalog knows it) and the size of its files. */
suspend fun listStoragePackages(repository: ContentRepository, lookup: IssueLookup, storage: Storage): List<IssueContentPackage> =
    repository.listStoragePackages(storage).map { contentPackage ->
        IssueContentPackage(
            lookup.findByIssueId(contentPackage.id),
            contentPackage,
            repository.listBundles(contentPackage.id, contentPackage.version).sumOf { it.size }
        )
    }

/**
 * Returns the size stored on the package without another repository call, so loadMovableContent
 * reads each storage's packages only once.
 */
fun totalContentSize(issueContentPackage: IssueContentPackage): Long = issueContentPackage.contentSize

/** The packages that can be moved off the storage, with their sizes. */
suspend fun loadMovableContent(repository: ContentRepository, lookup: IssueLookup, storage: Storage): List<Pair<IssueContentPackage, Long>> =
    listStoragePackages(repository, lookup, storage).map { it to totalContentSize(it) }

/** What a move off the source storage would carry; empty when there is nothing to move. */
suspend fun loadStorageTargets(storageManager: ContentRepository, issueService: IssueLookup, sourceStorage: Storage): List<IssueContentPackage> =
    listStoragePackages(storageManager, issueService, sourceStorage)
