/*
 * A cold flow that maps each list of storages from upstream to usage rows. Each collect collects
 * upstream again and hands it a StorageUsageInfoMapCollector, built around the downstream
 * collector with the repository and the lookup.
 */
package com.raltalor.purple.android.ui.settings

import com.raltalor.purple.android.content.manager.database.Storage
import app.content.ContentRepository
import app.content.IssueLookup
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StorageUsageFlow(
    private val upstream: Flow<List<Storage>>,
    private val repository: ContentRepository,
    private val lookup: IssueLookup
) : Flow<List<StorageUsageInfo>> {

    override suspend fun collect(collector: FlowCollector<List<StorageUsageInfo>>) {
        upstream.collect(StorageUsageInfoMapCollector(collector, repository, lookup))
    }
}
