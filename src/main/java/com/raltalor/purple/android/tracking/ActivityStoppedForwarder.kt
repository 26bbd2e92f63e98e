/*
 * Forwards an activity's stop to each tracking service it is applied to.
 */
package com.raltalor.purple.android.tracking

import android.app.Activity

internal class ActivityStoppedForwarder(private val activity: Activity) :
    (TrackingService) -> Unit {
    override fun invoke(trackingService: TrackingService) {
        trackingService.onActivityStopped(activity)
    }
}
