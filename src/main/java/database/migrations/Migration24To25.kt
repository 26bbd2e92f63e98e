/*
 * Upgrades schema 24 to 25 by adding five bookmark columns; sharingEnabled is NOT NULL, so
 * existing rows get 0, while the other four columns stay null.
 */
package database.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object Migration24To25 : Migration(24, 25) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE bookmarks ADD COLUMN pageId TEXT;")
        database.execSQL("ALTER TABLE bookmarks ADD COLUMN pageAlias TEXT;")
        database.execSQL("ALTER TABLE bookmarks ADD COLUMN sharingEnabled INTEGER NOT NULL DEFAULT 0;")
        database.execSQL("ALTER TABLE bookmarks ADD COLUMN sharingText TEXT;")
        database.execSQL("ALTER TABLE bookmarks ADD COLUMN sharingUrl TEXT;")
    }
}
