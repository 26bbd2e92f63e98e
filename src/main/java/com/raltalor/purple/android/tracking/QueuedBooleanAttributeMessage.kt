/*
 * When invoked, gives the log line for a boolean user attribute queued before config loaded.
 */
package com.raltalor.purple.android.tracking

internal class QueuedBooleanAttributeMessage(
    private val key: String,
    private val value: Boolean
) : () -> Any {
    override fun invoke() =
        "Queueing user attribute because config is not loaded yet: $key -> $value"
}
