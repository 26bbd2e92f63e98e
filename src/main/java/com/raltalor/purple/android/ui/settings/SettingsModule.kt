/*
 * Dagger module that supplies the settings screens with their dependencies. It provides a single
 * SettingsManager and a data store over it, the config provider cast to its app type, a single
 * presenter list, the tracking services as a list and a ViewModel factory.
 */
package com.raltalor.purple.android.ui.settings

import android.app.Application
import com.raltalor.purple.android.config.AppConfigProvider
import com.raltalor.purple.android.config.ConfigProvider
import com.raltalor.purple.android.config.SettingsManager
import com.raltalor.purple.android.tracking.TrackingService
import com.raltalor.purple.storytellingengine.android.StorytellingEngine
import dagger.Module
import dagger.Provides
import javax.inject.Provider
import javax.inject.Singleton
import presenters.PresenterManager
import pager.ViewModelFactory

/**
 * What the settings and app-info screens get from the application component.
 */
@Module
object SettingsModule {

    @Provides @Singleton
    fun settingsManager(application: Application) = SettingsManager(application)

    @Provides
    fun settingsManagerDataStore(settingsManager: SettingsManager) = SettingsManagerDataStore(settingsManager)

    /**
     * The cast happens at provision, so a ConfigProvider of any other type throws
     * ClassCastException there.
     */
    @Provides
    fun appConfigProvider(configProvider: ConfigProvider) = configProvider as AppConfigProvider

    /** The app's one content presenter: the issue reader, shown by the storytelling engine. */
    @Provides @Singleton
    fun presenterManager() = PresenterManager(listOf(PresenterManager.Presenter("KioskContentPresenter", StorytellingEngine.VERSION, emptyList())))

    /**
     * Flattens the multibound map to its values, in the map's iteration order.
     */
    @Provides
    fun trackingServices(services: Map<String, @JvmSuppressWildcards TrackingService>) = services.values.toList()

    /**
     * Wraps the Provider so that the factory gets the ViewModel on demand.
     */
    @Provides
    fun deleteContentViewModelFactory(provider: Provider<DeleteContentProgressDialogViewModel>) = ViewModelFactory(provider)
}
