/*
 * Log message for a media eject event, showing the event's string form.
 */
package com.raltalor.purple.android.content.manager

internal class MediaEjectMessage(
    private val event: AndroidStorageManager.MediaMountReceiver.MediaEvent
) : () -> String {
    override fun invoke() = "Eject: $event"
}
