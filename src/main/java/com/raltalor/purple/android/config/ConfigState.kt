package com.raltalor.purple.android.config

import com.google.gson.JsonDeserializer
import com.google.gson.annotations.SerializedName as c_2

/**
 * The type integer picks the subclass in adapter below and must stay in step with the numbers
 * passed here.
 */
sealed class ConfigState(@c_2("type") private val type: Int) {

    data class Available(
        @c_2("config") val config: AppConfig
    ) : ConfigState(0)

    data class Locked(
        @c_2("reason") val reason: String
    ) : ConfigState(1)

    data class UpdateRequired(
        @c_2("url") val url: String
    ) : ConfigState(2)

    object Unsupported : ConfigState(-1)

    companion object {
        /**
         * An unknown or missing type, or non-object JSON, gives null instead of throwing.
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
