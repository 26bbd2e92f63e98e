/*
 * When invoked, gives the log line for a view event queued before config loaded.
 */
package com.raltalor.purple.android.tracking

import viewevent.ViewEvent

internal class QueuedViewEventMessage(
  private val viewEvent: ViewEvent
) : Function0<Any> {
  public override fun invoke(): Any = "Queuing event because config is not loaded yet: ${viewEvent}"
}
