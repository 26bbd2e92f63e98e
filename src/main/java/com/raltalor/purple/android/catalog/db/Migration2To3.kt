/*
 * Adds a nullable SMALLINT locked column to issues for version 3; because no default is given,
 * every existing issue gets NULL.
 */
package com.raltalor.purple.android.catalog.db

import androidx.sqlite.db.SupportSQLiteDatabase

object Migration2To3 : SchemaMigration(2, 3) {

    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL(
            String.format(
                "ALTER TABLE %s ADD COLUMN %s SMALLINT;",
                "issues",
                "locked"
            )
        )
    }
}
