/*
 * Adds a hide_in_native_kiosk flag to publications for version 16. SQLite requires a non-null
 * default when a NOT NULL column is added, so every existing row reads 0.
 */
package com.raltalor.purple.android.catalog.db

import androidx.sqlite.db.SupportSQLiteDatabase

object Migration15To16 : SchemaMigration(15, 16) {

    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL(
            String.format(
                "ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL DEFAULT 0;",
                "publications",
                "hide_in_native_kiosk"
            )
        )
    }
}
