package com.raltalor.purple.android.content.manager

import kotlinx.coroutines.flow.FlowCollector
import storage.StorageEvents

internal class AndroidStorageManagerListenForStorageChangesClosure3 :
    suspend (FlowCollector<StorageEvents.StorageChange>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<StorageEvents.StorageChange>, error: Throwable) {
        // Logs and swallows the error without emitting, so the collector sees the flow simply
        // complete instead of failing.
        AndroidStorageManager.logger.error(ErrorLog(error))
    }
}
