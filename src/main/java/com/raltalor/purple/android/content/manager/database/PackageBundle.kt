package com.raltalor.purple.android.content.manager.database

import androidx.room.Entity
import androidx.room.ForeignKey

/**
 * A part of a package: a pkar archive of many files, or one asset file, at [path] relative to the
 * package (on the server and on the storage).
 */
@Entity(
    tableName = "bundles",
    primaryKeys = ["packageId", "id"],
    foreignKeys = [ForeignKey(ContentPackage::class, ["id"], ["packageId"], onDelete = ForeignKey.CASCADE)],
)
data class PackageBundle(
    val packageId: String,
    val id: String,
    val path: String,
    val groupKey: String? = null,
) {
    fun relativePath() = path
}
