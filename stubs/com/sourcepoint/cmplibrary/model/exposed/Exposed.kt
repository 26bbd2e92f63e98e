// Stand-in for the Sourcepoint consent SDK's exposed model (see SpConsentLib.kt).
package com.sourcepoint.cmplibrary.model.exposed

import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.MessageLanguage

data class SpConfig(
    val accountId: Int,
    val propertyId: Int,
    val propertyName: String,
    val messageLanguage: MessageLanguage,
    val campaigns: List<CampaignType>
)

/** The user's consents; gdpr is null while the user has not decided yet. */
data class SPConsents(val gdpr: Gdpr? = null) {
    data class Gdpr(val consent: Consent)

    data class Consent(val grants: Map<String, GDPRPurposeGrants>)

    data class GDPRPurposeGrants(val granted: Boolean, val purposeGrants: Map<String, Boolean>)
}
