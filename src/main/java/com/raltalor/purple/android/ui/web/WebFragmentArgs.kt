/*
 * Carries the WebFragment's arguments through a Bundle. toBundle writes each field under its own
 * name, and fromBundle reads the same keys back, using the constructor's defaults for any key that
 * is absent. Only url is required.
 */
package com.raltalor.purple.android.ui.web

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavArgs
import com.raltalor.purple.android.web.WebFragmentContext

/**
 * The WebFragment's navigation arguments (written by hand in the form Safe Args gives them). An
 * empty url stands for the kiosk page.
 */
data class WebFragmentArgs(
    val url: String,
    val title: String? = null,
    val trackingName: String = "",
    val showTitleBar: Boolean = true,
    val showAppLogo: Boolean = false,
    val showStatusBar: Boolean = true,
    val showNavigation: Boolean = true,
    val allowOpenExternally: Boolean = false,
    val disableAppMenu: Boolean = false,
    val webFragmentContext: WebFragmentContext? = null
) : NavArgs {

    /**
     * These keys must match the ones fromBundle reads, or a value is lost on the round trip.
     */
    fun toBundle(): Bundle = bundleOf(
        "url" to url,
        "title" to title,
        "trackingName" to trackingName,
        "showTitleBar" to showTitleBar,
        "showAppLogo" to showAppLogo,
        "showStatusBar" to showStatusBar,
        "showNavigation" to showNavigation,
        "allowOpenExternally" to allowOpenExternally,
        "disableAppMenu" to disableAppMenu,
        "webFragmentContext" to webFragmentContext
    )

    companion object {
        // JvmStatic lets Java callers use fromBundle as a static method.
        @JvmStatic
        fun fromBundle(bundle: Bundle): WebFragmentArgs {
            // Lets getParcelable unmarshal WebFragmentContext with this app's class loader.
            bundle.classLoader = WebFragmentArgs::class.java.classLoader
            // A missing or null url throws IllegalArgumentException with this message; an empty
            // url is accepted and makes WebFragment load the configured base URL.
            val url = requireNotNull(bundle.getString("url")) { "Argument \"url\" is missing" }
            return WebFragmentArgs(
                url,
                bundle.getString("title"),
                bundle.getString("trackingName", ""),
                bundle.getBoolean("showTitleBar", true),
                bundle.getBoolean("showAppLogo", false),
                bundle.getBoolean("showStatusBar", true),
                bundle.getBoolean("showNavigation", true),
                bundle.getBoolean("allowOpenExternally", false),
                bundle.getBoolean("disableAppMenu", false),
                bundle.getParcelable("webFragmentContext")
            )
        }
    }
}
