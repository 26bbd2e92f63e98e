/*
 * A tracking switch that injects its dependencies from the hosting activity's component during
 * construction. It then routes its persisted value through the injected SettingsManagerDataStore
 * and sets its initial checked state.
 */
package com.raltalor.purple.android.ui.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.SwitchPreferenceCompat
import com.raltalor.purple.android.R
import com.raltalor.purple.android.HasPurpleActivityComponent
import com.raltalor.purple.android.tracking.TrackingManager
import javax.inject.Inject
import util.getActivity

class TrackingPreference @JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = androidx.preference.R.attr.switchPreferenceCompatStyle, defStyleRes: Int = 0) :
    SwitchPreferenceCompat(context, attrs, defStyleAttr, defStyleRes) {

    @Inject
    lateinit var settingsManagerDataStore: SettingsManagerDataStore

    @Inject
    lateinit var trackingManager: TrackingManager

    init {
        // Injection must come first, because the next lines read both lateinit fields.
        injectDependencies(context)

        preferenceDataStore = settingsManagerDataStore
        val defaultValue = context.resources.getBoolean(R.bool.trackingDefault)
        // The switch starts checked when tracking is enabled or the resource default is true, so a
        // true default always shows it on.
        isChecked = trackingManager.isTrackingEnabled || defaultValue
    }

    private fun injectDependencies(context: Context) {
        val activity = getActivity(context)
        // Only activities implementing HasPurpleActivityComponent can host this preference; any
        // other host makes construction throw.
        if (activity is HasPurpleActivityComponent) {
            activity.purpleActivityComponent.inject(this)
        } else {
            throw IllegalArgumentException("Cannot use outside of PurpleBaseActivity")
        }
    }
}
