package com.raltalor.purple.android.actionurls

import com.raltalor.purple.android.ui.web.DisplayMode

/**
 * Reads how a page is shown from its URL's query: displayMode (modal or embedded), showTitleBar,
 * showAppLogo, showStatusBar and showNavigation; absent flags take the defaults given.
 */
object DynamicResourcesActionUrlParser {

    class Options(
        val displayMode: DisplayMode,
        val isShowTitleBar: Boolean,
        val isShowAppLogo: Boolean,
        val isShowStatusBar: Boolean,
        val isShowNavigation: Boolean,
    )

    fun parse(actionUrl: ActionUrl, defaultShowAppLogo: Boolean, defaultShowBars: Boolean): Options {
        val uri = actionUrl.uri
        /**
         * Any value other than "true", in any case, reads as false; for example, showTitleBar=yes
         * gives false. Only an absent parameter takes the default.
         */
        fun flag(name: String, default: Boolean) = uri.getQueryParameter(name)?.toBoolean() ?: default
        /**
         * Compared ignoring case. An absent or other value gives MODAL.
         */
        val mode = if (uri.getQueryParameter("displayMode").equals("embedded", true)) DisplayMode.EMBEDDED else DisplayMode.MODAL
        return Options(mode, flag("showTitleBar", defaultShowBars), flag("showAppLogo", defaultShowAppLogo), flag("showStatusBar", defaultShowBars), flag("showNavigation", defaultShowBars))
    }
}
