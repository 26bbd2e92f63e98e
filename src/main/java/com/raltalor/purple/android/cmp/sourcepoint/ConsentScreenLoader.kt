/*
 * Exposes loading the consent message as a plain function, so this object can be passed as
 * buildConsentLib's onCreated.
 */
package com.raltalor.purple.android.cmp.sourcepoint

import com.sourcepoint.cmplibrary.SpConsentLib

internal object ConsentScreenLoader : (SpConsentLib) -> Unit {
    fun loadConsentMessage(consentLib: SpConsentLib) {
        consentLib.loadMessage()
    }

    override fun invoke(consentLib: SpConsentLib) {
        loadConsentMessage(consentLib = consentLib)
    }
}
