package actionevent

import com.raltalor.purple.android.tracking.TrackingEvent

/**
 * An event for something the user did, tracked with TrackingManager.trackActionEvent.
 */
interface ActionEvent : TrackingEvent
