/*
 * Lets each view event hand its event key to BaseTrackingEvent.
 */
package viewevent

import com.raltalor.purple.android.tracking.BaseTrackingEvent

abstract class ViewEventBase(eventKey: String) : BaseTrackingEvent(eventKey)
