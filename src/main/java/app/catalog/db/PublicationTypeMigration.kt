package app.catalog.db

import H0.b_2
import K0.g_2
import com.raltalor.purple.android.commons.persistence.DatabaseMigrations

/**
 * Moves the schema from version 2 to 3.
 */
object PublicationTypeMigration : b_2(2, 3) {
    override fun a(database: g_2) {
        // Renames the old type values first, so rows already holding the new names are left
        // unchanged.
        database.x(
            //language=sql
            "UPDATE publications SET type = " +
                    "'KIOSK' WHERE type = 'NEWSFEED';"
        )
        database.x(
            //language=sql
            "UPDATE publications SET type = " +
                    "'CHANNEL' WHERE type = 'NEWSSTAND';"
        )
        // Existing issue rows get 'ISSUE' as their type, so the new non-null column never holds
        // null.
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
