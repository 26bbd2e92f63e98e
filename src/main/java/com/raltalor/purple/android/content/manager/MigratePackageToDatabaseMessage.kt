/*
 * Log message showing the raw package JSON whose move into the database starts.
 */
package com.raltalor.purple.android.content.manager

import org.json.JSONObject

internal class MigratePackageToDatabaseMessage(private val json: JSONObject) : () -> Any {

    override fun invoke(): Any {
        return "Migrate $json to database"
    }
}
