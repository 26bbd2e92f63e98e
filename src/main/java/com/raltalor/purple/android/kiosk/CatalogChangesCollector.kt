/*
 * Turns each incoming lifecycle event into a catalog-state update: the event's content is ignored,
 * and the manager's current catalogState is read at that moment and forwarded downstream.
 */
package com.raltalor.purple.android.kiosk

import com.raltalor.purple.android.lifecycle.LifecycleEvent
import kotlinx.coroutines.flow.FlowCollector

class CatalogChangesCollector(
    private val collector: FlowCollector<DefaultKioskManager.CatalogState.LifecycleChanged>,
    private val manager: DefaultKioskManager,
) : FlowCollector<LifecycleEvent> {
    override suspend fun emit(value: LifecycleEvent) {
        collector.emit(DefaultKioskManager.CatalogState.LifecycleChanged(manager.catalogState))
    }
}
