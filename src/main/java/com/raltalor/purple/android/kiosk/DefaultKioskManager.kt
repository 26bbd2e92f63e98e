package com.raltalor.purple.android.kiosk

import app.logging.LoggerHolder
import com.raltalor.purple.android.entitlement.EntitlementManager
import com.raltalor.purple.android.lifecycle.LifecycleEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.scan

/**
 * Tells when the catalog must be loaded anew: at each login or logout, and when the app enters the
 * foreground or the background.
 */
class DefaultKioskManager(
    private val entitlementManager: EntitlementManager,
    private val lifecycleEvents: Flow<LifecycleEvent>,
    private val scope: CoroutineScope,
) {

    /** The login state that the catalog is loaded for. */
    val catalogState: EntitlementManager.LoginState
        get() = entitlementManager.loginState.value

    private val mutableCatalogChanges = MutableSharedFlow<CatalogState>(extraBufferCapacity = 8)

    val catalogChanges: SharedFlow<CatalogState> = mutableCatalogChanges.asSharedFlow()

    sealed class CatalogState {
        data class LoginStateChanged(
            val previous: EntitlementManager.LoginState,
            val current: EntitlementManager.LoginState,
        ) : CatalogState()

        data class LifecycleChanged(val catalogState: EntitlementManager.LoginState) : CatalogState()
    }

    /**
     * Collects the catalog changes until [scope] ends; an error is logged and ends them.
     */
    fun startListeningForCatalogChanges(): Job {
        val initial = catalogState
        val entitlementEvents = entitlementManager.loginState
            .scan(initial to initial, LoginStateTransitionAccumulator())
            .filter { (previous, current) -> previous != current }
            .map { (previous, current) -> CatalogState.LoginStateChanged(previous, current) }
        val lifecycleChanges = LifecycleChangedFlow(lifecycleEvents, this)
        return merge(entitlementEvents, lifecycleChanges)
            .catch(CatalogChangesErrorHandler())
            .onEach { mutableCatalogChanges.emit(it) }
            .launchIn(scope)
    }

    companion object : LoggerHolder()
}
