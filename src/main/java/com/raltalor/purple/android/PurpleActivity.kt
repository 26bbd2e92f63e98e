/*
 * Hosts the navigation graph under an action bar whose title and up arrow follow the current
 * destination, and turns the settings and app info menu items and action URLs into navigation.
 * Fields are injected from the application's component before super.onCreate. While started, the
 * activity follows the initialization state: on failure it navigates to the error dialog, and when
 * initialization is done on a first creation it shows the consent screen. Between onStart and
 * onStop it is registered with the ActionUrlManager.
 */
package com.raltalor.purple.android

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.raltalor.purple.android.actionurls.ActionUrl
import com.raltalor.purple.android.actionurls.ActionUrlHandler
import com.raltalor.purple.android.actionurls.ActionUrlManager
import com.raltalor.purple.android.cmp.ConsentManagementPlatformFactory
import com.raltalor.purple.android.consent.ConsentEvent
import com.raltalor.purple.android.core.startup.AppInitializationManager
import com.raltalor.purple.android.menu.AppMenuManager
import com.raltalor.purple.android.ui.splash.AppStatusErrorDialogFragmentArgs
import java.util.regex.Pattern
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The app's one activity: an action bar with the app menu over the navigation host, whose start
 * screen is the kiosk page. It shows the start-up error dialog when the initialization fails and
 * the consent screen once it is done.
 */
class PurpleActivity : AppCompatActivity(), HasPurpleActivityComponent, ActionUrlHandler {

    /**
     * Both strings match supportedActionUrls exactly, and handleActionUrl compares a URL against
     * SETTINGS_URL whole, so changing one of them means changing the pattern too.
     */
    companion object {
        const val SETTINGS_URL = "purple://app/settings/open"
        const val APP_INFO_URL = "purple://app/info/open"
    }

    override val purpleActivityComponent: ApplicationComponent
        get() = (application as PurpleApplication).component

    @Inject
    lateinit var appInitializationManager: AppInitializationManager

    @Inject
    lateinit var appMenuManager: AppMenuManager

    @Inject
    lateinit var actionUrlManager: ActionUrlManager

    @Inject
    lateinit var consentManagementPlatformFactory: ConsentManagementPlatformFactory

    /** The action bar's view; the reader lays its overlays out below it. */
    val actionBarView: View?
        get() = findViewById(androidx.appcompat.R.id.action_bar)

    /**
     * Looks the NavHostFragment up on every read; it exists only after setContentView, so a read
     * before then fails the cast.
     */
    val navController: NavController
        get() = (supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment).navController

    /**
     * The manager matches the whole URL, so only these two exact strings reach this handler; a
     * query or fragment would stop the match.
     */
    override val supportedActionUrls = MutableStateFlow(listOf(Pattern.compile("purple://app/(settings|info)/open")))

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injecting before super.onCreate sets the fields before any fragment restored there can
        // reach them.
        purpleActivityComponent.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purple)
        navController.addOnDestinationChangedListener { controller, destination, _ ->
            title = destination.label ?: getString(R.string.app_name)
            // The up arrow shows on every destination except the graph's start destination.
            supportActionBar?.setDisplayHomeAsUpEnabled(destination.id != controller.graph.startDestination)
        }
        // Collection is suspended while the activity is stopped, so no navigation is started in
        // the background.
        lifecycleScope.launchWhenStarted {
            appInitializationManager.state.collect { state ->
                when (state) {
                    is AppInitializationManager.State.Failed -> navController.navigate(
                        R.id.appStatusErrorDialogFragment,
                        AppStatusErrorDialogFragmentArgs(state.code).toBundle()
                    )
                    // A null bundle marks a first creation, so after a recreation such as a
                    // rotation the consent screen is not shown again.
                    AppInitializationManager.State.Done -> if (savedInstanceState == null) showConsentScreen()
                    AppInitializationManager.State.Running -> Unit
                }
            }
        }
    }

    private fun showConsentScreen() {
        // Null when no consent account is configured, in which case nothing is shown.
        val platform = consentManagementPlatformFactory.createConsentManagementPlatform() ?: return
        val container = findViewById<FrameLayout>(R.id.consentContainer)!!
        lifecycleScope.launch {
            // Views arrive as UIReady events and are added to the container, a UIFinished event
            // empties it, and other events are ignored; collection lasts until the activity is
            // destroyed.
            platform.showConsentScreen(this@PurpleActivity, R.id.consentContainer).collect { event ->
                when (event) {
                    is ConsentEvent.UIReady -> container.addView(event.view)
                    ConsentEvent.UIFinished -> container.removeAllViews()
                    else -> Unit
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The manager tries the last registered handler first, so while started this activity gets
        // its URLs before handlers registered earlier.
        actionUrlManager.addActionUrlHandler(this)
    }

    override fun onStop() {
        actionUrlManager.removeActionUrlHandler(this)
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.app_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuSettings -> appMenuManager.openUrl(SETTINGS_URL)
            R.id.menuAppInfo -> appMenuManager.openUrl(APP_INFO_URL)
            else -> return super.onOptionsItemSelected(item)
        }
        // True marks the item as handled; unknown items went to super above.
        return true
    }

    override fun onSupportNavigateUp() = navController.navigateUp() || super.onSupportNavigateUp()

    /** Opens settings or app info, unless that screen is already shown. */
    override suspend fun handleActionUrl(actionUrl: ActionUrl): Boolean {
        // Any URL other than SETTINGS_URL opens app info; given the pattern, the only other URL
        // that arrives is APP_INFO_URL.
        val destination = if (actionUrl.uri.toString() == SETTINGS_URL) R.id.settingsFragment else R.id.appInfoFragment
        // Skips navigating when the screen is already current, yet still returns true so the
        // manager stops looking.
        if (navController.currentDestination?.id != destination) navController.navigate(destination)
        return true
    }
}
