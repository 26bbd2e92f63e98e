// Stand-in for the Sourcepoint consent SDK (com.sourcepoint.cmplibrary), which no registry here
// serves: only the members the app calls. See creation/ConsentLib.kt for what it does.
package com.sourcepoint.cmplibrary

import android.view.View
import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.ConsentAction
import com.sourcepoint.cmplibrary.model.PMTab
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import org.json.JSONObject

/** The app's callbacks; all of them run on the main thread. */
interface SpClient {
    fun onUIReady(view: View)
    fun onUIFinished(view: View)
    fun onNativeMessageReady(message: MessageStructure, messageController: NativeMessageController)
    fun onMessageReady(message: JSONObject)
    fun onAction(view: View, consentAction: ConsentAction): ConsentAction
    fun onConsentReady(consent: SPConsents)
    fun onSpFinished(sPConsents: SPConsents)
    fun onError(error: Throwable)
    fun onNoIntentActivitiesFound(url: String)
}

interface NativeMessageController

interface SpConsentLib {
    /** Shows the consent message when no consent is stored, else reports the stored consents. */
    fun loadMessage()

    /** Always shows the message, so stored consents can be changed. */
    fun loadPrivacyManager(pmId: String, pmTab: PMTab, campaignType: CampaignType)

    /** Grants the vendors the given purposes, stores and returns all consents. */
    fun customConsentGDPR(
        vendors: List<String>,
        categories: List<String>,
        legIntCategories: List<String>,
        success: (SPConsents?) -> Unit
    )

    fun dispose()
}
