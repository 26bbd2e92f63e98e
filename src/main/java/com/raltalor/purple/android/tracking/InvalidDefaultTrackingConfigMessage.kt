/*
 * Lazily builds the log text for when the bundled default tracking config fails to parse.
 */
package com.raltalor.purple.android.tracking

import com.google.gson.JsonParseException

internal class InvalidDefaultTrackingConfigMessage(private val e: JsonParseException) :
    () -> Any {
    override fun invoke() = "Invalid default tracking config found: ${e.message}"
}
