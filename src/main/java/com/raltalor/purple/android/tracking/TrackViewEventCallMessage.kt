/*
 * When invoked, gives the log line for a trackViewEvent call with its event.
 */
package com.raltalor.purple.android.tracking

import viewevent.ViewEvent

internal class TrackViewEventCallMessage(
  private val viewEvent: ViewEvent
) : Function0<Any> {
  public override fun invoke(): Any = "trackViewEvent[viewEvent=${viewEvent}]"
}
