package com.raltalor.purple.android.ui.web

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

/**
 * Reads and writes the JSON that pages exchange with the JavaScript interfaces.
 */
object JavaScriptApiUtil {

    /**
     * Needed because the public inline parseAs reads gson at its call site.
     */
    @PublishedApi
    internal val gson = Gson()

    /**
     * The JSON as a [T], or null when there is none or it does not parse.
     */
    inline fun <reified T> parseAs(json: String?): T? {
        if (json == null) return null
        return try {
            gson.fromJson<T>(json, object : TypeToken<T>() {}.type)
        } catch (e: JsonParseException) {
            // Only JsonParseException, which covers syntax errors, is caught; other exceptions
            // reach the caller.
            null
        }
    }

    fun toJson(value: Any?): String = gson.toJson(value)
}
