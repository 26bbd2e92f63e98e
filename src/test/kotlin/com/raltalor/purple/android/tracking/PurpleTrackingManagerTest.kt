/*
 * Tests PurpleTrackingManager with an AnalyticsTrackingService that records the events,
 * attributes, consent and foreground state it receives. Each manager gets its services keyed by
 * configKey, an AppConfigProvider, a consent factory and a main-thread scope. init is launched on
 * that scope and the main looper is idled to run it. A dynamic tracking config written to filesDir
 * before init decides the config each event gets and which global attributes reach a service.
 */
package com.raltalor.purple.android.tracking

import actionevent.ActionEvent
import analytics.AnalyticsTrackingService
import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import com.raltalor.purple.android.cmp.ConsentManagementPlatformFactory
import com.raltalor.purple.android.config.AppConfigProvider
import com.raltalor.purple.android.consent.ConsentEvent
import com.raltalor.purple.android.consent.ConsentStatus
import device.LocaleProvider
import java.io.File
import javax.inject.Provider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import metadata.MetadataManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import viewevent.ViewEvent

@RunWith(RobolectricTestRunner::class)
class PurpleTrackingManagerTest {
    private val application = RuntimeEnvironment.getApplication()
    private val scope = CoroutineScope(Dispatchers.Main)
    private val consentFactory = ConsentManagementPlatformFactory(application)
    private val analytics = AnalyticsTrackingService()

    /**
     * Minimal events that carry only a key, used to look up the event config.
     */
    private class View(key: String) : BaseTrackingEvent(key), ViewEvent
    private class Action(key: String) : BaseTrackingEvent(key), ActionEvent

    /**
     * Forwards everything to its own AnalyticsTrackingService except trackAction, which throws.
     * Its configKey "broken" matches the first entry of servedConfig.
     */
    private class FailingService : TrackingService by AnalyticsTrackingService() {
        override val configKey = "broken"
        override fun trackAction(trackingEvent: ActionEvent, trackingConfig: EventConfig?) = throw IllegalStateException("down")
    }

    /**
     * This is what the "issue" entry of servedConfig is expected to parse into.
     */
    private val issueConfig = EventConfig(true, parameters = mutableMapOf("id" to "ISSUE_ID"))
    // "broken" shares the first bucket of the parsed HashMap with "analytics" and comes before it.
    private val servedConfig = """{"broken":{},"analytics":{"events":{"issue":{"enabled":true,"parameters":{"id":"ISSUE_ID"}}},
        "attributes":{"user":{},"subscriber":{}}}}"""

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The file is written at the path the manager reads, and its parent directories are created
     * first.
     */
    private fun writeDynamicConfig(json: String) =
        File(application.filesDir, PurpleTrackingManager.DYNAMIC_TRACKING_CONFIG).apply { parentFile!!.mkdirs() }.writeText(json)

    /**
     * Services are passed as Providers in a map keyed by configKey. If two services shared a key,
     * only the last one would remain.
     */
    private fun manager(vararg services: TrackingService) = PurpleTrackingManager(
        application,
        AppConfigProvider(application, LocaleProvider(application), MetadataManager()),
        consentFactory,
        services.associate { service -> service.configKey to Provider { service } },
        scope
    )

    /**
     * init suspends, so it is launched on the main scope, and idling the looper runs it to the
     * end.
     */
    private fun initialized(manager: PurpleTrackingManager) = manager.apply {
        scope.launch { init() }
        idle()
    }

    @Test
    fun viewEventQueuedBeforeInitIsDeliveredWithTheServiceConfigForItsKey() {
        writeDynamicConfig(servedConfig)
        val manager = manager(analytics)
        val view = View("issue")
        manager.trackViewEvent(view)
        manager.setGlobalAttribute("user", "reader")
        // Before init, both the view event and the attribute are held back and nothing reaches the
        // service.
        assertTrue(analytics.events.isEmpty())
        initialized(manager)
        // After init, the queued event is delivered together with the config for its key "issue".
        assertEquals(listOf(view to issueConfig), analytics.events)
        assertEquals(mapOf("user" to "reader"), analytics.attributes)
    }

    @Test
    fun attributeSetAndRemovedWhereTheServiceConfigHasIt() {
        writeDynamicConfig(servedConfig)
        val manager = initialized(manager(analytics))
        manager.setGlobalBooleanAttribute("subscriber", true)
        manager.setGlobalAttribute("unconfigured", "x")
        // "unconfigured" has no entry in the attributes of servedConfig, so it is dropped and only
        // subscriber reaches the service.
        assertEquals(mapOf("subscriber" to true), analytics.attributes)
        manager.removeGlobalAttribute("subscriber")
        assertTrue(analytics.attributes.isEmpty())
    }

    @Test
    fun failingServiceDoesNotStopTheOthers() {
        writeDynamicConfig(servedConfig)
        val failing = FailingService()
        val manager = initialized(manager(failing, analytics))
        // The services come back in the order given, so the failing one is called first.
        assertEquals(listOf(failing, analytics), manager.trackingServices)
        val action = Action("share")
        manager.trackActionEvent(action)
        // The analytics service still gets the action after the failing service throws. "share"
        // has no event config, so it arrives with null.
        assertEquals(listOf(action to null), analytics.events)
    }

    @Test
    fun consentChangeReachesTheService() {
        initialized(manager(analytics))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = mutableListOf<ConsentEvent>()
        // The consent screen is collected on the main scope; its first event carries the view to
        // interact with.
        scope.launch { consentFactory.createConsentManagementPlatform()!!.showConsentScreen(activity, 0).toList(events) }
        idle()
        ((events.first() as ConsentEvent.UIReady).view as ViewGroup).getChildAt(1).performClick()
        idle()
        assertEquals(ConsentStatus.GRANTED, analytics.consentStatus)
    }

    @Test
    fun invalidDynamicConfigFallsBackToTheDefaultAndAResourcesUpdateReloadsIt() {
        // The unparsable config is not used, so the first issue view arrives without a config.
        writeDynamicConfig("{broken")
        val manager = initialized(manager(analytics))
        manager.trackViewEvent(View("issue"))
        writeDynamicConfig(servedConfig)
        // After the resources update, the manager reads the file again and the second issue view
        // gets issueConfig.
        manager.onAppResourcesUpdateSuccess()
        idle()
        manager.trackViewEvent(View("issue"))
        assertEquals(listOf(null, issueConfig), analytics.events.map { it.second })
    }

    @Test
    fun foregroundAndBackgroundFollowTheStartedActivities() {
        val manager = initialized(manager(analytics))
        // The helper counts started activities and reports foreground and background changes to
        // the manager.
        application.registerActivityLifecycleCallbacks(ApplicationLifeCycleHelper().apply { addListener(manager) })
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(analytics.inForeground)
        first.pause().stop()
        // One activity is still started, so the app stays in the foreground until the second one
        // stops as well.
        assertTrue(analytics.inForeground)
        second.pause().stop()
        assertFalse(analytics.inForeground)
    }
}
