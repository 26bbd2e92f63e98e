/*
 * Lazily builds the log text for an unusable downloaded tracking config.
 */
package com.raltalor.purple.android.tracking

internal class InvalidDynamicTrackingConfigMessage(private val e: Exception) : () -> Any {
    override fun invoke() = "Invalid tracking config found: ${e.message}"
}
