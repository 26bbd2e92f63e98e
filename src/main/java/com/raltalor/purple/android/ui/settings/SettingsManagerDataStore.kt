/*
 * Maps the androidx PreferenceDataStore boolean, int and string calls onto SettingsManager, so
 * preference screens read and write through it instead of SharedPreferences; each override passes
 * the key and the default or value through unchanged.
 */
package com.raltalor.purple.android.ui.settings

import androidx.preference.PreferenceDataStore
import com.raltalor.purple.android.config.SettingsManager

/**
 * Backs preferences with [SettingsManager].
 */
class SettingsManagerDataStore(
    private val settingsManager: SettingsManager,
) : PreferenceDataStore() {

    /**
     * Types not overridden here, such as floats, longs and string sets, keep the base class
     * behavior.
     */
    override fun getBoolean(key: String, defaultValue: Boolean) =
        settingsManager.getBoolean(key, defaultValue)

    override fun getInt(key: String, defaultValue: Int) =
        settingsManager.getInt(key, defaultValue)

    override fun getString(key: String, defaultValue: String?) =
        settingsManager.getString(key, defaultValue)

    override fun putBoolean(key: String, value: Boolean) =
        settingsManager.putBoolean(key, value)

    override fun putInt(key: String, value: Int) =
        settingsManager.putInt(key, value)

    override fun putString(key: String, value: String?) =
        settingsManager.putString(key, value)
}
