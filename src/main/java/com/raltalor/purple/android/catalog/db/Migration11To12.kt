/*
 * Adds an INTEGER forceContentPageShareEnabled column to issues for version 12; existing rows, and
 * new rows that omit it, read 0 rather than NULL.
 */
package com.raltalor.purple.android.catalog.db

import androidx.sqlite.db.SupportSQLiteDatabase

object Migration11To12 : SchemaMigration(11, 12) {

    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL(
            String.format(
                "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0;",
                "issues",
                "forceContentPageShareEnabled"
            )
        )
    }
}
