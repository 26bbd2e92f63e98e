/*
 * Moves the catalog schema from version 2 to 3. It renames two stored publication type values and
 * adds a type column to issues.
 */
package app.catalog.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.raltalor.purple.android.commons.persistence.DatabaseMigrations

object PublicationTypeMigration : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Only rows holding the old value change; rows with other types keep theirs.
        database.execSQL(
            //language=sql
            "UPDATE catalog_publications SET type = " +
                    "'KIOSK' WHERE type = 'NEWSFEED';"
        )
        database.execSQL(
            //language=sql
            "UPDATE catalog_publications SET type = " +
                    "'CHANNEL' WHERE type = 'NEWSSTAND';"
        )
        // Existing issue rows take the default 'ISSUE' in the new column.
        DatabaseMigrations.alterTable("issues")
            .addColumn(
                "type",
                "TEXT",
                true,
                0,
                "'ISSUE'"
            )
            .execute(database)
    }
}
