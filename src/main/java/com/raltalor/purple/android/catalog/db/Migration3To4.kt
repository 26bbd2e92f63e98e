/*
 * Adds a nullable VARCHAR external_id column to issues for version 4; SQLite gives it text
 * affinity, and existing rows read NULL.
 */
package com.raltalor.purple.android.catalog.db

import androidx.sqlite.db.SupportSQLiteDatabase

object Migration3To4 : SchemaMigration(3, 4) {

    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL(
            String.format(
                "ALTER TABLE %s ADD COLUMN %s VARCHAR;",
                "issues",
                "external_id"
            )
        )
    }
}
