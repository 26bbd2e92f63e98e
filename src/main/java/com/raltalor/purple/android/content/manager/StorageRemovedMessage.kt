/*
 * Log message, made on invoke, naming a storage that was removed.
 */
package com.raltalor.purple.android.content.manager

import com.raltalor.purple.android.content.manager.database.Storage

internal class StorageRemovedMessage(private val storage: Storage) : () -> String {
    override fun invoke() = "Removed $storage"
}
