/*
 * Builds the SourcePoint consent library around a callback client that logs each callback and
 * turns the consent lifecycle into ConsentEvent values sent through a producer scope. Ready
 * consents are stored in sourcePointCMP.consentData before ConsentReady is sent, so collectors can
 * read them as soon as the event arrives. onSpFinished sends the last event and closes the scope,
 * and from then on the closed check stops every later callback from sending. onCreated runs on the
 * new library before it is returned.
 */
package com.raltalor.purple.android.cmp.sourcepoint

import android.app.Activity
import android.view.View
import com.sourcepoint.cmplibrary.NativeMessageController
import com.sourcepoint.cmplibrary.SpClient
import com.sourcepoint.cmplibrary.SpConsentLib
import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure
import com.sourcepoint.cmplibrary.model.ConsentAction
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import com.raltalor.purple.android.app.CrashReportManager
import com.raltalor.purple.android.consent.ConsentEvent
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.trySendBlocking
import org.json.JSONObject

internal fun buildConsentLib(
    sourcePointCMP: SourcePointCMP,
    activity: Activity,
    scope: ProducerScope<ConsentEvent>,
    onCreated: (SpConsentLib) -> Unit
): SpConsentLib {
    val client = object : SpClient {

        // Passes the user's action back unchanged, so the library carries it out as chosen.
        override fun onAction(view: View, consentAction: ConsentAction): ConsentAction {
            SourcePointCMP.logger.logDebug { "onAction: $consentAction" }
            return consentAction
        }

        override fun onConsentReady(consent: SPConsents) {
            SourcePointCMP.logger.logDebug { "onConsentReady: $consent" }
            sourcePointCMP.consentData.value = consent

            // trySendBlocking blocks this callback thread while the channel is full. The check
            // skips sending once onSpFinished has closed the scope.
            if (!scope.isClosedForSend) {
                scope.trySendBlocking(ConsentEvent.ConsentReady)
            }
        }

        override fun onError(error: Throwable) {
            SourcePointCMP.logger.logErrorWithThrowable(error) { "onError: $error" }
            // Errors are sent as an event but do not close the scope, so later callbacks can still
            // send events.
            CrashReportManager.reportError("[GDPRConsentLib.onError] Unknown error occurred: $error", error)

            if (!scope.isClosedForSend) {
                scope.trySendBlocking(ConsentEvent.Error(error))
            }
        }

        // Message, native message and missing intent callbacks are only logged and produce no
        // event.
        override fun onMessageReady(message: JSONObject) {
            SourcePointCMP.logger.logDebug { "onMessageReady: $message" }
        }

        override fun onNativeMessageReady(
            message: MessageStructure,
            messageController: NativeMessageController
        ) {
            SourcePointCMP.logger.logDebug { "onNativeMessageReady: $message" }
        }

        override fun onNoIntentActivitiesFound(url: String) {
            SourcePointCMP.logger.logDebug { "onNoIntentActivitiesFound: $url" }
        }

        override fun onSpFinished(sPConsents: SPConsents) {
            SourcePointCMP.logger.logDebug { "onSpFinished: $sPConsents" }

            // The consent flow ends once SourcePoint has finished.
            if (!scope.isClosedForSend) {
                scope.trySendBlocking(ConsentEvent.SpFinished)
                // Closing after the send lets the collector receive SpFinished before the stream
                // ends.
                scope.close()
            }
        }

        override fun onUIFinished(view: View) {
            SourcePointCMP.logger.logDebug { "onConsentUIFinished" }

            if (!scope.isClosedForSend) {
                scope.trySendBlocking(ConsentEvent.UIFinished)
            }
        }

        override fun onUIReady(view: View) {
            SourcePointCMP.logger.logDebug { "onConsentUIReady: $view" }

            if (!scope.isClosedForSend) {
                scope.trySendBlocking(ConsentEvent.UIReady(view))
            }
        }
    }

    // apply runs onCreated on the library and still returns that same library.
    return sourcePointCMP
        .createConsentLib(
            activity,
            client
        )
        .apply(onCreated)
}
