/*
 * Log message for a media mount event, showing the event's string form.
 */
package com.raltalor.purple.android.content.manager

internal class MediaMountMessage(
    private val event: AndroidStorageManager.MediaMountReceiver.MediaEvent
) : () -> String {
    override fun invoke() = "Mount: $event"
}
