/*
 * Provides a base class for screen tests and the idleUntil helper that the other Robolectric tests
 * share. open builds a fresh PurpleActivity, waits for app initialization, navigates to a
 * destination and returns the fragment once it is resumed. shown waits for a fragment with a given
 * tag. Robolectric runs queued main-thread work only when the looper is idled, so idleUntil idles
 * it before every check.
 */
package com.raltalor.purple.android.ui

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.raltalor.purple.android.PurpleActivity
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.R
import com.raltalor.purple.android.core.startup.AppInitializationManager
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app and opens one of its screens. */
abstract class ScreenFixture {

    protected val application = RuntimeEnvironment.getApplication() as PurpleApplication

    /**
     * Set by open; reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var activity: PurpleActivity

    @Suppress("UNCHECKED_CAST")
    protected fun <T : Fragment> open(destination: Int): T {
        activity = Robolectric.buildActivity(PurpleActivity::class.java).setup().get()
        idleUntil { application.appInitializationManager.state.value == AppInitializationManager.State.Done }
        activity.navController.navigate(destination)
        val host = activity.supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment
        // The test waits for both conditions because right after navigate the primary fragment can
        // still be the previous destination.
        idleUntil { host.childFragmentManager.primaryNavigationFragment?.isResumed == true && activity.navController.currentDestination?.id == destination }
        // The cast is unchecked, so a wrong T only shows up as a ClassCastException where the
        // caller uses the result.
        return host.childFragmentManager.primaryNavigationFragment as T
    }

    /** The dialog fragment shown under the tag in the activity. */
    protected fun <T : Fragment> shown(tag: String): T {
        idleUntil { activity.supportFragmentManager.findFragmentByTag(tag) != null }
        @Suppress("UNCHECKED_CAST")
        return activity.supportFragmentManager.findFragmentByTag(tag) as T
    }
}

/** Runs the main looper until the condition holds; fails after about five seconds. */
fun idleUntil(condition: () -> Boolean) {
    // The condition is checked after every idle, so a condition that already holds returns after a
    // single idle with no sleep. 500 passes with a 10 ms sleep each give the limit.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out")
}
