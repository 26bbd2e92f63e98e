package com.raltalor.purple.android

import android.app.Application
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
@Component(modules = [ApplicationModule::class])
interface ApplicationComponent {

    fun inject(application: PurpleApplication)

    fun inject(activity: PurpleActivity)

    fun inject(fragment: WebFragment)

    fun storytellingComponentBuilder(): StorytellingComponent.Builder

    fun inject(fragment: AppStatusErrorDialogFragment)

    @Component.Factory
    interface Factory {
        fun create(@BindsInstance application: Application): ApplicationComponent
    }
}

typealias AppComponent = ApplicationComponent
