/*
 * Upgrades schema 14 to 15 by running one DatabaseMigrations chain per table, each naming
 * filtered_by_tags. It covers issues, preview_issues and promo_contents in that order, with
 * foreign key enforcement off while they run.
 */
package com.raltalor.purple.android.catalog.db

import android.database.SQLException
import androidx.sqlite.db.SupportSQLiteDatabase
import com.raltalor.purple.android.commons.persistence.DatabaseMigrations

object Version_14_15_RemoveFields : SchemaMigration(14, 15) {

    override fun migrate(database: SupportSQLiteDatabase) {
        try {
            database.execSQL("PRAGMA foreign_keys=OFF;")
            DatabaseMigrations.table("issues")
                .dropColumnRef("filtered_by_tags")
                .execute(database)
            DatabaseMigrations.table("preview_issues")
                .dropColumnRef("filtered_by_tags")
                .execute(database)
            DatabaseMigrations.table("promo_contents")
                .dropColumnRef("filtered_by_tags")
                .execute(database)
        } catch (exception: SQLException) {
            logger.logErrorWithThrowable(exception) { "Error: ${exception.message}" }
            // The wrapped exception fails the migration, so Room does not open the database. The
            // finally block restores foreign_keys on both paths.
            throw RuntimeException(exception)
        } finally {
            database.execSQL("PRAGMA foreign_keys=ON;")
        }
    }

}
