/*
 * Forwards an activity's pause to each tracking service it is applied to.
 */
package com.raltalor.purple.android.tracking

import android.app.Activity

internal class ActivityPausedForwarder(private val activity: Activity) :
    (TrackingService) -> Unit {
    override fun invoke(trackingService: TrackingService) {
        trackingService.onActivityPaused(activity)
    }
}
