/*
 * Drives PurpleActivity through Robolectric. Each test starts the activity and idles the main
 * looper until app initialization leaves its Running state, then acts on the navigation
 * controller, menu items, web view shadows or dialogs. It checks where navigation ends up and what
 * the app's state becomes. The idleUntil helper polls with a condition because navigation,
 * JavaScript answers and dialogs all arrive asynchronously on the main looper.
 */
package com.raltalor.purple.android

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import app.dialogs.DismissListener
import app.dialogs.MessageDialogFragment
import com.raltalor.purple.android.core.startup.AppInitializationManager
import com.raltalor.purple.android.ui.idleUntil
import com.raltalor.purple.android.ui.web.WebFragment
import com.raltalor.purple.android.ui.web.state.StateJavaScriptInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PurpleActivityTest {

    /**
     * The cast requires the test application to be a PurpleApplication, because the tests read its
     * appInitializationManager.
     */
    private val application = RuntimeEnvironment.getApplication() as PurpleApplication

    /**
     * A plain parent fragment that counts onDismiss calls, so a test can tell whether a child
     * dialog reported its dismissal, and how often.
     */
    class DismissCounter : Fragment(), DismissListener {
        var dismissed = 0
        override fun onDismiss() { dismissed++ }
    }

    /**
     * setup() takes the activity through create, start and resume. The wait only ends once
     * initialization stops Running, which may be Done or a failure, so each test checks the
     * outcome itself.
     */
    private fun startActivity(): PurpleActivity {
        val activity = Robolectric.buildActivity(PurpleActivity::class.java).setup().get()
        idleUntil { application.appInitializationManager.state.value !is AppInitializationManager.State.Running }
        return activity
    }

    /**
     * The cast expects R.id.navHost to hold a NavHostFragment; its child fragment manager holds
     * the current destination.
     */
    private fun navHost(activity: PurpleActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment

    @Test
    fun startsOnTheKioskPage() {
        val activity = startActivity()

        assertEquals(AppInitializationManager.State.Done, application.appInitializationManager.state.value)
        assertEquals(R.id.webFragment, activity.navController.currentDestination?.id)
        // The web fragment is the nav host's primary navigation fragment, and its WebView shadow
        // records the last URL loaded.
        val webFragment = navHost(activity).childFragmentManager.primaryNavigationFragment as WebFragment
        assertEquals("http://localhost:8080/app/", shadowOf(webFragment.webView).lastLoadedUrl)
    }

    @Test
    fun kioskPageReachesTheAppThroughItsJavaScriptInterfaces() {
        val activity = startActivity()
        val webFragment = navHost(activity).childFragmentManager.primaryNavigationFragment as WebFragment
        val webView = shadowOf(webFragment.webView)

        // The page reaches the app through the interface registered as "_state". getState takes a
        // callback id and a JSON argument.
        val state = webView.getJavascriptInterface("_state") as StateJavaScriptInterface
        state.getState("cb1", """{"key":"volume"}""")

        // The answer comes back asynchronously as evaluated JavaScript, so the test waits until
        // some script has run.
        idleUntil { webView.lastEvaluatedJavascript != null }
        // The answer calls resolvePromise with the same callback id "cb1" and a JSON object.
        assertEquals("""resolvePromise("cb1", {"key":"volume"})""", webView.lastEvaluatedJavascript)
    }

    @Test
    fun menuOpensSettingsAndAppInfo() {
        val activity = startActivity()

        // clickMenuItem returns true only if the activity handled the menu item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menuSettings))
        idleUntil { activity.navController.currentDestination?.id == R.id.settingsFragment }
        shadowOf(activity).clickMenuItem(R.id.menuAppInfo)
        idleUntil { activity.navController.currentDestination?.id == R.id.appInfoFragment }
        // Opening the screen shown now does not open it again.
        shadowOf(activity).clickMenuItem(R.id.menuAppInfo)
        // Idling lets any navigation queued by the repeated click run before the back step.
        shadowOf(Looper.getMainLooper()).idle()
        // One Up step lands on settings. If the repeated click had stacked a second app info
        // screen, it would land on app info.
        activity.onSupportNavigateUp()
        assertEquals(R.id.settingsFragment, activity.navController.currentDestination?.id)
    }

    @Test
    fun aMessageDialogTellsItsParentOnceDismissed() {
        val activity = startActivity()
        val parent = DismissCounter()
        activity.supportFragmentManager.beginTransaction().add(parent, "parent").commitNow()
        // The dialog is shown in the parent's child fragment manager, which is how it finds the
        // DismissListener to tell.
        MessageDialogFragment.newInstance("message", R.string.app_name, R.string.unknownErrorMessage).show(parent.childFragmentManager, MessageDialogFragment.TAG)
        // The dialog is looked up anew on each call, because the fragment and its dialog appear
        // only after the show transaction runs.
        val dialog = { (parent.childFragmentManager.findFragmentByTag(MessageDialogFragment.TAG) as DialogFragment?)?.dialog as AlertDialog? }
        idleUntil { dialog()?.isShowing == true }

        dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Idling once more after the first call lets any further dismiss callbacks arrive, so the
        // count of 1 shows the parent was told only once.
        idleUntil { parent.dismissed > 0 }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, parent.dismissed)
    }

    @Test
    fun failedStartShowsTheErrorDialogThatStaysOnBackAndWhoseButtonRetries() {
        // The content database cannot be opened while a folder stands in its place.
        val blocker = application.getDatabasePath("content.db").apply { mkdirs() }
        // Here startActivity returns on the failure state, since initialization stops Running
        // without reaching Done.
        val activity = startActivity()

        idleUntil { activity.navController.currentDestination?.id == R.id.appStatusErrorDialogFragment }
        // The error dialog destination is the last fragment added to the nav host's child manager.
        val dialog = (navHost(activity).childFragmentManager.fragments.last() as DialogFragment).dialog as AlertDialog
        assertEquals(
            application.getString(R.string.unknownErrorMessage),
            dialog.findViewById<android.widget.TextView>(android.R.id.message)?.text.toString()
        )
        // A back press must leave the dialog showing, so the user cannot get past the failed start
        // that way.
        dialog.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialog.isShowing)

        // With the folder gone, the retry can open the database. The positive button restarts
        // initialization, which must reach Done and show the web page.
        blocker.delete()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { application.appInitializationManager.state.value == AppInitializationManager.State.Done }
        assertEquals(R.id.webFragment, activity.navController.currentDestination?.id)
    }
}
