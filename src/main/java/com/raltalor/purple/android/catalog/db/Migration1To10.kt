/*
 * Jumps from version 1 straight to 10 without copying any rows. It runs dropTable's statement for
 * nine catalog tables and then calls createTables. The tables are listed dependents first, with
 * thumbnails and properties ahead of issues and publications.
 */
package com.raltalor.purple.android.catalog.db

import androidx.sqlite.db.SupportSQLiteDatabase

object Migration1To10 : SchemaMigration(1, 10) {

    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL(dropTable("thumbnails"))
        database.execSQL(dropTable("properties"))
        database.execSQL(dropTable("content_bundles"))
        database.execSQL(dropTable("assets"))
        database.execSQL(dropTable("promo_contents"))
        database.execSQL(dropTable("subscriptions"))
        database.execSQL(dropTable("preview_issues"))
        database.execSQL(dropTable("issues"))
        database.execSQL(dropTable("publications"))
        // recreate the dropped tables right away
        createTables(database)
    }
}
