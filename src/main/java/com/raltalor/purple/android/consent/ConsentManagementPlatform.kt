package com.raltalor.purple.android.consent

import android.app.Activity
import kotlinx.coroutines.flow.Flow

/**
 * Asks the user for consent and answers which vendors may work with the user's data.
 */
abstract class ConsentManagementPlatform(private val cmpContext: ConsentContext) {

    abstract fun showConsentScreen(activity: Activity, consentContainer: Int): Flow<ConsentEvent>

    abstract fun showPrivacySettings(activity: Activity, consentContainer: Int): Flow<ConsentEvent>

    abstract fun getConsentStatus(vendorId: String): ConsentStatus

    abstract fun getConsentInfo(vendorId: String): ConsentInfo?

    abstract suspend fun grantConsent(activity: Activity, vendorId: String, purposes: List<String>)

    /**
     * Emits each time consents change. Read the new status per vendor with getConsentStatus.
     */
    abstract fun consentChanges(): Flow<ConsentState>

    /**
     * The language configured under key (a string resource of that name), or null when there is none.
     */
    protected fun loadLanguage(key: String): String? {
        val application = cmpContext.application()
        // getIdentifier returns 0 when no string resource has that name, which becomes null below.
        val id = application.resources.getIdentifier(key, "string", application.packageName)
        return if (id == 0) null else application.getString(id)
    }
}
