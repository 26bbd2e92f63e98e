package com.raltalor.purple.android.ui.settings

import com.raltalor.purple.android.content.manager.database.Storage

/**
 * One row of the storage picker; StoragesAdapter formats the space and usage fields with
 * formatBytes.
 */
data class StorageUsageInfo(
    val storage: Storage,
    val totalSpace: Long,
    val freeSpace: Long,
    val issueCount: Int,
    val issueUsage: Long,
    val available: Boolean,
)
