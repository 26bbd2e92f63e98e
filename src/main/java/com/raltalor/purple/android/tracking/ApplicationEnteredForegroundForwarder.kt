/*
 * Forwards the app's move to the foreground to each tracking service.
 */
package com.raltalor.purple.android.tracking

internal object ApplicationEnteredForegroundForwarder : (TrackingService) -> Unit {
    override fun invoke(trackingService: TrackingService) {
        trackingService.applicationEnteredForeground()
    }
}
