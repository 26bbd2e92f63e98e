package com.raltalor.purple.android.consent

import android.app.Application

/**
 * What a consent management platform gets from the app.
 */
class ConsentContext(private val application: Application) {
    /**
     * Gives platforms access to the app's resources and package name.
     */
    fun application(): Application = application
}
