/*
 * Upgrades schema 13 to 14 by adding content_share_icon_disabled to issues; the DEFAULT 0 fills
 * that column in every existing row.
 */
package com.raltalor.purple.android.catalog.db

import androidx.sqlite.db.SupportSQLiteDatabase

object Version_13_14_ContentShareIcon : SchemaMigration(13, 14) {

    override fun migrate(database: SupportSQLiteDatabase) {
        logger.logInfo { "Adding content_share_icon_disabled to issues table" }
        val alterQuery = java.lang.String.format(
            "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0;",
            "issues",
            "content_share_icon_disabled"
        )
        database.execSQL(alterQuery)
    }
}
