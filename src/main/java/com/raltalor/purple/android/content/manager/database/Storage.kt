package com.raltalor.purple.android.content.manager.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A place where packages are kept: the app's internal files or one external storage, with the
 * space it had when it was last seen.
 */
@Entity(tableName = "storages")
data class Storage(
    @PrimaryKey val id: String,
    val type: StorageType,
    val path: String,
    val freeSpace: Long,
    val totalSpace: Long,
)

enum class StorageType { INTERNAL, EXTERNAL }
