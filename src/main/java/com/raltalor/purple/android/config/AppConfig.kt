package com.raltalor.purple.android.config

import com.google.gson.annotations.SerializedName as c_2

/**
 * Root config; each field is read from the JSON key named in its annotation.
 */
data class AppConfig(
    @c_2("resourcesConfig")
    val resourcesConfig: ResourcesConfig,
    @c_2("entitlementConfig")
    val entitlementConfig: AuthConfig,
    @c_2("sharingConfig")
    val sharingConfig: SharingConfig
)
