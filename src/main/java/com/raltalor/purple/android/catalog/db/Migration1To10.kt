package com.raltalor.purple.android.catalog.db

import androidx.sqlite.db.SupportSQLiteDatabase

object Migration1To10 : SchemaMigration(1, 10) {

    override fun migrate(database: SupportSQLiteDatabase) {
        // Children are dropped before their parents, so no table is dropped while rows elsewhere
        // still reference it.
        database.execSQL(dropTableStatement("thumbnails"))
        database.execSQL(dropTableStatement("properties"))
        database.execSQL(dropTableStatement("content_bundles"))
        database.execSQL(dropTableStatement("assets"))
        database.execSQL(dropTableStatement("promo_contents"))
        database.execSQL(dropTableStatement("subscriptions"))
        database.execSQL(dropTableStatement("preview_issues"))
        database.execSQL(dropTableStatement("issues"))
        database.execSQL(dropTableStatement("publications"))
        // recreate the dropped tables right away
        recreateSchema(database)
    }
}
