/*
 * Upgrades schema 25 to 26 by changing the bookmarks id column to TEXT through the
 * DatabaseMigrations table helper.
 */
package database.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.raltalor.purple.android.commons.persistence.DatabaseMigrations

object Migration25To26 : Migration(25, 26) {
    override fun migrate(database: SupportSQLiteDatabase) {
        DatabaseMigrations.forTable("bookmarks").changeColumn(
            "id",
            "TEXT",
            true,
            1
        ).execute(database)
    }
}
