/*
 * Adapts a flow of SPConsents into a flow of ConsentState by wrapping the downstream collector.
 * Each upstream emission causes one downstream emission, and the source's completion or errors
 * pass straight through.
 */
package com.raltalor.purple.android.cmp.sourcepoint

import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import com.raltalor.purple.android.consent.ConsentState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConsentChangesFlow(private val source: Flow<SPConsents>) : Flow<ConsentState> {

    override suspend fun collect(collector: FlowCollector<ConsentState>) {
        source.collect(Collector(collector))
    }

    private class Collector<T>(private val collector: FlowCollector<ConsentState>) :
        FlowCollector<T> {

        // Every consent change is reported as the same consent state.
        override suspend fun emit(value: T) {
            val consentState = ConsentState
            collector.emit(consentState)
        }
    }
}
