/*
 * Serves as the catch handler of the consent changes flow: it logs the error's message and emits
 * nothing, so the flow then completes.
 */
package com.raltalor.purple.android.tracking

import com.raltalor.purple.android.consent.ConsentState
import kotlinx.coroutines.flow.FlowCollector

internal class ConsentChangesErrorHandler :
    suspend (FlowCollector<ConsentState>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<ConsentState>, throwable: Throwable) {
        PurpleTrackingManager.logger.logError { "Error in consent changes flow: ${throwable.message}" }
    }
}
