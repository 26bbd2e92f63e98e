/*
 * Keeps a storage only when the manager's current storages hold one with the same id.
 */
package com.raltalor.purple.android.content.manager

import com.raltalor.purple.android.content.manager.database.Storage

internal class KnownStorageFilter(private val manager: AndroidStorageManager) : (Storage) -> Boolean {
    override fun invoke(item: Storage) = manager.storages.any { item.id == it.id }
}
