package app.storage

import com.raltalor.purple.android.content.manager.database.PackageBundle
import com.raltalor.purple.android.content.manager.database.Storage

/**
 * How many packages a storage holds and the bytes their files take.
 */
data class StorageUsage(val storage: Storage, val packageCount: Int, val usedSpace: Long)

/**
 * A bundle of a package version with the size of its files and whether all are stored.
 */
data class BundleInfo(val contentId: String, val version: Int, val bundle: PackageBundle, val size: Long, val complete: Boolean)
