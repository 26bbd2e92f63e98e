// Stand-in for small parts of the Sourcepoint consent SDK (see SpConsentLib.kt).
package com.sourcepoint.cmplibrary.exception

enum class CampaignType {
    GDPR
}
