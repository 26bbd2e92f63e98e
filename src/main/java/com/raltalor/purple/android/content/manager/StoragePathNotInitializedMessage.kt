/*
 * Log message, made on invoke, naming a storage whose path could not be set up.
 */
package com.raltalor.purple.android.content.manager

import com.raltalor.purple.android.content.manager.database.Storage

internal class StoragePathNotInitializedMessage(private val storage: Storage) : () -> String {
    override fun invoke() = "Could not initialize storage path: $storage"
}
