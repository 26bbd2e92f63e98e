/*
 * Represents the server's answer about config availability; the integer "type" field selects one
 * of four states during deserialization.
 */
package com.raltalor.purple.android.config

import com.google.gson.JsonDeserializer
import com.google.gson.annotations.SerializedName

sealed class ConfigState(@SerializedName("type") private val type: Int) {

    data class Available(
        @SerializedName("config") val config: AppConfig
    ) : ConfigState(0)

    data class Locked(
        @SerializedName("reason") val reason: String
    ) : ConfigState(1)

    data class UpdateRequired(
        @SerializedName("url") val url: String
    ) : ConfigState(2)

    object Unsupported : ConfigState(-1)

    companion object {
        /**
         * Types 0, 1 and 2 delegate to Gson for the matching data class, -1 returns Unsupported,
         * and a missing or other type yields null; for example, {"type":1,"reason":"x"} becomes
         * Locked("x").
         */
        val adapter = JsonDeserializer<ConfigState> { json, _, context ->
            when (json?.asJsonObject?.get("type")?.asInt) {
                0 -> context?.deserialize<Available>(json, Available::class.java)
                1 -> context?.deserialize<Locked>(json, Locked::class.java)
                2 -> context?.deserialize<UpdateRequired>(json, UpdateRequired::class.java)
                -1 -> Unsupported
                else -> null
            }
        }
    }
}
