package com.raltalor.purple.android.content.manager.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.raltalor.purple.android.content.DownloadState

/**
 * One version of a content id, kept on the storage [storageId], with its download state.
 */
@Entity(tableName = "packages")
data class ContentPackage(
    @PrimaryKey val id: String,
    val version: Int,
    val storageId: String = "",
    val downloadState: DownloadState = DownloadState.NONE,
    val progress: Int = 0,
    val failureCause: DownloadFailureCause? = null,
)

/**
 * NONE marks files stored without a checksum, as migrated files are.
 */
enum class ChecksumType { MD5, SHA1, NONE }

/**
 * Stored in the failureCause column of packages, where null means no failure is recorded.
 */
enum class DownloadFailureCause { PAYMENT_REQUIRED, NOT_FOUND, INSUFFICIENT_SPACE, NETWORK, UNKNOWN }
