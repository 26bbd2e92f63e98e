/*
 * Forwards an activity's resume to each tracking service it is applied to.
 */
package com.raltalor.purple.android.tracking

import android.app.Activity

internal class ActivityResumedForwarder(private val activity: Activity) :
    (TrackingService) -> Unit {
    override fun invoke(trackingService: TrackingService) {
        trackingService.onActivityResumed(activity)
    }
}
