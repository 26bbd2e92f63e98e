/*
 * Builds the Sourcepoint platform at most once per factory, and only when the accountId string
 * resource is not blank.
 */
package com.raltalor.purple.android.cmp

import android.app.Application
import com.raltalor.purple.android.R
import com.raltalor.purple.android.cmp.sourcepoint.SourcePointCMP
import com.raltalor.purple.android.consent.ConsentContext
import com.raltalor.purple.android.consent.ConsentManagementPlatform

/**
 * Creates the app's one consent management platform, Sourcepoint, when its account is configured.
 */
class ConsentManagementPlatformFactory(private val application: Application) {

    /**
     * Lazy, so the resource is first checked on first use, and a null result is cached as well.
     */
    private val platform: ConsentManagementPlatform? by lazy {
        if (isConsentManagementEnabled()) SourcePointCMP(ConsentContext(application)) else null
    }

    fun isConsentManagementEnabled(): Boolean = application.getString(R.string.accountId).isNotBlank()

    /**
     * Returns the same instance on every call.
     */
    fun createConsentManagementPlatform(): ConsentManagementPlatform? = platform
}
