/*
 * Forwards the app's move to the background to each tracking service.
 */
package com.raltalor.purple.android.tracking

internal object ApplicationEnteredBackgroundForwarder : (TrackingService) -> Unit {
    override fun invoke(trackingService: TrackingService) {
        trackingService.applicationEnteredBackground()
    }
}
