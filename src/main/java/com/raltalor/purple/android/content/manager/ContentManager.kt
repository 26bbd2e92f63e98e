/*
 * Implements the content repository. Packages, bundles, files and storages are kept in the
 * database through dao, their directories are moved and deleted on disk, and missing files are
 * downloaded from the pkar archives of their bundles. Each package change goes through emit, which
 * pushes a ContentEvent to the changes flow and then to every listener on the caller's thread.
 * initialize must run before storages are looked up, because getStorage reads the database rows it
 * writes. Downloads use one PackageDownloader per content id; it records its state through
 * updateState and reports progress to packageListeners.
 */
package com.raltalor.purple.android.content.manager

import app.content.ContentEvent
import app.content.ContentFileStore
import app.content.ContentPackageDownloadListener
import app.content.ContentPackageDownloader
import app.content.ContentRepository
import app.content.ContentSettings
import app.content.IndexingState
import app.content.StorageMonitor
import app.storage.BundleInfo
import app.storage.StorageUsage
import com.raltalor.purple.android.content.ContentManagerListener
import com.raltalor.purple.android.content.DownloadState
import com.raltalor.purple.android.content.FileState
import com.raltalor.purple.android.content.NotEnoughFreeSpaceException
import com.raltalor.purple.android.content.manager.database.ChecksumType
import com.raltalor.purple.android.content.manager.database.ContentDatabase
import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.content.manager.database.PackageBundle
import com.raltalor.purple.android.content.manager.database.Storage
import com.raltalor.xar.HttpException
import com.raltalor.xar.XarEntry
import com.raltalor.xar.XarSource
import content.PackageFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * The content repository: packages, their bundles and files in the database, their files on the
 * storages of [storageMonitor], and their downloads from pkar archives.
 */
class ContentManager(
    database: ContentDatabase,
    private val storageMonitor: StorageMonitor,
    okHttpClient: OkHttpClient,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) : ContentRepository {

    private val dao = database.contentDao()
    /**
     * Set and returned as given; nothing else in this class reads it.
     */
    private var settings: ContentSettings? = null
    private val xarCache = XarCache(this, okHttpClient)
    private val packageStore = PackageStore(dao, storageMonitor, xarCache)
    /**
     * extraBufferCapacity 64 lets tryEmit in emit succeed without suspending. If collectors lag
     * more than 64 events behind, or none is subscribed, the event is lost to the flow and reaches
     * only the listeners.
     */
    private val changes = MutableSharedFlow<ContentEvent>(extraBufferCapacity = 64)
    /**
     * Copy-on-write lists let listeners be added while emit or a download iterates them.
     */
    private val listeners = CopyOnWriteArrayList<ContentManagerListener>()
    private val packageListeners = CopyOnWriteArrayList<ContentPackageDownloadListener>()
    /**
     * Filled by getDownloader and never cleared, so later calls for an id reuse the same instance
     * and its running state.
     */
    private val downloaders = ConcurrentHashMap<String, PackageDownloader>()
    /**
     * Started eagerly at construction, so storage changes are collected before anyone observes
     * them. There is no replay, so a late observer sees only later changes.
     */
    private val storageChanges = packageStore.listenForStorageChanges().shareIn(scope, SharingStarted.Eagerly)

    /**
     * Finds the storages, keeps them in the database and migrates the old installs they hold.
     */
    suspend fun initialize() {
        storageMonitor.initialize()
        // The monitor's storages must be in the database before any package lookup calls
        // getStorage on them.
        dao.upsertStorages(storageMonitor.storages.toList())
        // Runs packageStore.migratePackageJson for each storage, only after the storages are
        // stored.
        storageMonitor.storages.forEach { packageStore.migratePackageJson(it) }
    }

    override fun setSettings(settings: ContentSettings) {
        this.settings = settings
    }

    override fun getSettings() = settings

    override suspend fun hasContent(contentId: String) = dao.getPackage(contentId) != null

    override suspend fun listAllPackages() = dao.listPackages()

    override fun observeEvents(): Flow<StorageMonitor.StorageChange> = storageChanges

    override suspend fun getPackageStateFor(contentId: String, contentVersion: Int) = getPackageState(contentId, contentVersion)

    override suspend fun getPackageState(contentId: String, contentVersion: Int): IndexingState {
        // A stored package with another version counts as Idle, the same as having no package at
        // all.
        return dao.getPackage(contentId)?.takeIf { it.version == contentVersion }?.indexingState() ?: IndexingState.Idle
    }

    /**
     * COMPLETE maps to Completed. Every other state, NONE included, maps to Incomplete with the
     * stored progress and failure cause; paused is true only for PAUSED.
     */
    private fun ContentPackage.indexingState() = when (downloadState) {
        DownloadState.COMPLETE -> IndexingState.Completed
        else -> IndexingState.Incomplete(downloadState, downloadState == DownloadState.PAUSED, progress, failureCause)
    }

    /**
     * The monitor's first storage, or null when it has none.
     */
    override suspend fun getDefaultStorage(): Storage? = storageMonitor.storages.firstOrNull()

    override suspend fun deleteContent(contentId: String) {
        val pkg = dao.getPackage(contentId) ?: return
        // Cancelling first stops a running download from writing into the directory while it is
        // being deleted; cancel waits for the job to end.
        cancelDownload(contentId)
        // The storage is read before the package row is deleted, so it can go into the removal
        // event.
        val storage = getStorage(pkg.storageId)
        withContext(Dispatchers.IO) { directoryOf(pkg).deleteRecursively() }
        dao.deletePackage(pkg)
        emit(ContentEvent.PackageRemoved(storage, pkg))
    }

    override suspend fun isStorageAvailable(storage: Storage) = storageMonitor.getAvailableStorages(listOf(storage)).isNotEmpty()

    override fun addPackageListener(listener: ContentPackageDownloadListener) {
        packageListeners += listener
    }

    override fun getContentProvider(contentId: String): ContentFileStore {
        return PackageContentFileStore {
            // The lambda blocks its calling thread with runBlocking while the package row is read.
            // A package that no longer exists makes it throw FileNotFoundException.
            runBlocking { directoryOf(dao.getPackage(contentId) ?: throw FileNotFoundException("No content package $contentId")) }
        }
    }

    override fun addListener(listener: ContentManagerListener) {
        listeners += listener
    }

    override suspend fun listBundles(contentId: String?, version: Int): List<BundleInfo> {
        // version applies even when contentId is null, so only packages at exactly that version
        // are listed.
        return dao.listPackages().filter { (contentId == null || it.id == contentId) && it.version == version }.flatMap { pkg ->
            val files = dao.listFiles(pkg.id)
            dao.listBundles(pkg.id).map { bundle ->
                val own = files.filter { it.bundleId == bundle.id }
                // A bundle's size sums all its files, stored or not. It counts as downloaded only
                // when it has files and every one is DOWNLOADED.
                BundleInfo(pkg.id, pkg.version, bundle, own.sumOf { it.size }, own.isNotEmpty() && own.all { it.state == FileState.DOWNLOADED })
            }
        }
    }

    override suspend fun switchStorage(contentPackages: List<ContentPackage>, newStorage: Storage?): Flow<ContentRepository.MoveProgress> {
        // The flow is cold and runs on the IO dispatcher; nothing moves until it is collected. For
        // two packages it emits 0/2, 1/2 and 2/2 with moving true, then a final 2/2 with moving
        // false.
        return flow {
            // A null target falls back to the default storage, and requireNotNull throws
            // IllegalArgumentException when there is none.
            val target = newStorage ?: requireNotNull(getDefaultStorage()) { "No storage available" }
            val total = contentPackages.size
            emit(ContentRepository.MoveProgress(true, 0, total))
            // Only each package's id is used; movePackage reads the current row itself.
            contentPackages.forEachIndexed { index, pkg ->
                movePackage(pkg.id, target)
                emit(ContentRepository.MoveProgress(true, index + 1, total))
            }
            emit(ContentRepository.MoveProgress(false, total, total))
        }.flowOn(Dispatchers.IO)
    }

    private suspend fun movePackage(contentId: String, target: Storage) {
        val old = dao.getPackage(contentId) ?: return
        // A package already on the target is left alone, and no event is sent.
        if (old.storageId == target.id) return
        val moved = old.copy(storageId = target.id)
        val from = directoryOf(old)
        val resolver = packageStore.resolverFor(target, moved.id, moved.version)
        // Copying and then deleting works across volumes, where a rename would fail. The parent is
        // removed only if empty, since File.delete refuses a non-empty directory. A missing source
        // directory is skipped, but the rows still move.
        if (from.exists()) {
            from.copyRecursively(resolver.directory, overwrite = true)
            from.deleteRecursively()
            from.parentFile?.delete()
        }
        dao.upsertPackage(moved)
        // File rows get a new path and uri from the target's resolver, keyed by file name.
        dao.upsertFiles(dao.listFiles(contentId).map { it.copy(path = resolver.resolvePath(it.fileName), uri = resolver.resolveUri(it.fileName)) })
        emit(ContentEvent.PackageUpdated(target, old, moved))
    }

    override suspend fun cancelDownload(contentId: String?) {
        // null cancels every downloader, and an id that has no downloader cancels nothing.
        val cancelled = if (contentId == null) downloaders.values.toList() else listOfNotNull(downloaders[contentId])
        cancelled.forEach { it.cancel() }
    }

    override suspend fun findPackage(partialId: String) = dao.findPackage(partialId)

    /**
     * On a ConcurrentMap, getOrPut may build a spare downloader under contention, but it returns
     * the one that was stored.
     */
    override suspend fun getDownloader(contentId: String): ContentPackageDownloader = downloaders.getOrPut(contentId) { PackageDownloader(contentId) }

    /**
     * Throws IllegalArgumentException for an id that is not in the database.
     */
    override suspend fun getStorage(id: String) = requireNotNull(dao.getStorage(id)) { "Unknown storage $id" }

    override suspend fun listStorageUsage(): List<StorageUsage> {
        return listStorages().map { storage ->
            val packages = dao.listPackagesInStorage(storage.id)
            // Used bytes count only files marked DOWNLOADED. The package count also includes
            // packages with nothing stored.
            val used = packages.sumOf { pkg -> dao.listFiles(pkg.id).filter { it.state == FileState.DOWNLOADED }.sumOf { it.size } }
            StorageUsage(storage, packages.size, used)
        }
    }

    override suspend fun insertPackageInStorage(storageId: String, contentPackage: ContentPackage, packageBundles: List<PackageBundle>): ContentPackage {
        // The storageId argument overrides the one in contentPackage. Bundles are upserted exactly
        // as given.
        val inserted = contentPackage.copy(storageId = storageId)
        dao.upsertPackage(inserted)
        dao.upsertBundles(packageBundles)
        emit(ContentEvent.PackageAdded(getStorage(storageId), inserted))
        return inserted
    }

    override suspend fun listContentIds() = dao.listPackages().map { it.id }

    override fun observeChanges(): Flow<ContentEvent> = changes.asSharedFlow()

    override suspend fun listPackagesByStorage(storageId: String) = dao.listPackagesInStorage(storageId)

    override suspend fun listPackagesInStorage(storageId: String) = dao.listPackagesInStorage(storageId)

    /**
     * Marks each file by whether it is stored whole, and the package complete when all are.
     */
    override suspend fun revalidatePackage(contentId: String, contentVersion: Int) {
        // A file counts as stored only if it is a regular file of exactly the recorded size; no
        // checksum is checked. A different stored version does nothing.
        val pkg = dao.getPackage(contentId)?.takeIf { it.version == contentVersion } ?: return
        val files = dao.listFiles(contentId).map { file ->
            val stored = File(file.path).let { it.isFile && it.length() == file.size }
            file.copy(state = if (stored) FileState.DOWNLOADED else FileState.MISSING)
        }
        dao.upsertFiles(files)
        // A package with no files is never complete.
        val complete = files.isNotEmpty() && files.all { it.state == FileState.DOWNLOADED }
        // The state is written only when completeness changed. A COMPLETE package that lost a file
        // goes to NONE, and any other package found whole, PAUSED or FAILED too, goes to COMPLETE;
        // an incomplete one keeps its state.
        if (complete != (pkg.downloadState == DownloadState.COMPLETE)) {
            updateState(contentId) { it.copy(downloadState = if (complete) DownloadState.COMPLETE else DownloadState.NONE) }
        }
    }

    override suspend fun listStorageOptions() = storageMonitor.getAvailableStorages(dao.listStorages())

    override suspend fun getPackage(contentId: String) = dao.getPackage(contentId)

    override suspend fun updatePackage(contentPackage: ContentPackage, packageBundles: List<PackageBundle>?) {
        // Without a stored row the new package stands in as old, so the event then shows no
        // change.
        val old = dao.getPackage(contentPackage.id) ?: contentPackage
        dao.upsertPackage(contentPackage)
        if (packageBundles != null) {
            // Stored bundles equal to none in the new list are deleted by equality before the list
            // is upserted. A bundle whose fields changed is thus deleted and written again.
            dao.deleteBundles(dao.listBundles(contentPackage.id) - packageBundles.toSet())
            dao.upsertBundles(packageBundles)
        }
        // getStorage throws after the write if the storage id is unknown.
        emit(ContentEvent.PackageUpdated(getStorage(contentPackage.storageId), old, contentPackage))
    }

    override suspend fun listStorages() = dao.listStorages()

    /**
     * Removes the bundles of a group, or all bundles when [groupKey] is null, with their files.
     */
    override suspend fun removePackageGroup(contentId: String, groupKey: String?) {
        // Files are deleted on disk before their rows; File.delete ignores a file that is already
        // gone. No event is emitted, and the package's download state is left as it was.
        val bundles = dao.listBundles(contentId).filter { groupKey == null || it.groupKey == groupKey }
        val ids = bundles.map { it.id }.toSet()
        val files = dao.listFiles(contentId).filter { it.bundleId in ids }
        withContext(Dispatchers.IO) { files.forEach { File(it.path).delete() } }
        dao.deleteFiles(files)
        dao.deleteBundles(bundles)
    }

    private suspend fun directoryOf(pkg: ContentPackage) = packageStore.resolverFor(getStorage(pkg.storageId), pkg.id, pkg.version).directory

    /**
     * tryEmit never suspends, so emit can be called from progress callbacks. Listeners then run
     * synchronously on the caller's thread.
     */
    private fun emit(event: ContentEvent) {
        changes.tryEmit(event)
        listeners.forEach { it.onContentChanged(event) }
    }

    private suspend fun updateState(contentId: String, change: (ContentPackage) -> ContentPackage): ContentPackage {
        // Throws when the package row is missing. The event carries old and new indexing states,
        // so RUNNING to COMPLETE reports Incomplete to Completed.
        val old = requireNotNull(dao.getPackage(contentId)) { "No content package $contentId" }
        val new = change(old)
        dao.upsertPackage(new)
        emit(ContentEvent.PackageStateChanged(new, old.indexingState(), new.indexingState()))
        return new
    }

    /**
     * Fetches the files of a package's pkar bundles that are not stored yet; cancel pauses it.
     */
    private inner class PackageDownloader(private val contentId: String) : ContentPackageDownloader {

        /**
         * True while a transfer of this downloader runs; start and download do nothing while it is
         * set.
         */
        private val running = MutableStateFlow(false)

        /**
         * Written by run and read by cancel from other coroutines; Volatile makes the latest job
         * visible to both.
         */
        @Volatile
        private var job: Job? = null

        override fun observeRunning(): StateFlow<Boolean> = running

        override suspend fun start() = run(null)

        override suspend fun download(path: String) = run(path)

        override suspend fun cancel() {
            // Waits for the job, so on return the PAUSED state is written. It does nothing if no
            // transfer was started.
            job?.cancelAndJoin()
        }

        /**
         * The transfer runs as a child of this coroutineScope. start and download therefore
         * suspend until it ends, a failure rethrows to their caller, and a cancel through cancel()
         * makes them return normally.
         */
        private suspend fun run(path: String?) = coroutineScope {
            if (running.value) return@coroutineScope
            running.value = true
            launch(Dispatchers.IO) {
                try {
                    transfer(path)
                } finally {
                    // Reset in finally, so a failed or cancelled transfer can be started again.
                    running.value = false
                }
            }.also { job = it }.join()
        }

        private suspend fun transfer(path: String?) {
            // Marks the package RUNNING and clears any earlier failure before the try, so a
            // missing package throws here with no FAILED state.
            val pkg = updateState(contentId) { it.copy(downloadState = DownloadState.RUNNING, failureCause = null) }
            packageListeners.forEach { it.onDownloadStarted(this, pkg) }
            try {
                val storage = getStorage(pkg.storageId)
                val bundles = dao.listBundles(contentId)
                val stored = dao.listFiles(contentId).filter { it.state == FileState.DOWNLOADED }.map { it.fileName }.toSet()
                // The file list from the bundles' archives is reloaded on each run. A file stays
                // stored only if its row said DOWNLOADED and the file on disk still has the listed
                // size.
                val files = packageStore.loadPkarFiles(bundles, packageStore.resolverFor(storage, pkg.id, pkg.version)).map { file ->
                    val kept = file.fileName in stored && File(file.path).length() == file.size
                    file.copy(packageId = contentId, state = if (kept) FileState.DOWNLOADED else FileState.MISSING)
                }
                dao.upsertFiles(files)
                // path narrows the run to the file with that name, and null means all files; an
                // unknown name selects nothing.
                val wanted = files.filter { path == null || it.fileName == path }
                val missing = wanted.filter { it.state == FileState.MISSING }
                // Only bytes still missing are checked against free space, so 300 MB wanted with
                // 100 MB stored needs 200 MB free.
                if (File(storage.path).usableSpace < missing.sumOf { it.size }) {
                    throw NotEnoughFreeSpaceException("Not enough space on $storage for $contentId")
                }
                // The tracker's total covers every wanted byte; the bytes already stored are
                // passed to skipBytes before any fetch.
                val tracker = ProgressTracker(wanted.sumOf { it.size }, progressListener(pkg))
                tracker.skipBytes(wanted.sumOf { it.size } - missing.sumOf { it.size })
                val bundlesById = bundles.associateBy { it.id }
                // Files are fetched one at a time in list order. Each row is written DOWNLOADED
                // right after its fetch, so a cancel or failure keeps the files already done.
                missing.forEach { file ->
                    currentCoroutineContext().ensureActive()
                    // getValue throws if a file names a bundle that this package does not have.
                    val source = xarCache.getOrCreateXarSource(bundlesById.getValue(file.bundleId))
                    // Uses the archive entry whose local name equals the file's name; first throws
                    // NoSuchElementException if none matches.
                    fetch(source, source.entries.first { it.toLocalFileName(file.bundleId) == file.fileName }, file, tracker)
                    dao.upsertFiles(listOf(file.copy(state = FileState.DOWNLOADED)))
                }
                // Wanted files count as done because the loop fetched every missing one. A run for
                // one path therefore completes the package only when every other file was already
                // stored.
                val complete = files.all { it.state == FileState.DOWNLOADED || it in wanted }
                val done = updateState(contentId) {
                    if (complete) it.copy(downloadState = DownloadState.COMPLETE, progress = 100) else it.copy(downloadState = DownloadState.NONE)
                }
                if (complete) packageListeners.forEach { it.onDownloadCompleted(this, done) }
            } catch (e: CancellationException) {
                // NonCancellable lets the PAUSED write finish inside the cancelled coroutine. The
                // exception is rethrown so cancellation still propagates, and no listener is told
                // of the pause.
                withContext(NonCancellable) { updateState(contentId) { it.copy(downloadState = DownloadState.PAUSED) } }
                throw e
            } catch (e: Exception) {
                // An HttpException becomes an IOException, and unwrapDownloadException then gives
                // back the wrapped cause. The stored failure cause, the listeners and the caller
                // all see this unwrapped error.
                val error = (if (e is HttpException) e.toIOException() else e).unwrapDownloadException()
                updateState(contentId) { it.copy(downloadState = DownloadState.FAILED, failureCause = error.toDownloadFailureCause()) }
                packageListeners.forEach { it.onDownloadFailed(this, pkg, error) }
                throw error
            }
        }

        private fun fetch(source: XarSource, entry: XarEntry, file: PackageFile, tracker: ProgressTracker) {
            // Writes straight to the final path and creates the parent directories first.
            val target = File(file.path).apply { parentFile?.mkdirs() }
            // Null for a checksum type that is not in DIGESTS, and then the file is not verified.
            val digest = DIGESTS[file.checksumType]?.let { MessageDigest.getInstance(it) }
            ProgressInputStream(source.openEntry(entry), tracker).use { input ->
                val stream = digest?.let { DigestInputStream(input, it) } ?: input
                target.outputStream().use { stream.copyTo(it) }
            }
            // Each byte becomes two lowercase hex digits, so bytes 0x0a and 0xff give 0aff; the
            // comparison below ignores case.
            val checksum = digest?.digest()?.joinToString("") { "%02x".format(it) }
            if (checksum != null && !checksum.equals(file.checksum, ignoreCase = true)) {
                target.delete()
                throw IOException("Checksum mismatch for ${file.fileName}")
            }
        }

        /**
         * Each report writes the percentage to the database, emits a progress event and tells the
         * package listeners. pkg is the RUNNING snapshot taken at start and is not refreshed.
         */
        private fun progressListener(pkg: ContentPackage) = object : ProgressTracker.ProgressListener {
            override fun onProgress(percentage: Int, bytesPerSecond: Long, remainingSeconds: Long) {
                dao.updateProgress(contentId, percentage)
                emit(ContentEvent.PackageDownloadProgressChanged(pkg, percentage))
                packageListeners.forEach { it.onDownloadProgress(pkg, percentage, bytesPerSecond, remainingSeconds) }
            }
        }
    }

    private companion object {
        /**
         * Maps checksum types to MessageDigest algorithm names; fetch leaves files of any other
         * type unchecked.
         */
        val DIGESTS = mapOf(ChecksumType.MD5 to "MD5", ChecksumType.SHA1 to "SHA-1")
    }
}
