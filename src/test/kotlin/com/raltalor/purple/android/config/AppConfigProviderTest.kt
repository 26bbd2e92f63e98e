/*
 * Checks AppConfigProvider against the app's shipped settings and against the server config states
 * it receives. A Gson built with the custom adapters of AuthConfig and ConfigState turns JSON into
 * those sealed types, so the tests read the same type and mode mapping the adapters define. Each
 * test gets a fresh provider built from the Robolectric application, a LocaleProvider and a new
 * MetadataManager.
 */
package com.raltalor.purple.android.config

import android.app.Application
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import device.LocaleProvider
import metadata.MetadataManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppConfigProviderTest {
    private val application: Application = RuntimeEnvironment.getApplication()
    private val provider = AppConfigProvider(application, LocaleProvider(application), MetadataManager())
    /**
     * Both adapters are registered because a config state nests an AuthConfig under
     * entitlementConfig, as in the second test.
     */
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(AuthConfig::class.java, AuthConfig.adapter)
        .registerTypeAdapter(ConfigState::class.java, ConfigState.adapter)
        .create()

    /**
     * Returns null where the adapter knows no state for the given type, as with type 7 below.
     */
    private fun parse(json: String): ConfigState? = gson.fromJson(json, ConfigState::class.java)

    @Test
    fun readsTheShippedSettings() {
        assertEquals("com.raltalor.purple.kiosk", provider.appId)
        assertEquals("http://localhost:8080/manager/", provider.managerBaseUrl)
        assertEquals(ReleaseMode.RELEASE, provider.releaseMode)
        assertFalse(provider.isTestMode)
        assertTrue(provider.isTrackingEnabled)
        assertFalse(provider.isDebugEnabled)
        assertArrayEquals(arrayOf("en", "de"), provider.locales)
        assertEquals(480, provider.xlargeSize)
        assertEquals("1.0.0", provider.versionInfo["ste_version"])
        val appInfo = provider.getAppInfo()
        assertEquals("false", appInfo["preview_app"])
        // The app info values are strings, so the boolean preview flag comes back as "false".
        assertEquals("en_US", appInfo["locale"])
        assertEquals(application.packageName, appInfo["bundle_id"])
        assertEquals("kiosk", appInfo["deeplink_scheme"])
    }

    @Test
    fun serverConfigIsMirroredAndDecidesTheAuth() {
        // Before any server config is set, the provider answers with NoAuth.
        assertSame(AuthConfig.NoAuth, provider.getAuthConfig())
        // Type 0 is read as Available. Its entitlementConfig mode "oauth" carries the client id,
        // the token URL and the login URL.
        val state = parse(
            """{"type":0,"config":{"resourcesConfig":{"url":"http://localhost/r","lastModified":12},
            "entitlementConfig":{"mode":"oauth","clientId":"c","tokenUrl":"t","loginUrl":"l"},
            "sharingConfig":{"appUrlTemplate":"a","contentUrlTemplate":"b"}}}"""
        ) as ConfigState.Available
        assertEquals(12L, state.config.resourcesConfig.lastModified)
        // Setting appConfig publishes the same instance on configState and switches getAuthConfig
        // to that config's entitlement.
        provider.appConfig = state.config
        assertSame(state.config, provider.configState.value)
        assertEquals(AuthConfig.OAuth("c", "t", "l", null), provider.getAuthConfig())
        assertTrue(provider.isAuthenticated())
        // copy keeps the other sections and swaps only the entitlement, so the change of auth
        // comes from the mode alone.
        provider.appConfig = state.config.copy(entitlementConfig = gson.fromJson("""{"mode":"entitlement"}""", AuthConfig::class.java))
        assertSame(AuthConfig.Entitlement, provider.getAuthConfig())
        assertFalse(provider.isAuthenticated())
    }

    @Test
    fun eachConfigStateAndAnUnknownOne() {
        // Type codes map as follows: 1 to Locked with its reason, 2 to UpdateRequired with its
        // URL, and -1 to the Unsupported singleton.
        assertEquals(ConfigState.Locked("closed"), parse("""{"type":1,"reason":"closed"}"""))
        assertEquals(ConfigState.UpdateRequired("http://localhost/u"), parse("""{"type":2,"url":"http://localhost/u"}"""))
        assertSame(ConfigState.Unsupported, parse("""{"type":-1}"""))
        assertSame(AuthConfig.NoAuth, gson.fromJson("""{"mode":"none"}""", AuthConfig::class.java))
        // An unknown type code and an unknown auth mode both give null rather than an exception.
        assertNull(parse("""{"type":7}"""))
        assertNull(gson.fromJson("""{"mode":"password"}""", AuthConfig::class.java))
    }
}
