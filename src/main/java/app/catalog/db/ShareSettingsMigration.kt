/*
 * Moves the catalog schema from version 3 to 4 by adding two integer flag columns to the issues
 * table.
 */
package app.catalog.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.raltalor.purple.android.commons.persistence.DatabaseMigrations

object ShareSettingsMigration : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Both columns are added in one builder chain, which execute runs. Existing rows get the
        // default '0', which Room reads as false for a Boolean field.
        DatabaseMigrations.alterTable("issues")
            .addColumn(
                "forceContentPageShareEnabled",
                "INTEGER",
                true,
                0,
                "'0'"
            )
            .addColumn(
                "contentShareIconDisabled",
                "INTEGER",
                true,
                0,
                "'0'"
            )
            .execute(database)
    }
}
