/*
 * Dagger module that builds the app's services; most providers are @Singleton, so the component
 * creates each one once and shares it. Several unscoped providers only expose a singleton under
 * its interface. Many services share one CoroutineScope and the ConfigProvider. Content flows from
 * ContentDatabase and OkHttp through ContentManager, seen as ContentRepository, into the issue
 * managers. appInitializationManager collects six start steps in a fixed order.
 */
package com.raltalor.purple.android

import analytics.AnalyticsTrackingService
import android.app.Application
import androidx.room.Room
import app.catalog.db.CatalogDatabase
import app.content.ContentRepository
import app.content.ContentSettings
import app.content.IssueLookup
import app.content.StorageMonitor
import com.raltalor.purple.android.actionurls.ActionUrlManager
import com.raltalor.purple.android.cmp.ConsentManagementPlatformFactory
import com.raltalor.purple.android.config.AppConfigProvider
import com.raltalor.purple.android.config.ConfigProvider
import com.raltalor.purple.android.content.manager.AndroidStorageManager
import com.raltalor.purple.android.content.manager.ContentManager
import com.raltalor.purple.android.content.manager.database.ContentDatabase
import com.raltalor.purple.android.core.PurpleDeviceIdManager
import com.raltalor.purple.android.core.startup.AppInitializationManager
import com.raltalor.purple.android.entitlement.DefaultEntitlementManager
import com.raltalor.purple.android.entitlement.EntitlementManager
import com.raltalor.purple.android.kiosk.DefaultIssueCleanupManager
import com.raltalor.purple.android.kiosk.DefaultIssueContentManager
import com.raltalor.purple.android.kiosk.DefaultKioskManager
import com.raltalor.purple.android.kiosk.IssueCleanupManager
import com.raltalor.purple.android.kiosk.IssueContentManager
import com.raltalor.purple.android.kiosk.KioskContext
import com.raltalor.purple.android.kiosk.PurpleKioskContext
import com.raltalor.purple.android.kiosk.purchases.DefaultSubscriptionCodeRepository
import com.raltalor.purple.android.kiosk.purchases.PlayBillingPurchaseController
import com.raltalor.purple.android.kiosk.purchases.PurchaseController
import com.raltalor.purple.android.kiosk.purchases.SubscriptionCodeRepository
import com.raltalor.purple.android.lifecycle.LifecycleEvent
import com.raltalor.purple.android.menu.AppMenuManager
import com.raltalor.purple.android.tracking.ApplicationLifeCycleHelper
import com.raltalor.purple.android.tracking.PurpleTrackingManager
import com.raltalor.purple.android.tracking.TrackingManager
import com.raltalor.purple.android.tracking.TrackingService
import dagger.Module
import dagger.Provides
import dagger.multibindings.IntoMap
import dagger.multibindings.StringKey
import database.migrations.BookmarksDatabase
import device.DeviceIdProvider
import device.LocaleProvider
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import metadata.MetadataManager
import okhttp3.OkHttpClient
import persistence.PersistentDataService
import playbilling.PlayBilling

/**
 * Binds each interface to the class the app creates, one instance each.
 */
@Module
object ApplicationModule {

    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others in the scope, and
     * Dispatchers.Default runs them off the main thread. Nothing here cancels the scope.
     */
    @Provides @Singleton
    fun appScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Provides @Singleton
    fun metadataManager() = MetadataManager()

    @Provides @Singleton
    fun localeProvider(application: Application) = LocaleProvider(application)

    /**
     * The config gets the locale and metadata; its managerBaseUrl feeds ContentSettings for the
     * content manager.
     */
    @Provides @Singleton
    fun configProvider(application: Application, localeProvider: LocaleProvider, metadataManager: MetadataManager): ConfigProvider =
        AppConfigProvider(application, localeProvider, metadataManager)

    @Provides @Singleton
    fun persistentDataService(application: Application) = PersistentDataService(application)

    /**
     * The device id manager keeps its data through the shared PersistentDataService.
     */
    @Provides @Singleton
    fun deviceIdProvider(application: Application, persistentDataService: PersistentDataService, metadataManager: MetadataManager): DeviceIdProvider =
        PurpleDeviceIdManager(application, persistentDataService, metadataManager)

    @Provides @Singleton
    fun consentManagementPlatformFactory(application: Application) = ConsentManagementPlatformFactory(application)

    /**
     * Added to the map under the key analytics. It is not scoped, so each Provider.get creates a
     * new AnalyticsTrackingService.
     */
    @Provides @IntoMap @StringKey("analytics")
    fun analyticsTrackingService(): TrackingService = AnalyticsTrackingService()

    @Provides @Singleton
    fun purpleTrackingManager(
        application: Application,
        configProvider: ConfigProvider,
        consentManagementPlatformFactory: ConsentManagementPlatformFactory,
        trackingServiceProviders: Map<String, @JvmSuppressWildcards Provider<TrackingService>>,
        scope: CoroutineScope
    ) = PurpleTrackingManager(application, configProvider, consentManagementPlatformFactory, trackingServiceProviders, scope)

    /**
     * Unscoped alias: each request returns the singleton PurpleTrackingManager, so users of either
     * type share one instance.
     */
    @Provides
    fun trackingManager(purpleTrackingManager: PurpleTrackingManager): TrackingManager = purpleTrackingManager

    @Provides @Singleton
    fun applicationLifeCycleHelper() = ApplicationLifeCycleHelper()

    /**
     * AndroidStorageManager answers as the StorageMonitor that ContentManager uses.
     */
    @Provides @Singleton
    fun storageMonitor(application: Application): StorageMonitor = AndroidStorageManager(application)

    /**
     * One client, so the content downloads share its connection pool.
     */
    @Provides @Singleton
    fun okHttpClient() = OkHttpClient()

    /**
     * A separate file from catalog.db; the content database holds the content manager's own
     * tables.
     */
    @Provides @Singleton
    fun contentDatabase(application: Application) =
        Room.databaseBuilder(application, ContentDatabase::class.java, "content.db").build()

    /** The content packages are downloaded from the manager's server that the config names. */
    @Provides @Singleton
    fun contentManager(database: ContentDatabase, storageMonitor: StorageMonitor, okHttpClient: OkHttpClient, configProvider: ConfigProvider, scope: CoroutineScope) =
        ContentManager(database, storageMonitor, okHttpClient, scope).apply { setSettings(ContentSettings(configProvider.managerBaseUrl)) }

    /**
     * Unscoped alias of the singleton ContentManager, so the issue managers and the component
     * accessor share one instance.
     */
    @Provides
    fun contentRepository(contentManager: ContentManager): ContentRepository = contentManager

    @Provides @Singleton @JvmName("catalogDatabase")
    internal fun catalogDatabase(application: Application) = CatalogDatabase.build(application, "catalog.db")

    /**
     * A third database file, separate from the catalog and the content data.
     */
    @Provides @Singleton
    fun bookmarksDatabase(application: Application) = BookmarksDatabase.build(application, "bookmarks.db")

    /**
     * The issue content manager reads package state through ContentRepository, which is the
     * ContentManager.
     */
    @Provides @Singleton
    fun issueContentManager(contentRepository: ContentRepository): IssueContentManager = DefaultIssueContentManager(contentRepository)

    /**
     * The concrete singleton is provided here and exposed as an interface below;
     * appInitializationManager asks for the concrete type.
     */
    @Provides @Singleton
    fun defaultIssueCleanupManager(application: Application, contentRepository: ContentRepository) =
        DefaultIssueCleanupManager(application, contentRepository)

    /**
     * Unscoped alias, so IssueCleanupManager users share the singleton above.
     */
    @Provides
    fun issueCleanupManager(defaultIssueCleanupManager: DefaultIssueCleanupManager): IssueCleanupManager = defaultIssueCleanupManager

    @Provides @Singleton
    fun kioskContext(application: Application): KioskContext = PurpleKioskContext(application)

    /**
     * Entitlements are kept through the shared PersistentDataService.
     */
    @Provides @Singleton
    fun entitlementManager(persistentDataService: PersistentDataService): EntitlementManager = DefaultEntitlementManager(persistentDataService)

    /**
     * One Source for the app; the kiosk manager gets its events property.
     */
    @Provides @Singleton
    fun lifecycleEvents() = LifecycleEvent.Source()

    /**
     * Receives the events of the single Source, so all of them come from that one instance.
     */
    @Provides @Singleton
    fun kioskManager(entitlementManager: EntitlementManager, lifecycleEvents: LifecycleEvent.Source, scope: CoroutineScope) =
        DefaultKioskManager(entitlementManager, lifecycleEvents.events, scope)

    @Provides @Singleton
    fun subscriptionCodeRepository(persistentDataService: PersistentDataService): SubscriptionCodeRepository =
        DefaultSubscriptionCodeRepository(persistentDataService)

    /**
     * PlayBilling is created inline and has no binding of its own, so only this controller holds
     * it.
     */
    @Provides @Singleton
    fun purchaseController(): PurchaseController = PlayBillingPurchaseController(PlayBilling())

    @Provides @Singleton
    fun actionUrlManager() = ActionUrlManager()

    @Provides
    @JvmName("issueLookup")
    internal fun issueLookup(catalogDatabase: CatalogDatabase): IssueLookup = catalogDatabase.issueLookup()

    /**
     * The menu manager shares the app scope and the single ActionUrlManager.
     */
    @Provides @Singleton
    fun appMenuManager(actionUrlManager: ActionUrlManager, scope: CoroutineScope) = AppMenuManager(actionUrlManager, scope)

    /**
     * The steps are lambdas, so nothing runs while the graph is built; they are listed as device
     * id, tracking, content manager, issue content, catalog listening, then cleanup. The concrete
     * kiosk and cleanup types are requested because their start methods are called on them. The
     * runner waits while this manager's state is Running.
     */
    @Provides @Singleton
    fun appInitializationManager(
        scope: CoroutineScope,
        deviceIdProvider: DeviceIdProvider,
        trackingManager: TrackingManager,
        contentManager: ContentManager,
        issueContentManager: IssueContentManager,
        kioskManager: DefaultKioskManager,
        issueCleanupManager: DefaultIssueCleanupManager
    ) = AppInitializationManager(
        scope,
        listOf<suspend () -> Unit>(
            { deviceIdProvider.init() },
            { trackingManager.init() },
            { contentManager.initialize() },
            { issueContentManager.onCreate() },
            { kioskManager.startListeningForCatalogChanges() },
            { issueCleanupManager.cleanup() }
        )
    )
}
