/*
 * Singleton-scoped Dagger component built from ApplicationModule and SettingsModule, so @Singleton
 * providers in those modules give one instance per component. Each inject method fills the @Inject
 * members of the type it names; a type not listed cannot be injected here. Two accessors hand
 * objects to code that is not injected. The factory takes the Application as a bound instance that
 * providers ask for.
 */
package com.raltalor.purple.android

import android.app.Application
import app.content.ContentRepository
import com.raltalor.purple.android.tracking.TrackingService
import com.raltalor.purple.android.ui.about.AppInfoFragment
import com.raltalor.purple.android.ui.settings.DeleteContentDialogFragment
import com.raltalor.purple.android.ui.settings.DeleteContentPreference
import com.raltalor.purple.android.ui.settings.DeleteContentProgressDialogFragment
import com.raltalor.purple.android.ui.settings.MoveContentDialogFragment
import com.raltalor.purple.android.ui.settings.MoveContentPreference
import com.raltalor.purple.android.ui.settings.MoveContentProgressDialogFragment
import com.raltalor.purple.android.ui.settings.SettingsFragment
import com.raltalor.purple.android.ui.settings.SettingsModule
import com.raltalor.purple.android.ui.settings.TrackingPreference
import com.raltalor.purple.android.presenter.storytelling.StorytellingComponent
import com.raltalor.purple.android.ui.splash.AppStatusErrorDialogFragment
import com.raltalor.purple.android.ui.web.WebFragment
import dagger.BindsInstance
import dagger.Component
import javax.inject.Singleton

/**
 * The app's one component, created by PurpleApplication.
 */
@Singleton
@Component(modules = [ApplicationModule::class, SettingsModule::class])
interface ApplicationComponent {

    fun inject(application: PurpleApplication)

    fun inject(activity: PurpleActivity)

    fun inject(fragment: WebFragment)

    /**
     * Builder for the storytelling subcomponent, which can use this component's bindings as its
     * parent.
     */
    fun storytellingComponentBuilder(): StorytellingComponent.Builder

    fun inject(fragment: AppStatusErrorDialogFragment)

    fun inject(fragment: SettingsFragment)

    fun inject(preference: TrackingPreference)

    fun inject(preference: DeleteContentPreference)

    fun inject(preference: MoveContentPreference)

    fun inject(fragment: DeleteContentDialogFragment)

    fun inject(fragment: MoveContentDialogFragment)

    fun inject(fragment: DeleteContentProgressDialogFragment)

    fun inject(fragment: MoveContentProgressDialogFragment)

    fun inject(fragment: AppInfoFragment)

    /**
     * Returns the bound list of tracking services to callers outside injection.
     */
    fun getTrackingServices(): List<TrackingService>

    /**
     * Resolves to the singleton ContentManager, which contentRepository binds as
     * ContentRepository.
     */
    fun getContentRepository(): ContentRepository

    @Component.Factory
    interface Factory {
        fun create(@BindsInstance application: Application): ApplicationComponent
    }
}
