/*
 * Declares the app's configuration contract. Values fixed for the app are read-only properties.
 * The server config is appConfig, which callers can set, alongside configState, a StateFlow over
 * the same nullable config for observers. Auth state and app info come from methods.
 */
package com.raltalor.purple.android.config

import kotlinx.coroutines.flow.StateFlow

/**
 * The app's settings from its resources and the server config once loaded.
 */
interface ConfigProvider {
    var appConfig: AppConfig?
    val configState: StateFlow<AppConfig?>
    val appId: String
    val appBaseUrl: String
    val appVersion: String
    val managerBaseUrl: String
    val appName: String
    val sdkVersion: String
    val configVersion: String
    val releaseMode: ReleaseMode
    val isTrackingEnabled: Boolean
    val isDebugEnabled: Boolean
    val isLoginEnabled: Boolean
    val isMediaEnabled: Boolean
    val isRtlEnabled: Boolean
    val versionInfo: Map<String, String>

    fun getAuthConfig(): AuthConfig

    fun isAuthenticated(): Boolean

    fun getAppInfo(): Map<String, String>
}
