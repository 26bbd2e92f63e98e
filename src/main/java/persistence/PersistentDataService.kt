package persistence

import android.content.Context

/**
 * Values that outlive the app's process, kept in the app's shared preferences.
 */
class PersistentDataService(context: Context) {

    private val preferences = context.getSharedPreferences("persistent_data", Context.MODE_PRIVATE)

    fun getString(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)

    fun putString(key: String, value: String) {
        // apply() writes to disk in the background, and reads see the new value at once.
        preferences.edit().putString(key, value).apply()
    }
}
