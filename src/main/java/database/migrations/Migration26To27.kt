/*
 * Upgrades schema 26 to 27 by adding customData as NOT NULL, so existing bookmark rows get the
 * text '{}'.
 */
package database.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object Migration26To27 : Migration(26, 27) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE `bookmarks` ADD COLUMN `customData` TEXT NOT NULL DEFAULT '{}'")
    }
}
