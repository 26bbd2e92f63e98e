/*
 * Fans each lifecycle callback out to every listener in the order they were added. It also keeps a
 * count of started activities to signal foreground and background. Switching between activities
 * gives no background signal, because the new activity starts before the old one stops.
 */
package com.raltalor.purple.android.tracking

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Passes the activity lifecycle on to its listeners and tells them when the app enters the
 * foreground (its first activity starts) or the background (its last started activity stops).
 * The app registers it with Application.registerActivityLifecycleCallbacks.
 */
class ApplicationLifeCycleHelper : Application.ActivityLifecycleCallbacks {

    interface Listener {
        fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?)
        fun onActivityStarted(activity: Activity)
        fun onActivityResumed(activity: Activity)
        fun onActivityPaused(activity: Activity)
        fun onActivityStopped(activity: Activity)
        fun onActivitySaveInstanceState(activity: Activity, outState: Bundle)
        fun onActivityDestroyed(activity: Activity)
        fun applicationEnteredBackground()
        fun applicationEnteredForeground()
    }

    /**
     * Copy-on-write, so adding a listener during a callback loop does not disturb that loop.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    private var startedActivities = 0

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) =
        listeners.forEach { it.onActivityCreated(activity, savedInstanceState) }

    override fun onActivityStarted(activity: Activity) {
        // Post-increment tests the old count, so only the start from 0 to 1 signals foreground,
        // and it does so before the start itself is passed on.
        if (startedActivities++ == 0) listeners.forEach { it.applicationEnteredForeground() }
        listeners.forEach { it.onActivityStarted(activity) }
    }

    override fun onActivityResumed(activity: Activity) = listeners.forEach { it.onActivityResumed(activity) }

    override fun onActivityPaused(activity: Activity) = listeners.forEach { it.onActivityPaused(activity) }

    override fun onActivityStopped(activity: Activity) {
        listeners.forEach { it.onActivityStopped(activity) }
        // Pre-decrement tests the new count. Example: A starts (1), B starts (2), A stops (1), B
        // stops (0); this gives one background signal, sent after B's stop.
        if (--startedActivities == 0) listeners.forEach { it.applicationEnteredBackground() }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) =
        listeners.forEach { it.onActivitySaveInstanceState(activity, outState) }

    override fun onActivityDestroyed(activity: Activity) = listeners.forEach { it.onActivityDestroyed(activity) }
}
