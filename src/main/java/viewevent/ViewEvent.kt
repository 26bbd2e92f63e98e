package viewevent

import com.raltalor.purple.android.tracking.TrackingEvent

/**
 * An event for a screen the user saw, tracked with TrackingManager.trackViewEvent.
 */
interface ViewEvent : TrackingEvent
