/*
 * Supplies build-time settings read from Android resources and holds the current server AppConfig.
 * Resource values are read once, in declaration order, during construction, and the instance
 * registers itself as a metadata listener. Each appConfig assignment is mirrored into configState
 * for observers, and the auth queries read its entitlement section. getAppInfo rebuilds a device
 * and build map on every call, and getMetadata returns that map.
 */
package com.raltalor.purple.android.config

import app.logging.LoggerHolder
import com.raltalor.purple.android.R
import android.app.Application
import android.os.Build
import kotlinx.coroutines.flow.MutableStateFlow
import device.LocaleProvider
import metadata.MetadataManager
import util.AnalyticsSettings
import util.isTablet

class AppConfigProvider(
    private val application: Application,
    private val localeProvider: LocaleProvider,
    metadataManager: MetadataManager
) : ConfigProvider, MetadataManager.MetadataListener {

    companion object : LoggerHolder()

    /**
     * Each assignment is pushed into configState, which is initialized further down, so appConfig
     * must not be assigned before that initializer has run.
     */
    override var appConfig: AppConfig? = null
        set(value) {
            field = value
            configState.value = value
        }

    override val appId: String = getStringRes(R.string.appId)

    override val appBaseUrl: String = getStringRes(R.string.appBaseUrl)

    override val appVersion: String = getStringRes(R.string.appVersion)

    override val managerBaseUrl: String = getStringRes(R.string.managerBaseUrl)

    /**
     * The resource text is uppercased before lookup, so "test" maps to TEST; text matching no
     * ReleaseMode constant makes valueOf throw and construction fail.
     */
    override val releaseMode: ReleaseMode =
        ReleaseMode.valueOf(getStringRes(R.string.releaseMode).uppercase())

    /**
     * The tablet check only picks which resource is read; both are converted the same way, so
     * "landscape" becomes LANDSCAPE and an unknown value throws.
     */
    private val screenOrientation: ScreenOrientation = if (isTablet(application)) {
        ScreenOrientation.valueOf(getStringRes(R.string.tabletScreenOrientation).uppercase())
    } else {
        ScreenOrientation.valueOf(getStringRes(R.string.phoneScreenOrientation).uppercase())
    }

    val locales: Array<String> = getStringArrayRes(R.array.locales)

    private val helpUrl: String = getStringRes(R.string.helpUrl)

    private val privacyUrl: String = getStringRes(R.string.privacyUrl)

    override val isTrackingEnabled: Boolean = getBooleanRes(R.bool.trackingEnabled)

    val isPushEnabled: Boolean = getBooleanRes(R.bool.pushEnabled)

    private val offlineEnabled: Boolean = getBooleanRes(R.bool.offlineEnabled)

    override val isDebugEnabled: Boolean = getBooleanRes(R.bool.debugEnabled)

    override val isLoginEnabled: Boolean = getBooleanRes(R.bool.loginEnabled)

    override val isMediaEnabled: Boolean = getBooleanRes(R.bool.mediaEnabled)

    override val isRtlEnabled: Boolean = getBooleanRes(R.bool.rtlEnabled)

    val isSharingEnabled: Boolean = getBooleanRes(R.bool.sharingEnabled)

    override val appName: String = getStringRes(R.string.appName)

    override val sdkVersion: String = getStringRes(R.string.sdkVersion)

    override val configVersion: String = getStringRes(R.string.configVersion)

    val smallSize: Int = getIntegerRes(R.integer.smallSize)

    val largeSize: Int = getIntegerRes(R.integer.largeSize)

    val mediumSize: Int = getIntegerRes(R.integer.mediumSize)

    val xlargeSize: Int = getIntegerRes(R.integer.xlargeSize)

    init {
        // Registers this instance while construction is still under way, before configState and
        // the fields declared below are initialized.
        metadataManager.addMetadataListener(this)
    }

    /**
     * Starts as null because appConfig holds nothing yet; the appConfig setter keeps it in step
     * afterwards.
     */
    override val configState: MutableStateFlow<AppConfig?> = MutableStateFlow(appConfig)

    val isTestMode: Boolean = releaseMode == ReleaseMode.TEST

    /**
     * Read once at construction, so a later change to AnalyticsSettings does not update this flag.
     */
    val isAnalyticsEnabled: Boolean = !AnalyticsSettings.isDisabled()

    override val versionInfo: Map<String, String> = mapOf(
        "pk_version" to application.getString(R.string.purpleVersion),
        "pk_scm_version" to application.getString(R.string.purpleScmVersion),
        "ste_version" to application.getString(R.string.version),
        "ste_scm_version" to application.getString(R.string.scmVersion)
    )

    override fun getAuthConfig(): AuthConfig {
        // A missing config falls back to NoAuth, so callers always get a non-null mode.
        return appConfig?.entitlementConfig ?: AuthConfig.NoAuth
    }

    /**
     * True only for an OAuth entitlement section; Entitlement, NoAuth or no config at all count as
     * not authenticated.
     */
    override fun isAuthenticated(): Boolean {
        val entitlementConfig = appConfig?.entitlementConfig
        return entitlementConfig is AuthConfig.OAuth
    }

    /**
     * Rebuilt on every call, so the locale entry reflects the provider's current locale;
     * preview_app is the string "true" or "false".
     */
    override fun getAppInfo(): Map<String, String> = mapOf(
        "app_id" to appId,
        "app_version" to appVersion,
        "preview_app" to (releaseMode == ReleaseMode.TEST).toString(),
        "device_model" to Build.MODEL,
        "device_os" to Build.VERSION.RELEASE,
        "platform" to "android",
        "locale" to localeProvider.getLocale().toString(),
        "manager_base_url" to managerBaseUrl,
        "bundle_id" to application.packageName,
        "deeplink_scheme" to getStringRes(R.string.deeplinkScheme),
        "purple_version" to application.getString(R.string.purpleVersion)
    )

    override fun getMetadata(): Map<String, String> = getAppInfo()

    private fun getStringRes(resource: Int): String = application.resources.getString(resource)

    private fun getStringArrayRes(resource: Int): Array<String> = application.resources.getStringArray(resource)

    private fun getBooleanRes(resource: Int): Boolean = application.resources.getBoolean(resource)

    private fun getIntegerRes(resource: Int): Int = application.resources.getInteger(resource)


}
