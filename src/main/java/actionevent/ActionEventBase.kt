/*
 * Hands its event key to BaseTrackingEvent; subclasses add everything else.
 */
package actionevent

import com.raltalor.purple.android.tracking.BaseTrackingEvent

abstract class ActionEventBase(eventKey: String) : BaseTrackingEvent(eventKey)
