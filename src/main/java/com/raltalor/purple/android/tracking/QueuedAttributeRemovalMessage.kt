/*
 * When invoked, gives the log line for a user attribute removal queued by key.
 */
package com.raltalor.purple.android.tracking

internal class QueuedAttributeRemovalMessage(private val key: String) : () -> Any {
    override fun invoke() = "Queueing removing user attribute because config is not loaded yet: $key"
}
