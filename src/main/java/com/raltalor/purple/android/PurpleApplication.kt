/*
 * Builds the dependency graph once at process start and injects itself from it. It then wires the
 * lifecycle helper to tracking and lifecycle events, and starts initialization last.
 */
package com.raltalor.purple.android

import android.app.Application
import com.raltalor.purple.android.core.startup.AppInitializationManager
import com.raltalor.purple.android.lifecycle.LifecycleEvent
import com.raltalor.purple.android.tracking.ApplicationLifeCycleHelper
import com.raltalor.purple.android.tracking.PurpleTrackingManager
import javax.inject.Inject

/**
 * Creates the application component, registers the lifecycle helper with its listeners and starts
 * the app's initialization.
 */
class PurpleApplication : Application() {

    /**
     * Set only in onCreate; reading it before then throws.
     */
    lateinit var component: ApplicationComponent
        private set

    @Inject
    lateinit var applicationLifeCycleHelper: ApplicationLifeCycleHelper

    @Inject
    lateinit var trackingManager: PurpleTrackingManager

    @Inject
    lateinit var lifecycleEvents: LifecycleEvent.Source

    @Inject
    lateinit var appInitializationManager: AppInitializationManager

    override fun onCreate() {
        super.onCreate()
        component = DaggerApplicationComponent.factory().create(this)
        component.inject(this)
        // Listeners are added before the helper is registered, so they receive the first
        // activity's callbacks.
        applicationLifeCycleHelper.addListener(trackingManager)
        applicationLifeCycleHelper.addListener(lifecycleEvents)
        registerActivityLifecycleCallbacks(applicationLifeCycleHelper)
        // Runs last, after the component and the lifecycle wiring are in place.
        appInitializationManager.initialize()
    }
}
