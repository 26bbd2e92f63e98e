/*
 * Runs SourcePointCMP on the main dispatcher under Robolectric. Coroutines advance only when the
 * main looper is idled. Consent screens arrive as a UIReady event whose view holds child buttons,
 * and clicking one makes a choice. The tests check the events that follow, the consent status kept
 * afterwards, and granting consent to one vendor.
 */
package com.raltalor.purple.android.cmp

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import com.raltalor.purple.android.cmp.sourcepoint.SourcePointCMP
import com.raltalor.purple.android.consent.ConsentContext
import com.raltalor.purple.android.consent.ConsentEvent
import com.raltalor.purple.android.consent.ConsentInfo
import com.raltalor.purple.android.consent.ConsentStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SourcePointCMPTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Coroutines launched in this scope run only when the test idles the main looper.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The returned list keeps filling after this returns, because the collector keeps appending to
     * it whenever the looper is idled later.
     */
    private fun <T> collect(flow: Flow<T>): List<T> {
        val items = mutableListOf<T>()
        scope.launch { flow.toList(items) }
        idle()
        return items
    }

    /**
     * events must hold only the UIReady event at this point, or single() fails. button is the
     * index of the child view to click.
     */
    private fun choose(events: List<ConsentEvent>, button: Int) {
        ((events.single() as ConsentEvent.UIReady).view as ViewGroup).getChildAt(button).performClick()
        idle()
    }

    /**
     * Gives back the block's exception, or null. The block must finish within this one idle for
     * the result to be set.
     */
    private fun run(block: suspend () -> Unit): Throwable? {
        var failure: Throwable? = null
        scope.launch { failure = runCatching { block() }.exceptionOrNull() }
        idle()
        return failure
    }

    @Test
    fun consentScreenSendsItsEventsAndKeepsTheChoice() {
        val factory = ConsentManagementPlatformFactory(RuntimeEnvironment.getApplication())
        assertTrue(factory.isConsentManagementEnabled())
        val cmp = factory.createConsentManagementPlatform()!!
        val changes = collect(cmp.consentChanges())
        val events = collect(cmp.showConsentScreen(activity, 0))
        // Clicking child 1 here ends with analytics GRANTED, one consent change and three more
        // events after UIReady.
        choose(events, 1)
        assertEquals(
            listOf(ConsentEvent.UIFinished, ConsentEvent.ConsentReady, ConsentEvent.SpFinished),
            events.drop(1)
        )
        assertEquals(1, changes.size)
        assertEquals(ConsentStatus.GRANTED, cmp.getConsentStatus("analytics"))
        // A new instance with a new ConsentContext shows no UI, only ConsentReady and SpFinished,
        // because the earlier choice is kept.
        val again = collect(SourcePointCMP(ConsentContext(RuntimeEnvironment.getApplication())).showConsentScreen(activity, 0))
        assertEquals(listOf(ConsentEvent.ConsentReady, ConsentEvent.SpFinished), again)
    }

    @Test
    fun grantingConsentToAVendor() {
        val cmp = SourcePointCMP(ConsentContext(RuntimeEnvironment.getApplication()))
        // Clicking child 2 leaves analytics NOT_GRANTED, which the grant below then changes.
        choose(collect(cmp.showPrivacySettings(activity, 0)), 2)
        assertEquals(ConsentStatus.NOT_GRANTED, cmp.getConsentStatus("analytics"))
        // Granting analytics with only "measurement" sets that purpose to true and leaves
        // "personalisation" false.
        assertNull(run { cmp.grantConsent(activity, "analytics", listOf("measurement")) })
        assertEquals(ConsentStatus.GRANTED, cmp.getConsentStatus("analytics"))
        assertEquals(
            ConsentInfo("analytics", true, mapOf("measurement" to true, "personalisation" to false)),
            cmp.getConsentInfo("analytics")
        )
        assertEquals(ConsentStatus.NOT_GRANTED, cmp.getConsentStatus("crashes"))
        // "ads" is a vendor the platform does not know: its status is UNKNOWN, it has no info, and
        // granting it fails with IllegalArgumentException.
        assertEquals(ConsentStatus.UNKNOWN, cmp.getConsentStatus("ads"))
        assertNull(cmp.getConsentInfo("ads"))
        assertTrue(run { cmp.grantConsent(activity, "ads", emptyList()) } is IllegalArgumentException)
    }
}
