package com.raltalor.purple.android.tracking

import android.app.Activity
import android.os.Bundle

/**
 * Holds the activity and bundle so save-state can be replayed per service.
 */
internal class ActivitySaveInstanceStateForwarder(
    private val activity: Activity,
    private val bundle: Bundle
) : (TrackingService) -> Unit {
    /**
     * The bundle is the activity's outState, so what a service writes is saved.
     */
    override fun invoke(trackingService: TrackingService) {
        trackingService.onActivitySaveInstanceState(activity, bundle)
    }
}
