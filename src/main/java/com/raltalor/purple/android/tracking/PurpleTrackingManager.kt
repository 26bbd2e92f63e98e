package com.raltalor.purple.android.tracking

import actionevent.ActionEvent
import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.logging.LoggerHolder
import com.google.gson.JsonParseException
import com.raltalor.purple.android.R
import com.raltalor.purple.android.cmp.ConsentManagementPlatformFactory
import com.raltalor.purple.android.config.ConfigProvider
import com.raltalor.purple.android.config.SettingsManager
import java.io.File
import javax.inject.Provider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import purchaseevent.PurchaseEvent
import viewevent.ViewEvent

/**
 * Sends the app's events and user attributes to the tracking services that the tracking config
 * names, each with its own config for the event or attribute key. Until the config is loaded,
 * events and attribute changes are queued and then replayed. The app registers it with the
 * ApplicationLifeCycleHelper and calls onAppResourcesUpdateSuccess when new app resources are in.
 */
class PurpleTrackingManager(
    private val application: Application,
    private val configProvider: ConfigProvider,
    consentManagementPlatformFactory: ConsentManagementPlatformFactory,
    /** Creates a tracking service, by the key of its config. */
    private val trackingServiceProviders: Map<String, Provider<TrackingService>>,
    private val scope: CoroutineScope
) : TrackingManager, ApplicationLifeCycleHelper.Listener {

    companion object : LoggerHolder() {
        /** The tracking config in the downloaded app resources (under filesDir), used before the default one. */
        const val DYNAMIC_TRACKING_CONFIG = "resources/tracking_config.json"
    }

    private val gson by lazy(PurpleTrackingManagerGsonClosure2)

    private val consentManagementPlatform = consentManagementPlatformFactory.createConsentManagementPlatform()

    private val lock = Any()

    private var trackingConfig: TrackingConfig? = null

    private val pendingEvents = mutableListOf<TrackingEvent>()

    private val pendingAttributes = mutableListOf<() -> Unit>()

    @Volatile
    private var loggingEnabled = false

    /** Holds the user's choice of the settings' tracking switch. */
    private val settingsManager = SettingsManager(application)

    override val isTrackingEnabled: Boolean
        get() = configProvider.isTrackingEnabled

    @Volatile
    override var trackingServices: List<TrackingService> = emptyList()
        private set

    override suspend fun init() {
        consentManagementPlatform?.consentChanges()
            ?.catch(PurpleTrackingManagerInitClosure3())
            ?.onEach { updateConsent() }
            ?.launchIn(scope)
        loadTrackingConfig().join()
    }

    fun onAppResourcesUpdateSuccess() {
        logger.logInfo(PurpleTrackingManagerOnAppResourcesUpdateSuccessClosure)
        loadTrackingConfig()
    }

    private fun loadTrackingConfig(): Job = scope.launch {
        try {
            val config = loadDynamicTrackingConfig() ?: loadDefaultTrackingConfig()
            loadTrackingServices(config)
            processPendingEvents(config)
        } catch (e: Exception) {
            logger.logError(PurpleTrackingManagerLoadTrackingConfigClosure1x1x1(e))
        }
    }

    private fun loadDynamicTrackingConfig(): TrackingConfig? {
        val file = File(application.filesDir, DYNAMIC_TRACKING_CONFIG)
        if (!file.exists()) return null
        return try {
            parseTrackingConfig(file.readText())
        } catch (e: Exception) {
            logger.logWarn(PurpleTrackingManagerLoadDynamicTrackingConfigClosure2x2(e))
            null
        }
    }

    private fun loadDefaultTrackingConfig(): TrackingConfig = try {
        parseTrackingConfig(application.resources.openRawResource(R.raw.tracking_config).reader().use { it.readText() })
    } catch (e: JsonParseException) {
        logger.logError(PurpleTrackingManagerLoadDefaultTrackingConfigClosure2x2(e))
        TrackingConfig()
    }

    private fun parseTrackingConfig(json: String): TrackingConfig =
        TrackingConfig.create(gson.fromJson(json, TrackingConfig.TrackingConfigTypeToken().type))

    private fun loadTrackingServices(config: TrackingConfig) {
        trackingServices = config.trackingServiceConfigs.keys.mapNotNull { trackingServiceProviders[it]?.get() }
            .onEach { logger.logInfo(PurpleTrackingManagerLoadTrackingServicesClosure1x1x1(it)) }
        updateConsent()
    }

    private fun processPendingEvents(config: TrackingConfig) = synchronized(lock) {
        trackingConfig = config
        pendingAttributes.forEach { it() }
        pendingAttributes.clear()
        pendingEvents.forEach { event ->
            when (event) {
                is ViewEvent -> trackViewEvent(event)
                is ActionEvent -> trackActionEvent(event)
                is PurchaseEvent -> trackPurchaseEvent(event)
                else -> logger.logWarn(PurpleTrackingManagerProcessPendingEventsClosure(event))
            }
        }
        pendingEvents.clear()
    }

    private fun updateConsent() {
        val platform = consentManagementPlatform ?: return
        trackingServices.forEach { it.onConsentUpdated(platform.getConsentStatus(it.vendorId)) }
    }

    /**
     * Sends a call to each tracking service with the service's config for it; one that fails is
     * logged and the others are still served. While no config is loaded, the call is queued; while
     * the user has switched tracking off, it is dropped.
     */
    private fun <C> dispatch(
        queued: () -> Any,
        queue: () -> Unit,
        called: () -> Any,
        data: () -> Any,
        configOf: (TrackingServiceConfig?) -> C?,
        error: (TrackingService, Exception) -> () -> Any,
        send: (TrackingService, C?) -> Unit
    ) {
        if (!settingsManager.getBoolean(application.getString(R.string.tracking), application.resources.getBoolean(R.bool.trackingDefault))) return
        val config = synchronized(lock) {
            trackingConfig ?: run {
                logger.logDebug(queued)
                queue()
                null
            }
        } ?: return
        logger.logDebug(called)
        // With logging enabled (the page's debug call), what is sent is logged too.
        if (loggingEnabled) logger.logInfo(data)
        trackingServices.forEach { service ->
            try {
                send(service, configOf(config.trackingServiceConfigs[service.configKey]))
            } catch (e: Exception) {
                logger.logError(error(service, e))
            }
        }
    }

    override fun trackViewEvent(viewEvent: ViewEvent): Unit = dispatch(
        PurpleTrackingManagerTrackViewEventClosure(viewEvent), { pendingEvents.add(viewEvent) },
        PurpleTrackingManagerTrackViewEventClosure2(viewEvent), PurpleTrackingManagerTrackViewEventClosure3(viewEvent),
        { it?.events?.get(viewEvent.eventKey) },
        { service, e -> PurpleTrackingManagerTrackViewEventClosure4x1(viewEvent, service, e) }
    ) { service, config -> service.trackView(viewEvent, config) }

    override fun trackActionEvent(actionEvent: ActionEvent): Unit = dispatch(
        PurpleTrackingManagerTrackActionEventClosure(actionEvent), { pendingEvents.add(actionEvent) },
        PurpleTrackingManagerTrackActionEventClosure2(actionEvent), PurpleTrackingManagerTrackActionEventClosure3(actionEvent),
        { it?.events?.get(actionEvent.eventKey) },
        { service, e -> PurpleTrackingManagerTrackActionEventClosure4x1(actionEvent, service, e) }
    ) { service, config -> service.trackAction(actionEvent, config) }

    override fun trackPurchaseEvent(purchaseEvent: PurchaseEvent): Unit = dispatch(
        PurpleTrackingManagerTrackPurchaseEventClosure(purchaseEvent), { pendingEvents.add(purchaseEvent) },
        PurpleTrackingManagerTrackPurchaseEventClosure2(purchaseEvent), PurpleTrackingManagerTrackPurchaseEventClosure3(purchaseEvent),
        { it?.events?.get(purchaseEvent.eventKey) },
        { service, e -> PurpleTrackingManagerTrackPurchaseEventClosure4x1(purchaseEvent, service, e) }
    ) { service, config -> service.trackPurchase(purchaseEvent, config) }

    /** Attributes go only to the services whose config has the key. */
    override fun setGlobalAttribute(key: String, value: String): Unit = dispatch(
        PurpleTrackingManagerSetUserAttributeClosure(key, value), { pendingAttributes.add { setGlobalAttribute(key, value) } },
        PurpleTrackingManagerSetUserAttributeClosure2(key, value), PurpleTrackingManagerSetUserAttributeClosure3(key, value),
        { it?.attributes?.get(key) },
        { service, e -> PurpleTrackingManagerSetUserAttributeClosure4x1(key, value, service, e) }
    ) { service, config -> config?.let { service.setAttribute(key, it, value) } }

    override fun setGlobalBooleanAttribute(key: String, value: Boolean): Unit = dispatch(
        PurpleTrackingManagerSetUserAttributeClosure5(key, value), { pendingAttributes.add { setGlobalBooleanAttribute(key, value) } },
        PurpleTrackingManagerSetUserAttributeClosure6(key, value), PurpleTrackingManagerSetUserAttributeClosure7(key, value),
        { it?.attributes?.get(key) },
        { service, e -> PurpleTrackingManagerSetUserAttributeClosure8x1(key, value, service, e) }
    ) { service, config -> config?.let { service.setAttribute(key, it, value) } }

    override fun removeGlobalAttribute(key: String): Unit = dispatch(
        PurpleTrackingManagerRemoveUserAttributeClosure(key), { pendingAttributes.add { removeGlobalAttribute(key) } },
        PurpleTrackingManagerRemoveUserAttributeClosure2(key), PurpleTrackingManagerRemoveUserAttributeClosure3(key),
        { it?.attributes?.get(key) },
        { service, e -> PurpleTrackingManagerRemoveUserAttributeClosure4x1(key, service, e) }
    ) { service, config -> config?.let { service.removeAttribute(key, it) } }

    override fun setLoggingEnabled(logging: Boolean) {
        loggingEnabled = logging
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) =
        trackingServices.forEach(PurpleTrackingManagerOnActivityCreatedClosure(activity, savedInstanceState))

    override fun onActivityStarted(activity: Activity) =
        trackingServices.forEach(PurpleTrackingManagerOnActivityStartedClosure(activity))

    override fun onActivityResumed(activity: Activity) =
        trackingServices.forEach(PurpleTrackingManagerOnActivityResumedClosure(activity))

    override fun onActivityPaused(activity: Activity) =
        trackingServices.forEach(PurpleTrackingManagerOnActivityPausedClosure(activity))

    override fun onActivityStopped(activity: Activity) =
        trackingServices.forEach(PurpleTrackingManagerOnActivityStoppedClosure(activity))

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) =
        trackingServices.forEach(PurpleTrackingManagerOnActivitySaveInstanceStateClosure(activity, outState))

    override fun onActivityDestroyed(activity: Activity) =
        trackingServices.forEach(PurpleTrackingManagerOnActivityDestroyedClosure(activity))

    override fun applicationEnteredBackground() =
        trackingServices.forEach(PurpleTrackingManagerApplicationEnteredBackgroundClosure)

    override fun applicationEnteredForeground() =
        trackingServices.forEach(PurpleTrackingManagerApplicationEnteredForegroundClosure)
}
