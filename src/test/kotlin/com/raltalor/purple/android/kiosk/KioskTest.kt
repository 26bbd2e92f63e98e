/*
 * Tests the kiosk layer under Robolectric. The first test loads license notices from a raw
 * resource into a PurpleKioskContext. The other two tests drive a DefaultKioskManager, which is
 * fed an entitlement manager and a flow of lifecycle events. Both scopes and the collector use
 * Dispatchers.Unconfined, so each change is handled and collected inside the call that causes it,
 * before the next line runs. The collector is launched before startListeningForCatalogChanges and
 * before any state changes, so the list sees the whole sequence.
 */
package com.raltalor.purple.android.kiosk

import android.app.Activity
import com.raltalor.purple.android.R
import com.raltalor.purple.android.entitlement.DefaultEntitlementManager
import com.raltalor.purple.android.entitlement.EntitlementManager.LoginState
import com.raltalor.purple.android.kiosk.DefaultKioskManager.CatalogState
import com.raltalor.purple.android.lifecycle.LifecycleEvent
import com.raltalor.purple.android.tracking.ApplicationLifeCycleHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import persistence.PersistentDataService

@RunWith(RobolectricTestRunner::class)
class KioskTest {

    private val application = RuntimeEnvironment.getApplication()

    @Test
    fun loadsTheNoticesOfItsRawFileAndNoneOfABrokenOne() = runBlocking {
        val kiosk = PurpleKioskContext(application)

        kiosk.loadContent()

        // The names must come back in the order they appear in the raw notices file, and each
        // attribution is keyed by the notice name.
        assertEquals(listOf("OkHttp", "Moshi", "Gson", "kotlinx.coroutines", "LicensesDialog"), kiosk.notices.map { it.name })
        assertEquals("Copyright 2015 Square, Inc.", kiosk.attributions["Moshi"])
        // A second context is given the tracking config resource, which is not a notices file, and
        // must report an empty list rather than fail.
        assertEquals(emptyList<Any>(), PurpleKioskContext(application, R.raw.tracking_config).notices)
    }

    @Test
    fun announcesCatalogChangesOnLoginAndLifecycleEvents() {
        val entitlement = DefaultEntitlementManager(PersistentDataService(application))
        val lifecycle = LifecycleEvent.Source()
        val helper = ApplicationLifeCycleHelper().apply { addListener(lifecycle) }
        // The unconfined scope runs the manager's coroutines in the calling thread up to their
        // first suspension, so emissions reach the manager without idling anything.
        val kiosk = DefaultKioskManager(entitlement, lifecycle.events, CoroutineScope(Dispatchers.Unconfined))
        val changes = mutableListOf<CatalogState>()
        val collecting = CoroutineScope(Dispatchers.Unconfined).launch { kiosk.catalogChanges.toList(changes) }
        kiosk.startListeningForCatalogChanges()

        // The expected change starts from LOGGED_OUT, so that is the entitlement manager's initial
        // state; setting LOGGED_IN yields one LoginStateChanged with the old and new state.
        entitlement.loginState.value = LoginState.LOGGED_IN
        // Starting an activity makes the helper emit on the Source. The manager turns that into a
        // LifecycleChanged that carries the login state current at that moment.
        helper.onActivityStarted(Robolectric.buildActivity(Activity::class.java).get())

        // toList never returns on its own while the flow stays open, so the collector is
        // cancelled; changes keeps everything collected so far.
        collecting.cancel()
        assertEquals(listOf(CatalogState.LoginStateChanged(LoginState.LOGGED_OUT, LoginState.LOGGED_IN), CatalogState.LifecycleChanged(LoginState.LOGGED_IN)), changes)
    }

    @Test
    fun anErrorEndsTheCatalogChanges() {
        val entitlement = DefaultEntitlementManager(PersistentDataService(application))
        // This lifecycle flow throws as soon as it is collected.
        val kiosk = DefaultKioskManager(entitlement, flow { throw IllegalStateException("lost") }, CoroutineScope(Dispatchers.Unconfined))

        val listening = kiosk.startListeningForCatalogChanges()

        // Completed and not cancelled means the listening job ended normally. The error stopped
        // the listening without escaping as a failure, and the unconfined scope had already run it
        // to the end by the time the call returned.
        assertTrue(listening.isCompleted && !listening.isCancelled)
    }
}
