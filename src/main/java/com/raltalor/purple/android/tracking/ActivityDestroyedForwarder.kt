/*
 * Forwards an activity's destruction to each tracking service it is applied to.
 */
package com.raltalor.purple.android.tracking

import android.app.Activity

internal class ActivityDestroyedForwarder(private val activity: Activity) :
    (TrackingService) -> Unit {
    override fun invoke(trackingService: TrackingService) {
        trackingService.onActivityDestroyed(activity)
    }
}
