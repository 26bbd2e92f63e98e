package com.raltalor.purple.android.commons.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import app.logging.LoggerHolder

object ActivityUtils : LoggerHolder() {
    /** Opens the URL in the app that the system picks for it. */
    fun openUrl(activity: Activity?, url: String) {
        try {
            // A null activity opens nothing. When no app handles the URL, the failure is only
            // logged.
            activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            logger.logWarnWithThrowable(e) { "No app can open $url" }
        }
    }
}
