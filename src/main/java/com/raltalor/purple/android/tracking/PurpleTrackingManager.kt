/*
 * Routes tracking calls to the services that a config chooses. init and
 * onAppResourcesUpdateSuccess load the config, taking the downloaded file before the bundled
 * resource. They then get a service for each config key that has a provider, push consent to those
 * services and replay what was queued. Every event and attribute call goes through dispatch.
 * dispatch drops the call while the user's tracking switch is off, queues it under lock while no
 * config is loaded, and otherwise sends it to each service with that service's share of the
 * config. Lifecycle callbacks go straight to the current services.
 */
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

    private val gson by lazy(GsonFactory)

    /**
     * May be null; init and updateConsent then skip consent handling.
     */
    private val consentManagementPlatform = consentManagementPlatformFactory.createConsentManagementPlatform()

    /**
     * Guards trackingConfig and both queues, so no call can be queued after the replay has drained
     * them.
     */
    private val lock = Any()

    /**
     * Null until the first successful load; it is replaced on each later load and never cleared.
     */
    private var trackingConfig: TrackingConfig? = null

    private val pendingEvents = mutableListOf<TrackingEvent>()

    /**
     * Queued attribute changes are kept as calls to re-run, and they replay before the pending
     * events.
     */
    private val pendingAttributes = mutableListOf<() -> Unit>()

    @Volatile
    private var loggingEnabled = false

    /** Holds the user's choice of the settings' tracking switch. */
    private val settingsManager = SettingsManager(application)

    override val isTrackingEnabled: Boolean
        get() = configProvider.isTrackingEnabled

    /**
     * Replaced as a whole on each load, so a loop over it sees one consistent list.
     */
    @Volatile
    override var trackingServices: List<TrackingService> = emptyList()
        private set

    override suspend fun init() {
        // Consent changes are collected in scope; each change pushes the consent status to the
        // current services.
        consentManagementPlatform?.consentChanges()
            ?.catch(ConsentChangesErrorHandler())
            ?.onEach { updateConsent() }
            ?.launchIn(scope)
        // init suspends until the first load finishes, whether or not it succeeded.
        loadTrackingConfig().join()
    }

    fun onAppResourcesUpdateSuccess() {
        logger.logInfo(AppResourcesChangedMessage)
        // Not awaited: calls keep the old config and services until the reload is done.
        loadTrackingConfig()
    }

    private fun loadTrackingConfig(): Job = scope.launch {
        try {
            // A missing or unusable downloaded config falls back to the bundled default.
            val config = loadDynamicTrackingConfig() ?: loadDefaultTrackingConfig()
            // Services are set up before the config is published, so replayed calls reach them.
            loadTrackingServices(config)
            processPendingEvents(config)
        } catch (e: Exception) {
            // A failed load leaves trackingConfig as it was; if none was ever set, calls keep
            // being queued.
            logger.logError(TrackingConfigLoadErrorMessage(e))
        }
    }

    private fun loadDynamicTrackingConfig(): TrackingConfig? {
        val file = File(application.filesDir, DYNAMIC_TRACKING_CONFIG)
        if (!file.exists()) return null
        return try {
            parseTrackingConfig(file.readText())
        } catch (e: Exception) {
            logger.logWarn(InvalidDynamicTrackingConfigMessage(e))
            null
        }
    }

    private fun loadDefaultTrackingConfig(): TrackingConfig = try {
        parseTrackingConfig(application.resources.openRawResource(R.raw.tracking_config).reader().use { it.readText() })
    } catch (e: JsonParseException) {
        logger.logError(InvalidDefaultTrackingConfigMessage(e))
        TrackingConfig()
    }

    private fun parseTrackingConfig(json: String): TrackingConfig =
        TrackingConfig.create(gson.fromJson(json, TrackingConfig.TrackingConfigTypeToken().type))

    private fun loadTrackingServices(config: TrackingConfig) {
        // Keys without a registered provider are skipped; every provider is asked for a service on
        // each load.
        trackingServices = config.trackingServiceConfigs.keys.mapNotNull { trackingServiceProviders[it]?.get() }
            .onEach { logger.logInfo(TrackingServiceCreatedMessage(it)) }
        // New services get the current consent status at once, not at the next consent change.
        updateConsent()
    }

    private fun processPendingEvents(config: TrackingConfig) = synchronized(lock) {
        // Publishing the config first makes the replayed calls below dispatch at once instead of
        // queuing again.
        trackingConfig = config
        // Each replayed attribute change re-runs its public method and so rechecks the tracking
        // switch.
        pendingAttributes.forEach { it() }
        pendingAttributes.clear()
        // Events replay in the order they arrived; an event of any other type is only logged.
        pendingEvents.forEach { event ->
            when (event) {
                is ViewEvent -> trackViewEvent(event)
                is ActionEvent -> trackActionEvent(event)
                is PurchaseEvent -> trackPurchaseEvent(event)
                else -> logger.logWarn(UnknownEventTypeMessage(event))
            }
        }
        // The queues are cleared after the replay; the held lock keeps other threads from adding
        // to them meanwhile.
        pendingEvents.clear()
    }

    private fun updateConsent() {
        val platform = consentManagementPlatform ?: return
        // Each service gets the status for its own vendor id.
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
        // Checked first, so a call made while the user's switch is off is neither sent nor queued;
        // the switch defaults to R.bool.trackingDefault.
        if (!settingsManager.getBoolean(application.getString(R.string.tracking), application.resources.getBoolean(R.bool.trackingDefault))) return
        // Reading the config and queuing share one lock, so a call either sees a loaded config or
        // is queued before the replay drains the queue.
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
                // Each service gets only the entry under its own configKey; configOf picks the
                // event or attribute key from that entry, or gives null.
                send(service, configOf(config.trackingServiceConfigs[service.configKey]))
            } catch (e: Exception) {
                // A failing service is logged, and the loop goes on with the next one.
                logger.logError(error(service, e))
            }
        }
    }

    /**
     * Events reach every service even when its config lacks the event key; trackView then gets a
     * null config.
     */
    override fun trackViewEvent(viewEvent: ViewEvent): Unit = dispatch(
        QueuedViewEventMessage(viewEvent), { pendingEvents.add(viewEvent) },
        TrackViewEventCallMessage(viewEvent), ViewEventLogData(viewEvent),
        { it?.events?.get(viewEvent.eventKey) },
        { service, e -> TrackViewEventErrorMessage(viewEvent, service, e) }
    ) { service, config -> service.trackView(viewEvent, config) }

    override fun trackActionEvent(actionEvent: ActionEvent): Unit = dispatch(
        QueuedActionEventMessage(actionEvent), { pendingEvents.add(actionEvent) },
        TrackActionEventCallMessage(actionEvent), ActionEventLogData(actionEvent),
        { it?.events?.get(actionEvent.eventKey) },
        { service, e -> TrackActionEventErrorMessage(actionEvent, service, e) }
    ) { service, config -> service.trackAction(actionEvent, config) }

    override fun trackPurchaseEvent(purchaseEvent: PurchaseEvent): Unit = dispatch(
        QueuedPurchaseEventMessage(purchaseEvent), { pendingEvents.add(purchaseEvent) },
        TrackPurchaseEventCallMessage(purchaseEvent), PurchaseEventLogData(purchaseEvent),
        { it?.events?.get(purchaseEvent.eventKey) },
        { service, e -> TrackPurchaseEventErrorMessage(purchaseEvent, service, e) }
    ) { service, config -> service.trackPurchase(purchaseEvent, config) }

    /** Attributes go only to the services whose config has the key. */
    override fun setGlobalAttribute(key: String, value: String): Unit = dispatch(
        QueuedStringAttributeMessage(key, value), { pendingAttributes.add { setGlobalAttribute(key, value) } },
        SetStringAttributeCallMessage(key, value), StringAttributeLogData(key, value),
        { it?.attributes?.get(key) },
        { service, e -> SetStringAttributeErrorMessage(key, value, service, e) }
    ) { service, config -> config?.let { service.setAttribute(key, it, value) } }

    /**
     * As with the string attribute, a service whose config lacks the key gets nothing.
     */
    override fun setGlobalBooleanAttribute(key: String, value: Boolean): Unit = dispatch(
        QueuedBooleanAttributeMessage(key, value), { pendingAttributes.add { setGlobalBooleanAttribute(key, value) } },
        SetBooleanAttributeCallMessage(key, value), BooleanAttributeLogData(key, value),
        { it?.attributes?.get(key) },
        { service, e -> SetBooleanAttributeErrorMessage(key, value, service, e) }
    ) { service, config -> config?.let { service.setAttribute(key, it, value) } }

    /**
     * Removal also reaches only the services whose config has the key; queued removals replay in
     * order with the other attribute changes.
     */
    override fun removeGlobalAttribute(key: String): Unit = dispatch(
        QueuedAttributeRemovalMessage(key), { pendingAttributes.add { removeGlobalAttribute(key) } },
        RemoveAttributeCallMessage(key), AttributeRemovalLogData(key),
        { it?.attributes?.get(key) },
        { service, e -> RemoveAttributeErrorMessage(key, service, e) }
    ) { service, config -> config?.let { service.removeAttribute(key, it) } }

    override fun setLoggingEnabled(logging: Boolean) {
        // Affects only whether dispatch logs the sent data; it is neither queued nor checked
        // against the switch.
        loggingEnabled = logging
    }

    /**
     * Lifecycle calls bypass dispatch: they are neither queued nor checked against the tracking
     * switch, and they go nowhere before the first service load.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) =
        trackingServices.forEach(ActivityCreatedForwarder(activity, savedInstanceState))

    override fun onActivityStarted(activity: Activity) =
        trackingServices.forEach(ActivityStartedForwarder(activity))

    override fun onActivityResumed(activity: Activity) =
        trackingServices.forEach(ActivityResumedForwarder(activity))

    override fun onActivityPaused(activity: Activity) =
        trackingServices.forEach(ActivityPausedForwarder(activity))

    override fun onActivityStopped(activity: Activity) =
        trackingServices.forEach(ActivityStoppedForwarder(activity))

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) =
        trackingServices.forEach(ActivitySaveInstanceStateForwarder(activity, outState))

    override fun onActivityDestroyed(activity: Activity) =
        trackingServices.forEach(ActivityDestroyedForwarder(activity))

    override fun applicationEnteredBackground() =
        trackingServices.forEach(ApplicationEnteredBackgroundForwarder)

    override fun applicationEnteredForeground() =
        trackingServices.forEach(ApplicationEnteredForegroundForwarder)
}
