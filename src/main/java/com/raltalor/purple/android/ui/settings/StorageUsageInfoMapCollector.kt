/*
 * Sits between a flow of storage lists and a downstream collector. For each storage, inside emit,
 * it queries availability, lists packages through listStoragePackages and sums their
 * totalContentSize, one storage after another. Only then is the whole mapped list passed on.
 */
package com.raltalor.purple.android.ui.settings

import com.raltalor.purple.android.content.manager.database.Storage
import app.content.ContentRepository
import app.content.IssueLookup
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted list of storages to one StorageUsageInfo per storage, keeping their order, and
 * forwards the mapped list downstream.
 */
class StorageUsageInfoMapCollector(
    private val collector: FlowCollector<List<StorageUsageInfo>>,
    private val repository: ContentRepository,
    private val lookup: IssueLookup
) : FlowCollector<List<Storage>> {

    override suspend fun emit(value: List<Storage>) {
        val list = value.map { storage ->
            val isStorageAvailable = repository.isStorageAvailable(storage)
            val contentPackages = listStoragePackages(repository, lookup, storage)
            // A storage without packages yields a package count of 0 and 0 bytes.
            val totalBytes = contentPackages.sumOf { totalContentSize(it) }
            StorageUsageInfo(
                storage,
                storage.totalSpace,
                storage.freeSpace,
                contentPackages.size,
                totalBytes,
                isStorageAvailable
            )
        }
        // There is exactly one downstream emit per upstream list, including an empty list.
        collector.emit(list)
    }
}
