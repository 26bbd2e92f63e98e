/*
 * Builds NavDirections for the navigation graph's global actions. The three settings actions carry
 * only an action id. The web action returns an anonymous NavDirections that supplies its action id
 * and a WebFragmentArgs bundle for NavController.navigate.
 */
package resources

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.raltalor.purple.android.R
import com.raltalor.purple.android.ui.web.WebFragmentArgs
import com.raltalor.purple.android.web.WebFragmentContext

/**
 * The global actions of the app's navigation graph (written by hand in the form Safe Args gives
 * them).
 */
object NavGraphDirections {

    fun settingsToSelectStorageOption(): NavDirections = ActionOnlyNavDirections(R.id.settingsToSelectStorageOption)

    fun settingsToDeleteContent(): NavDirections = ActionOnlyNavDirections(R.id.settingsToDeleteContent)

    fun settingsToAdditionalInfo(): NavDirections = ActionOnlyNavDirections(R.id.settingsToAdditionalInfo)

    /**
     * With the defaults, the title bar, status bar and navigation are shown, while the app logo,
     * external opening and app menu disabling are off; only url is required.
     */
    fun actionGlobalWebFragment(
        url: String,
        title: String? = null,
        trackingName: String = "",
        showTitleBar: Boolean = true,
        showAppLogo: Boolean = false,
        showStatusBar: Boolean = true,
        showNavigation: Boolean = true,
        allowOpenExternally: Boolean = false,
        disableAppMenu: Boolean = false,
        webFragmentContext: WebFragmentContext? = null
    ): NavDirections = object : NavDirections {
        override fun getActionId() = R.id.action_global_webFragment

        // The bundle is built anew each time it is asked for. The positional order must follow the
        // WebFragmentArgs constructor.
        override fun getArguments() = WebFragmentArgs(
            url, title, trackingName, showTitleBar, showAppLogo, showStatusBar, showNavigation,
            allowOpenExternally, disableAppMenu, webFragmentContext
        ).toBundle()
    }
}
