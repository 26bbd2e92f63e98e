/*
 * Links storages, the database and the files on disk. listenForStorageChanges logs each change
 * from the storage monitor. For an added storage, it upserts the storage and runs
 * migratePackageJson. That migration reads packages.json and turns each entry into a
 * ContentPackage with PackageBundle rows and PackageFile rows for the files in its version
 * directory. It writes them through the dao, then deletes other completed versions and finally the
 * JSON file. loadPkarFiles instead lists the files that the pkar archives name, through the
 * XarCache; those rows start MISSING, while migrated files are recorded DOWNLOADED.
 */
package com.raltalor.purple.android.content.manager

import app.content.StorageMonitor
import app.logging.LoggerHolder
import com.raltalor.purple.android.content.FileState
import com.raltalor.purple.android.content.manager.database.ChecksumType
import com.raltalor.purple.android.content.manager.database.ContentDao
import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.content.DownloadState
import com.raltalor.purple.android.content.manager.database.PackageBundle
import com.raltalor.purple.android.content.manager.database.Storage
import content.PackageFile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the packages of the storages in the database: the files of a package version lie in
 * `<storage>/<id>/<version>/`.
 */
internal class PackageStore(
    private val dao: ContentDao,
    private val storageMonitor: StorageMonitor,
    private val xarCache: XarCache,
) {

    companion object : LoggerHolder()

    /**
     * Example: storage path /s, id news and version 3 give the directory /s/news/3; each call
     * makes a new resolver.
     */
    fun resolverFor(storage: Storage, id: String, version: Int) = PackageFileResolver(File(storage.path, "$id/$version"))

    /**
     * A file belongs to a bundle when its name ends with the bundle id, e.g. pages-7.xml.
     */
    fun matchesBundle(fileName: String, bundleId: String) = File(fileName).nameWithoutExtension.endsWith("-$bundleId")

    /**
     * Lists the files of the package's pkar bundles, as their archives on the server hold them.
     */
    fun loadPkarFiles(bundles: List<PackageBundle>, resolver: PackageFileResolver): List<PackageFile> {
        /**
         * Only the bundles that pkars() returns are read; the file entries of every archive become
         * rows, flattened in bundle order into one list.
         */
        return bundles.pkars().flatMap { bundle ->
            xarCache.getOrCreateXarSource(bundle).entries.asSequence()
                .filter(FileEntryFilter)
                .map(EntryToPackageFileMapper(bundle, resolver))
        }.toList()
    }

    /**
     * Each storage change, with the storages that come added to the database and their old
     * installs migrated.
     */
    fun listenForStorageChanges(): Flow<StorageMonitor.StorageChange> {
        // onEach runs these side effects inside the flow, so nothing is stored or migrated until
        // someone collects it. A failure here reaches that collector.
        return storageMonitor.listenForStorageChanges().onEach { change ->
            logger.logInfo(StorageChangeMessage(change))
            // Only Added changes touch the database; other kinds of change are just logged.
            if (change is StorageMonitor.StorageChange.Added) {
                dao.upsertStorages(listOf(change.storage))
                // Runs after the storage row is written; it returns early when the storage has no
                // packages.json.
                migratePackageJson(change.storage)
            }
        }
    }

    /**
     * Moves an old install into the database: `packages.json` at the storage root is an array of
     * `{"id", "version", "bundles": [{"id", "path", "groupKey"?}], "versions": {version: state}}`
     * whose files lie in `<id>/<version>/`. Other downloaded versions are deleted.
     */
    suspend fun migratePackageJson(storage: Storage) = withContext(Dispatchers.IO) {
        val packagesJson = File(storage.path, "packages.json")
        // After a finished migration the file is gone, so later calls for the same storage do
        // nothing here.
        if (!packagesJson.isFile) return@withContext
        logger.logInfo(PackagesJsonMigrationMessage(storage))
        // The whole file is read at once. Malformed JSON throws here, before any package is
        // migrated, and packages.json then stays.
        val packages = JSONArray(packagesJson.readText())
        for (index in 0 until packages.length()) {
            // Packages migrate one by one. If one throws, the earlier ones are already upserted
            // and packages.json stays, so a later run upserts them again.
            migratePackage(storage, packages.getJSONObject(index))
        }
        packagesJson.delete()
    }

    private suspend fun migratePackage(storage: Storage, json: JSONObject) {
        logger.logInfo(MigratePackageToDatabaseMessage(json))
        val id = json.getString("id")
        val version = json.getInt("version")
        val versions = json.getJSONObject("versions")
        // Example: version 4 with versions {"4": "DOWNLOAD_COMPLETE"} gives COMPLETE at progress
        // 100. Any other state, or no entry for "4", gives NONE at 0.
        val complete = versions.optString(version.toString()) == "DOWNLOAD_COMPLETE"
        val pkg = ContentPackage(id, version, storage.id, if (complete) DownloadState.COMPLETE else DownloadState.NONE, if (complete) 100 else 0)
        logger.logInfo(AddingPackageMessage(pkg))
        val bundlesJson = json.getJSONArray("bundles")
        val bundles = (0 until bundlesJson.length()).map {
            val bundle = bundlesJson.getJSONObject(it)
            // A missing or empty groupKey is stored as null.
            PackageBundle(id, bundle.getString("id"), bundle.getString("path"), bundle.optString("groupKey").ifEmpty { null })
        }
        val resolver = resolverFor(storage, id, version)
        // This is <storage>/<id>/<version>, where the old install's files already lie.
        val dir = resolver.directory
        val files = mutableListOf<PackageFile>()
        // First pass: every pkar bundle walks the whole version directory and records the regular
        // files that BundleFileNameFilter gives it.
        bundles.pkars().forEach { bundle ->
            logger.logInfo(AddingBundleMessage(bundle))
            dir.walk().filter(RegularFileFilter)
                .filter(BundleFileNameFilter(this, bundle))
                .forEach { file ->
                    val target = File(resolver.resolvePath(file.relativeTo(dir).path))
                    logger.logInfo(AddFileToBundleMessage(file, bundle, target))
                    files += packageFile(bundle, target, resolver)
                }
        }
        logger.logInfo(AddingRemainingFilesMessage)
        // first() throws NoSuchElementException when no bundle is a pkar. That ends this package's
        // migration before any row is written.
        val firstPkar = bundles.pkars().first()
        // Second pass: regular files not caught by the asset or chunk filters go to the first
        // pkar. toList collects the walk before any rename starts.
        dir.walk().filter(RegularFileFilter)
            .filterNot(BundleAssetFilter(dir, bundles))
            .filterNot(ChunkFileFilter)
            .toList()
            .forEach { file ->
                val name = file.relativeTo(dir).path
                // Files that isMainFile accepts get the pkar id before their extension, e.g.
                // index.xml with pkar id 7 becomes index-7.xml at the top of dir. Other files keep
                // their relative name, so their target is themselves.
                val local = if (isMainFile(name)) "${file.nameWithoutExtension}-${firstPkar.id}.${file.extension}" else name
                val target = File(resolver.resolvePath(local))
                logger.logInfo(AddFileToBundleMessage(file, firstPkar, target))
                file.renameTo(target)
                files += packageFile(firstPkar, target, resolver)
            }
        // All rows are written only after both passes, so a failure while scanning leaves no row
        // of this package. Upserts let a rerun replace the package and bundle rows.
        dao.upsertPackage(pkg)
        dao.upsertBundles(bundles)
        dao.upsertFiles(files)
        logger.logInfo(ContentPackageAddedMessage(pkg))
        // The current version's key is taken out, and only the other versions marked
        // DOWNLOAD_COMPLETE have their directories deleted. Versions in other states stay on disk.
        logger.logInfo(DeletingOtherVersionsMessage(id))
        (versions.keys().asSequence() - version.toString())
            .filter(DownloadCompleteVersionFilter(versions))
            .forEach { other ->
                val file = File(storage.path, "$id/$other")
                logger.logInfo(DeleteVersionMessage(other, versions.getString(other), file))
                // A failed delete is logged as a warning, and the loop goes on with the next
                // version.
                if (!file.deleteRecursively()) logger.logWarn(VersionDeleteFailedMessage(file))
            }
    }

    /**
     * Builds a row for a file already on disk: its size is read now, its state is DOWNLOADED, and
     * it has no checksum.
     */
    private fun packageFile(bundle: PackageBundle, file: File, resolver: PackageFileResolver): PackageFile {
        // Example: /s/news/3/img/a.png under the directory /s/news/3 gives img/a.png.
        val name = file.relativeTo(resolver.directory).path
        return PackageFile(bundle.id, name, file.length(), FileState.DOWNLOADED, file.path, resolver.resolveUri(name), null, ChecksumType.NONE, bundle.packageId)
    }
}
