/*
 * Defines the central access point for content packages, their storages and bundles: querying,
 * inserting, moving, deleting and revalidating packages, reporting indexing state, and exposing
 * download and storage events as flows. Several members are default methods that only unpack an
 * argument and delegate to an abstract member, so an implementation supplies the id-based variants
 * while callers may pass whole Storage or ContentPackage objects. Listeners for downloads and
 * manager events are registered separately from the flow-based observers.
 */
package app.content

import app.storage.BundleInfo
import app.storage.StorageUsage
import com.raltalor.purple.android.content.ContentManagerListener
import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.content.manager.database.PackageBundle
import com.raltalor.purple.android.content.manager.database.Storage
import kotlinx.coroutines.flow.Flow

interface ContentRepository {

    fun setSettings(settings: ContentSettings)

    fun getSettings(): ContentSettings?

    suspend fun hasContent(contentId: String): Boolean

    suspend fun listAllPackages(): List<ContentPackage>

    fun observeEvents(): Flow<StorageMonitor.StorageChange>

    suspend fun getPackageStateFor(contentId: String, contentVersion: Int): IndexingState

    suspend fun getDefaultStorage(): Storage?

    suspend fun deleteContent(contentId: String)

    suspend fun isStorageAvailable(storage: Storage): Boolean

    fun addPackageListener(listener: ContentPackageDownloadListener)

    fun getContentProvider(contentId: String): ContentFileStore

    fun addListener(listener: ContentManagerListener)

    /**
     * Delegates to insertPackageInStorage with the storage's id, so both entry points share one
     * implementation.
     */
    suspend fun insertPackage(storage: Storage, contentPackage: ContentPackage, packageBundles: List<PackageBundle>): ContentPackage? {
        return insertPackageInStorage(storage.id, contentPackage, packageBundles)
    }

    /**
     * Delegates to listPackagesInStorage with the storage's id.
     */
    suspend fun listStoragePackages(storage: Storage): List<ContentPackage> {
        return listPackagesInStorage(storage.id)
    }

    /**
     * Delegates to revalidatePackage with the package's id and version; it makes no other call.
     */
    suspend fun removePackageFrom(contentPackage: ContentPackage) {
        revalidatePackage(contentPackage.id, contentPackage.version)
    }

    suspend fun listBundles(contentId: String?, version: Int): List<BundleInfo>

    suspend fun switchStorage(contentPackages: List<ContentPackage>, newStorage: Storage?): Flow<MoveProgress>

    suspend fun getPackageState(contentId: String, contentVersion: Int): IndexingState

    /**
     * Passes null as the group key to removePackageGroup for the given content id.
     */
    suspend fun clearGroup(contentId: String) {
        removePackageGroup(contentId, null)
    }

    /**
     * Reports progress of a storage move; for example MoveProgress(total = 3) starts with
     * inProgress false and current 0, and its toString prints MoveOperation(inProgress=false,
     * current=0, total=3).
     */
    data class MoveProgress(
        val inProgress: Boolean = false,
        val current: Int = 0,
        val total: Int,
    ) {
        override fun toString(): String {
            return "MoveOperation(inProgress=$inProgress, current=$current, total=$total)"
        }
    }

    suspend fun cancelDownload(contentId: String?)

    suspend fun findPackage(partialId: String): ContentPackage?

    suspend fun getDownloader(contentId: String): ContentPackageDownloader

    suspend fun getStorage(id: String): Storage

    suspend fun listStorageUsage(): List<StorageUsage>

    suspend fun insertPackageInStorage(storageId: String, contentPackage: ContentPackage, packageBundles: List<PackageBundle>): ContentPackage

    suspend fun listContentIds(): List<String>

    fun observeChanges(): Flow<ContentEvent>

    suspend fun listPackagesByStorage(storageId: String): List<ContentPackage>

    suspend fun revalidatePackage(contentId: String, contentVersion: Int)

    suspend fun listStorageOptions(): List<Storage>

    suspend fun getPackage(contentId: String): ContentPackage?

    suspend fun listPackages(storage: Storage): List<ContentPackage> {
        return listPackagesByStorage(storage.id)
    }

    suspend fun listPackagesInStorage(storageId: String): List<ContentPackage>

    suspend fun updatePackage(contentPackage: ContentPackage, packageBundles: List<PackageBundle>?)

    suspend fun listStorages(): List<Storage>

    suspend fun removePackageGroup(contentId: String, groupKey: String?)

}
