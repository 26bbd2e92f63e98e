package com.raltalor.purple.android.kiosk

import com.raltalor.purple.android.lifecycle.LifecycleEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns every lifecycle event into a catalog state update of the given manager.
 */
class LifecycleChangedFlow(
    private val flow: Flow<LifecycleEvent>,
    private val manager: DefaultKioskManager,
) : Flow<DefaultKioskManager.CatalogState.LifecycleChanged> {
    /**
     * The flow stays cold: nothing is read from the lifecycle events until a collector subscribes,
     * and each collection starts its own upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<DefaultKioskManager.CatalogState.LifecycleChanged>) {
        flow.collect(CatalogChangesCollector(collector, manager))
    }
}
