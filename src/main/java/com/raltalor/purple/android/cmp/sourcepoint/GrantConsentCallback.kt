/*
 * Resumes a suspended caller with the received consents and uses an empty SPConsents() for null.
 * It may run at most once for each continuation.
 */
package com.raltalor.purple.android.cmp.sourcepoint

import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class GrantConsentCallback(private val continuation: Continuation<SPConsents>) :
    (SPConsents?) -> Unit {
    override fun invoke(consents: SPConsents?) {
        continuation.resume(consents ?: SPConsents())
    }
}
