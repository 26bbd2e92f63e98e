/*
 * When invoked, gives the log line for a failed tracking config load.
 */
package com.raltalor.purple.android.tracking

internal class TrackingConfigLoadErrorMessage(private val e: Exception) : () -> Any {
    override fun invoke() = "Error while loading tracking config: ${e.message}"
}
