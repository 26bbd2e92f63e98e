/*
 * Robolectric tests for the state, tracking and metadata JavaScript interfaces. Each call goes
 * through PageWebView.settle, which keeps the scripts the interface evaluates instead of running
 * them, and idles the main looper until a new one arrives. The test then compares that
 * resolvePromise or rejectPromise text, which carries the call's id, with the expected script.
 * MainDispatchers puts both dispatchers on Dispatchers.Main, so every piece of work runs on the
 * looper that settle idles.
 */
package com.raltalor.purple.android.ui.web

import analytics.AnalyticsTrackingService
import android.content.Context
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import bridge.BridgeOptions
import com.raltalor.purple.android.cmp.ConsentManagementPlatformFactory
import com.raltalor.purple.android.config.AppConfigProvider
import com.raltalor.purple.android.tracking.PurpleTrackingManager
import com.raltalor.purple.android.ui.web.metadata.MetadataJavascriptInterface
import com.raltalor.purple.android.ui.web.state.StateJavaScriptInterface
import com.raltalor.purple.android.ui.web.tracking.TrackingJavaScriptInterface
import device.LocaleProvider
import java.util.concurrent.CopyOnWriteArrayList
import dispatchers.DispatcherProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import metadata.MetadataManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs everything on the main looper, so that a test settles each call by idling it. */
object MainDispatchers : DispatcherProvider {
    override val main = Dispatchers.Main
    /**
     * io is also Main, so no work leaves the main looper and idling it is enough to finish a call.
     */
    override val io = Dispatchers.Main
}

/** A page's WebView: keeps each script that the app runs in it. */
class PageWebView(context: Context = RuntimeEnvironment.getApplication()) : WebView(context) {
    /**
     * A thread-safe list, since interfaces on other dispatchers can add scripts while the test
     * thread reads its size.
     */
    val scripts = CopyOnWriteArrayList<String>()

    /**
     * super is not called: no script runs and resultCallback is never invoked.
     */
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        scripts += script
    }

    /** Makes the call as a page would and returns the script that settled its promise. */
    fun settle(call: () -> Unit): String {
        // The count before the call; any script beyond it marks the call as settled.
        val settled = scripts.size
        call()
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for at most 10 seconds, idling the main looper each round and sleeping 5 ms so
        // work on other threads can progress; on timeout it falls through without failing.
        while (scripts.size == settled && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Returns the newest script, which can belong to an earlier call if none arrived in time;
        // last throws when no script was ever kept.
        return scripts.last()
    }
}

@RunWith(RobolectricTestRunner::class)
class JavaScriptBridgeTest {
    private val application = RuntimeEnvironment.getApplication()
    private val webView = PageWebView()
    /**
     * Coroutines on this scope run only when a test idles the main looper.
     */
    private val appScope = CoroutineScope(Dispatchers.Main)

    @Test
    fun stateIsSetGotAndRemovedAcrossRestarts() {
        val state = StateJavaScriptInterface(webView, MainDispatchers, appScope)
        assertEquals("resolvePromise(\"1\", null)", webView.settle { state.setState("1", """{"key":"k","value":"v"}""") })
        // A second instance reads the value the first one set, so the state outlives the interface
        // object.
        val restarted = StateJavaScriptInterface(webView, MainDispatchers, appScope)
        assertEquals("resolvePromise(\"2\", {\"key\":\"k\",\"value\":\"v\"})", webView.settle { restarted.getState("2", """{"key":"k"}""") })
        // Setting the key with no value removes the value: the next read returns the key alone.
        webView.settle { state.setState("3", """{"key":"k"}""") }
        assertEquals("resolvePromise(\"4\", {\"key\":\"k\"})", webView.settle { state.getState("4", """{"key":"k"}""") })
    }

    @Test
    fun badParamsRejectWithTheirMessage() {
        val state = StateJavaScriptInterface(webView, MainDispatchers, appScope)
        // Params that aren't JSON reject with a message quoting them; the quotes appear
        // Unicode-escaped in the script.
        assertEquals("rejectPromise(\"1\", \"No valid params provided (\\u0027{bad\\u0027)\")", webView.settle { state.getState("1", "{bad") })
        // A key of only whitespace is rejected like a missing one.
        assertEquals("rejectPromise(\"2\", \"No valid key provided\")", webView.settle { state.setState("2", """{"key":" "}""") })
        val tracking = TrackingJavaScriptInterface(webView, MainDispatchers, trackingManager(AnalyticsTrackingService()))
        assertEquals("rejectPromise(\"3\", \"No valid params provided\")", webView.settle { tracking.trackAction("3", null) })
        assertEquals(
            "rejectPromise(\"4\", \"Non-null values provided for both stringValue and booleanValue. Only one can be non-null.\")",
            webView.settle { tracking.setUserAttribute("4", """{"key":"k","stringValue":"s","booleanValue":true}""") }
        )
    }

    @Test
    fun trackedViewReachesTheServicesWithUpperCaseAttributes() {
        val analytics = AnalyticsTrackingService()
        val tracking = TrackingJavaScriptInterface(webView, MainDispatchers, trackingManager(analytics))
        // Map keys reach the service upper-cased, and the null value becomes an empty string, as
        // the expected ViewEvent shows.
        val script = webView.settle { tracking.trackView("1", """{"key":"kiosk","map":{"page":"3","empty":null}}""") }
        assertEquals("resolvePromise(\"1\", null)", script)
        // Exactly one event must have been recorded; first takes the event out of the recorded
        // pair.
        val event = analytics.events.single().first
        assertEquals(TrackingJavaScriptInterface.ViewEvent("kiosk").apply { addParameter("PAGE", "3"); addParameter("EMPTY", "") }, event)
    }

    @Test
    fun pageReadsTheListenersMetadataWithItsOwn() {
        val metadataManager = MetadataManager()
        // Built only for its effect on metadataManager; the "platform" entry asserted below is not
        // put by the test itself.
        AppConfigProvider(application, LocaleProvider(application), metadataManager)
        val metadata = MetadataJavascriptInterface(webView, BridgeOptions(MainDispatchers), metadataManager)
        metadata.putMetadata("page_id", "p1")
        metadata.putMetadata("app_id", "page")
        val script = webView.settle { metadata.getMetadata("1", null) }
        // Strips the resolvePromise wrapper so the remaining JSON parses as a map.
        val resolved = JavaScriptApiUtil.parseAs<Map<String, String>>(script.removePrefix("resolvePromise(\"1\", ").removeSuffix(")"))!!
        assertEquals("p1", resolved["page_id"])
        assertEquals("page", resolved["app_id"])
        assertEquals("android", resolved["platform"])
    }

    private fun trackingManager(analytics: AnalyticsTrackingService) = PurpleTrackingManager(
        application,
        AppConfigProvider(application, LocaleProvider(application), MetadataManager()),
        ConsentManagementPlatformFactory(application),
        mapOf("analytics" to javax.inject.Provider { analytics }),
        appScope
    ).apply {
        // init is launched on appScope and the looper is idled, so init gets to run before the
        // manager is returned.
        appScope.launch { init() }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
