/*
 * When invoked, gives the log line for a string user attribute queued before config loaded.
 */
package com.raltalor.purple.android.tracking

internal class QueuedStringAttributeMessage(
    private val key: String,
    private val value: String
) : () -> Any {

    override fun invoke() =
        "Queueing user attribute because config is not loaded yet: $key -> $value"
}
