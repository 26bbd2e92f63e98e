/*
 * Reads and writes typed values by key in one SharedPreferences instance, fetched once when the
 * manager is built. Each put opens its own editor and commits with apply, which writes to disk in
 * the background; later reads in this process see the value at once.
 */
package com.raltalor.purple.android.config

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * The user's settings, kept in the app's default shared preferences (where the settings screens
 * store them).
 */
class SettingsManager(context: Context) {

    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun getBoolean(key: String, defaultValue: Boolean) = preferences.getBoolean(key, defaultValue)

    fun getInt(key: String, defaultValue: Int) = preferences.getInt(key, defaultValue)

    fun getString(key: String, defaultValue: String?) = preferences.getString(key, defaultValue)

    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()
}
