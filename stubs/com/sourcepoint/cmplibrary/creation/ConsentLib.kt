// Stand-in for the Sourcepoint consent SDK's factory (see SpConsentLib.kt). Its consent message is
// a plain view with "Accept all" and "Reject all"; the property's vendors and purposes are the app's
// string arrays sourcepoint_vendors and sourcepoint_purposes.
package com.sourcepoint.cmplibrary.creation

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.sourcepoint.cmplibrary.SpClient
import com.sourcepoint.cmplibrary.SpConsentLib
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.ConsentAction
import com.sourcepoint.cmplibrary.model.MessageLanguage
import com.sourcepoint.cmplibrary.model.PMTab
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import com.sourcepoint.cmplibrary.model.exposed.SpConfig
import com.sourcepoint.cmplibrary.util.storeUserConsents
import com.sourcepoint.cmplibrary.util.userConsents

class SpConfigBuilder {
    var accountId: Int = 0
    var propertyId: Int = 0
    var propertyName: String = ""
    var messLanguage: MessageLanguage = MessageLanguage.ENGLISH
    private val campaigns = mutableListOf<CampaignType>()

    operator fun CampaignType.unaryPlus() {
        campaigns += this
    }

    fun build() = SpConfig(accountId, propertyId, propertyName, messLanguage, campaigns.toList())
}

fun config(block: SpConfigBuilder.() -> Unit): SpConfig = SpConfigBuilder().apply(block).build()

/**
 * The spConfig argument is ignored in this stub, unlike the Sourcepoint SDK, which uses the
 * account, property and campaigns it holds to fetch messages from its servers.
 */
fun makeConsentLib(spConfig: SpConfig, activity: Activity, spClient: SpClient): SpConsentLib =
    ConsentLib(activity, spClient)

private class ConsentLib(private val activity: Activity, private val client: SpClient) : SpConsentLib {

    // Unlike the Sourcepoint SDK, which fetches the message from its servers, this stub decides
    // from stored consents alone and shows its built-in view only when none are stored.
    override fun loadMessage() {
        val consents = userConsents(activity)
        if (consents.gdpr == null) {
            showMessage()
        } else {
            client.onConsentReady(consents)
            client.onSpFinished(consents)
        }
    }

    override fun loadPrivacyManager(pmId: String, pmTab: PMTab, campaignType: CampaignType) = showMessage()

    override fun customConsentGDPR(
        vendors: List<String>,
        categories: List<String>,
        legIntCategories: List<String>,
        success: (SPConsents?) -> Unit
    ) {
        val grants = userConsents(activity).gdpr?.consent?.grants.orEmpty()
        val consents = consentsOf(grants + vendors.associateWith { vendorId ->
            SPConsents.GDPRPurposeGrants(
                true,
                grants[vendorId]?.purposeGrants.orEmpty() + categories.associateWith { true }
            )
        })
        storeUserConsents(activity, consents)
        success(consents)
    }

    override fun dispose() {
        // holds nothing that needs releasing
    }

    private fun showMessage() {
        val message = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        message.addView(TextView(activity).apply { text = "We and our partners use your data. Do you agree?" })
        message.addView(choice(message, "Accept all", true))
        message.addView(choice(message, "Reject all", false))
        client.onUIReady(message)
    }

    private fun choice(message: LinearLayout, label: String, accept: Boolean) = Button(activity).apply {
        text = label
        setOnClickListener {
            val action = client.onAction(message, ConsentAction(accept))
            val purposes = stringArray("sourcepoint_purposes")
            val consents = consentsOf(stringArray("sourcepoint_vendors").associateWith {
                SPConsents.GDPRPurposeGrants(action.acceptAll, purposes.associateWith { action.acceptAll })
            })
            storeUserConsents(activity, consents)
            client.onUIFinished(message)
            client.onConsentReady(consents)
            client.onSpFinished(consents)
        }
    }

    private fun stringArray(name: String): List<String> {
        val id = activity.resources.getIdentifier(name, "array", activity.packageName)
        return if (id == 0) emptyList() else activity.resources.getStringArray(id).toList()
    }

    private fun consentsOf(grants: Map<String, SPConsents.GDPRPurposeGrants>) =
        SPConsents(SPConsents.Gdpr(SPConsents.Consent(grants)))
}
