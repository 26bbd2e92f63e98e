package com.raltalor.purple.android.kiosk

import kotlinx.coroutines.flow.FlowCollector

/**
 * Logs errors raised while listening for catalog change events.
 */
internal class CatalogChangesErrorHandler :
    suspend (FlowCollector<DefaultKioskManager.CatalogState>, Throwable) -> Unit {
    /**
     * Errors are only logged and not rethrown or emitted, so the flow ends after an upstream
     * failure.
     */
    override suspend fun invoke(
        collector: FlowCollector<DefaultKioskManager.CatalogState>,
        cause: Throwable,
    ) {
        DefaultKioskManager.logger.logErrorWithThrowable(cause) { "Error during catalog change events: ${cause.message}" }
    }
}
