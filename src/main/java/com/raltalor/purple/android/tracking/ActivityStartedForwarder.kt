/*
 * Forwards an activity's start to each tracking service it is applied to.
 */
package com.raltalor.purple.android.tracking

import android.app.Activity

internal class ActivityStartedForwarder(private val activity: Activity) :
    (TrackingService) -> Unit {
    override fun invoke(trackingService: TrackingService) {
        trackingService.onActivityStarted(activity)
    }
}
