package com.raltalor.purple.android.config

import com.google.gson.JsonDeserializer
import com.google.gson.annotations.SerializedName as c_2

/**
 * The mode string picks the subclass in adapter below and must match the strings passed here.
 */
sealed class AuthConfig(@c_2("mode") val mode: String) {

    data class OAuth(
        @c_2("clientId") val clientId: String,
        @c_2("tokenUrl") val tokenUrl: String,
        @c_2("loginUrl") val loginUrl: String,
        @c_2("logoutUrl") val logoutUrl: String?
    ) : AuthConfig("oauth")

    /**
     * Shared singleton; also the fallback when no config is loaded.
     */
    object NoAuth : AuthConfig("none")

    object Entitlement : AuthConfig("entitlement")

    companion object {
        /**
         * An unknown or missing mode yields null; NoAuth and Entitlement ignore any other fields.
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
