/*
 * Implements a consent management platform on top of the Sourcepoint library for a GDPR campaign.
 * Stored consents are loaded into a state flow when the object is built. Vendor status and info
 * reads come from that flow, and consentChanges emits when it is later replaced. The consent
 * screen and privacy manager run as channel flows that create a library on the main thread and
 * dispose of it when the flow closes. Granting consent uses a short-lived library with a no-op
 * client and stores the consents it returns.
 */
package com.raltalor.purple.android.cmp.sourcepoint

import android.app.Activity
import android.app.Application
import android.view.View
import androidx.annotation.Keep
import app.logging.LoggerHolder
import com.sourcepoint.cmplibrary.NativeMessageController
import com.sourcepoint.cmplibrary.SpClient
import com.sourcepoint.cmplibrary.SpConsentLib
import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure
import com.sourcepoint.cmplibrary.creation.config
import com.sourcepoint.cmplibrary.creation.makeConsentLib
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.ConsentAction
import com.sourcepoint.cmplibrary.model.MessageLanguage
import com.sourcepoint.cmplibrary.model.PMTab
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import com.sourcepoint.cmplibrary.model.exposed.SpConfig
import com.sourcepoint.cmplibrary.util.userConsents
import com.raltalor.purple.android.R
import com.raltalor.purple.android.consent.ConsentContext
import com.raltalor.purple.android.consent.ConsentEvent
import com.raltalor.purple.android.consent.ConsentInfo
import com.raltalor.purple.android.consent.ConsentManagementPlatform
import com.raltalor.purple.android.consent.ConsentState
import com.raltalor.purple.android.consent.ConsentStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * [ConsentManagementPlatform] implementation based on sourcepoint
 */
@Keep
class SourcePointCMP(
    cmpContext: ConsentContext
) : ConsentManagementPlatform(
    cmpContext
) {

    companion object : LoggerHolder() {
        private const val DYNAMIC_CONFIG_LANG_KEY = "sourcepoint_language"
    }

    private val application: Application by lazy {
        cmpContext.application()
    }

    /**
     * Holds the latest consents. After init it is non-null, holding either the stored consents or
     * an empty SPConsents, and grantConsent replaces it with the library's result.
     */
    internal val consentData = MutableStateFlow<SPConsents?>(null)

    /**
     * These values are read from string resources during construction. toInt throws
     * NumberFormatException if a resource is not a plain integer, so building this class then
     * fails.
     */
    private val accountId: Int = application.getString(R.string.accountId).toInt()
    private val propertyId: Int = application.getString(R.string.propertyId).toInt()
    private val propertyName: String = application.getString(R.string.propertyName)
    private val privacyManagerId: String = application.getString(R.string.privacyManagerId)

    /**
     * If reading stored consents throws, an empty SPConsents is used instead. Lookups then find no
     * grants and return UNKNOWN or null rather than failing.
     */
    init {
        consentData.value = try {
            userConsents(application)
        } catch (e: Exception) {
            SPConsents()
        }
    }

    private fun buildConsentFlow(
        activity: Activity,
        loadAction: (SpConsentLib) -> Unit
    ): Flow<ConsentEvent> = channelFlow {
        // The consent library is created and loaded on the main thread; its client sends the
        // events of the consent screen into this flow.
        val gdprConsentLib = withContext(Dispatchers.Main) {
            buildConsentLib(this@SourcePointCMP, activity, this@channelFlow, loadAction)
        }

        // Suspends until the flow is closed by onSpFinished or collector cancellation, so
        // the library is disposed on every path.
        awaitClose {
            logger.logDebug { "Flow finished" }
            gdprConsentLib.dispose()
        }
    }

    /**
     * Each call uses a freshly built config. The default client ignores every callback, so the
     * caller must dispose of the library itself.
     */
    internal fun createConsentLib(activity: Activity, spClient: SpClient = NoOpSpClient()) = makeConsentLib(config, activity, spClient)

    /**
     * The getter rebuilds the config on every access, so the language setting is read again for
     * each library. If the setting is missing or matches no MessageLanguage, ENGLISH is used.
     */
    private val config: SpConfig
        get() = config {
            accountId = this@SourcePointCMP.accountId
            propertyName = this@SourcePointCMP.propertyName
            propertyId = this@SourcePointCMP.propertyId
            messLanguage = mapLanguage(loadLanguage(DYNAMIC_CONFIG_LANG_KEY)) ?: MessageLanguage.ENGLISH
            +CampaignType.GDPR
        }

    private fun mapLanguage(lang: String?): MessageLanguage? {
        // The setting is upper-cased with Locale.ROOT before it is compared, so "de" matches the
        // same entry as "DE".
        return MessageLanguage.values().find { it.value == lang?.toUpperCase(Locale.ROOT) }
    }

    /**
     * drop(1) skips the value that is current at subscription, so collectors see only later
     * replacements. Each emission is the ConsentState object itself, not the consents.
     */
    override fun consentChanges(): Flow<ConsentState> = consentData.drop(1).map { ConsentState }

    override fun getConsentInfo(vendorId: String): ConsentInfo? {
        // Returns null when the consents, the GDPR part or the vendor's grant are absent.
        return consentData.value?.gdpr?.consent?.grants?.get(vendorId)?.let {
            ConsentInfo(vendorId, it.granted, it.purposeGrants)
        }
    }

    override fun getConsentStatus(vendorId: String): ConsentStatus {
        return consentData.value?.gdpr?.consent?.grants?.get(vendorId)?.let {
            // For example, a vendor missing from the grants map gives UNKNOWN, not NOT_GRANTED.
            if (it.granted) ConsentStatus.GRANTED else ConsentStatus.NOT_GRANTED
        } ?: ConsentStatus.UNKNOWN
    }

    override suspend fun grantConsent(
        activity: Activity,
        vendorId: String,
        purposes: List<String>
    ) {
        // This suspends until the library's callback resumes the continuation, and only then
        // assigns consentData, which feeds consentChanges. For an unknown vendor the exception
        // reaches the caller and consentData is left unchanged.
        withContext(Dispatchers.Main) {
            consentData.value = suspendCoroutine<SPConsents?> { c ->
                val grants = consentData.value?.gdpr?.consent?.grants?.get(vendorId)
                if (grants == null) {
                    c.resumeWithException(IllegalArgumentException("Unknown vendor"))
                } else {
                    // An empty list grants every purpose the vendor already has. For example, a
                    // vendor whose purposeGrants has keys p1 and p2 is granted both.
                    val actualPurposes = purposes.ifEmpty {
                        ArrayList(grants.purposeGrants.keys)
                    }
                    // The library is disposed inside the completion callback, before resume, so it
                    // does not outlive this call.
                    val consentLib = createConsentLib(activity)
                    consentLib.customConsentGDPR(
                        listOf(vendorId),
                        actualPurposes,
                        emptyList()
                    ) { consents ->
                        consentLib.dispose()
                        c.resume(consents)
                    }
                }
            }
        }
    }

    override fun showConsentScreen(
        activity: Activity,
        consentContainer: Int
    ): Flow<ConsentEvent> = buildConsentFlow(activity) { it.loadMessage() }

    override fun showPrivacySettings(
        activity: Activity,
        consentContainer: Int
    ): Flow<ConsentEvent> = buildConsentFlow(activity) {
        // Opens the privacy manager given by the resource id, on its default tab, for the GDPR
        // campaign.
        it.loadPrivacyManager(privacyManagerId, PMTab.DEFAULT, CampaignType.GDPR)
    }

    /**
     * Returns each action unchanged and ignores every other callback. It serves libraries whose
     * results are taken only from a completion callback, as in grantConsent.
     */
    @Suppress("EmptyFunctionBlock")
    class NoOpSpClient : SpClient {
        override fun onAction(view: View, consentAction: ConsentAction) = consentAction

        override fun onConsentReady(consent: SPConsents) {
        }

        override fun onError(error: Throwable) {
        }

        override fun onMessageReady(message: JSONObject) {
        }

        override fun onNativeMessageReady(
            message: MessageStructure,
            messageController: NativeMessageController
        ) {
        }

        override fun onNoIntentActivitiesFound(url: String) {
        }

        override fun onSpFinished(sPConsents: SPConsents) {
        }

        override fun onUIFinished(view: View) {
        }

        override fun onUIReady(view: View) {
        }
    }
}
