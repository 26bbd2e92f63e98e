/*
 * Has the shape of a Flow catch handler. It only logs the error through AndroidStorageManager's
 * logger and emits nothing to the collector.
 */
package com.raltalor.purple.android.content.manager

import kotlinx.coroutines.flow.FlowCollector
import app.content.StorageMonitor

internal class StorageChangesErrorHandler :
    suspend (FlowCollector<StorageMonitor.StorageChange>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<StorageMonitor.StorageChange>, error: Throwable) {
        AndroidStorageManager.logger.logError(ErrorLog(error))
    }
}
