/*
 * Gson model of the app configuration, combining the resource location, the entitlement (auth)
 * settings and the sharing templates.
 */
package com.raltalor.purple.android.config

import com.google.gson.annotations.SerializedName

data class AppConfig(
    @SerializedName("resourcesConfig")
    val resourcesConfig: ResourcesConfig,
    @SerializedName("entitlementConfig")
    val entitlementConfig: AuthConfig,
    @SerializedName("sharingConfig")
    val sharingConfig: SharingConfig
)
