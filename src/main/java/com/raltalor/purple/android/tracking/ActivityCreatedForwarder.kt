/*
 * Forwards an activity's creation and its saved-state bundle to each tracking service it is
 * applied to.
 */
package com.raltalor.purple.android.tracking

import android.app.Activity
import android.os.Bundle

internal class ActivityCreatedForwarder(
    private val activity: Activity,
    private val bundle: Bundle?
) : (TrackingService) -> Unit {
    override fun invoke(trackingService: TrackingService) {
        trackingService.onActivityCreated(activity, bundle)
    }
}
