/*
 * Models the entitlement section as a sealed set of modes, with a Gson deserializer choosing the
 * subtype from the "mode" string.
 */
package com.raltalor.purple.android.config

import com.google.gson.JsonDeserializer
import com.google.gson.annotations.SerializedName

sealed class AuthConfig(@SerializedName("mode") val mode: String) {

    data class OAuth(
        @SerializedName("clientId") val clientId: String,
        @SerializedName("tokenUrl") val tokenUrl: String,
        @SerializedName("loginUrl") val loginUrl: String,
        @SerializedName("logoutUrl") val logoutUrl: String?
    ) : AuthConfig("oauth")

    object NoAuth : AuthConfig("none")

    object Entitlement : AuthConfig("entitlement")

    companion object {
        /**
         * "oauth" delegates to Gson for the OAuth fields, "none" and "entitlement" return the
         * singletons, and a missing or unknown mode yields null.
         */
        val adapter = JsonDeserializer<AuthConfig> { json, _, context ->
            when (json?.asJsonObject?.get("mode")?.asString) {
                "oauth" -> context?.deserialize<OAuth>(json, OAuth::class.java)
                "none" -> NoAuth
                "entitlement" -> Entitlement
                else -> null
            }
        }
    }
}
