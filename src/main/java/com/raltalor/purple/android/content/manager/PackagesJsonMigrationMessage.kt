/*
 * Log message, made on invoke, saying that a storage holds packages.json and migration starts.
 */
package com.raltalor.purple.android.content.manager

import com.raltalor.purple.android.content.manager.database.Storage

internal class PackagesJsonMigrationMessage(private val storage: Storage) : () -> Any {

    override fun invoke(): Any {
        return "packages.json exists in $storage - doing migration"
    }
}
