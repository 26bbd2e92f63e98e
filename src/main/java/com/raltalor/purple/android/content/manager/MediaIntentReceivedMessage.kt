/*
 * Log message, made on invoke, that shows a received intent in its string form.
 */
package com.raltalor.purple.android.content.manager

import android.content.Intent

internal class MediaIntentReceivedMessage(private val intent: Intent) : () -> String {
    override fun invoke() = "onReceive for intent: $intent"
}
