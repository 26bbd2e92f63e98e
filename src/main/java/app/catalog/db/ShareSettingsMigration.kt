package app.catalog.db

import androidx.room.migration.Migration as b_2
import androidx.sqlite.db.SupportSQLiteDatabase as g_2
import com.raltalor.purple.android.commons.persistence.DatabaseMigrations

/**
 * Moves the schema from version 3 to 4.
 */
object ShareSettingsMigration : b_2(3, 4) {
    override fun migrate(database: g_2) {
        // Both new flag columns default to 0, so existing issues have the two share settings off.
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
