// Stand-in for the Sourcepoint consent SDK's utilities (see SpConsentLib.kt): the consents are kept
// as JSON in the app's shared preferences.
package com.sourcepoint.cmplibrary.util

import android.content.Context
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import org.json.JSONObject

private const val PREFERENCES = "sourcepoint_consents"
private const val GDPR = "gdpr"

/** The stored consents, or consents without gdpr part when the user has not decided yet. */
fun userConsents(context: Context): SPConsents {
    val json = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(GDPR, null)
        ?: return SPConsents()
    val vendors = JSONObject(json)
    val grants = vendors.keys().asSequence().associateWith { vendorId ->
        val vendor = vendors.getJSONObject(vendorId)
        val purposes = vendor.getJSONObject("purposes")
        SPConsents.GDPRPurposeGrants(
            vendor.getBoolean("granted"),
            purposes.keys().asSequence().associateWith { purposes.getBoolean(it) }
        )
    }
    return SPConsents(SPConsents.Gdpr(SPConsents.Consent(grants)))
}

internal fun storeUserConsents(context: Context, consents: SPConsents) {
    val vendors = JSONObject()
    consents.gdpr?.consent?.grants?.forEach { (vendorId, grant) ->
        vendors.put(vendorId, JSONObject().put("granted", grant.granted).put("purposes", JSONObject(grant.purposeGrants)))
    }
    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(GDPR, vendors.toString()).apply()
}
