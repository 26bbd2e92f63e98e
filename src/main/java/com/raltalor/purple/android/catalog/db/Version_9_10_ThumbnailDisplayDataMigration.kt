/*
 * Upgrades schema 9 to 10 by rebuilding thumbnails so it gains a publication_id column linked to
 * publications. The old table is renamed aside, a new one is created, the shared columns are
 * copied over, and the old table is dropped. Foreign keys are disabled during the rebuild and
 * re-enabled in finally.
 */
package com.raltalor.purple.android.catalog.db

import android.database.SQLException
import androidx.sqlite.db.SupportSQLiteDatabase

object Version_9_10_ThumbnailDisplayDataMigration : SchemaMigration(9, 10) {

    override fun migrate(database: SupportSQLiteDatabase) {
        try {
            database.execSQL("PRAGMA foreign_keys=OFF;")
            val thumbnailRenameQuery = java.lang.String.format("ALTER TABLE %s RENAME TO %s;", "thumbnails", "thumbnails_old")
            database.execSQL(thumbnailRenameQuery)
            database.execSQL("CREATE TABLE IF NOT EXISTS thumbnails\n(\n    id TEXT PRIMARY KEY,\n    kind TEXT,\n    url TEXT,\n    issue_id TEXT,\n    publication_id TEXT,\n    FOREIGN KEY (issue_id) REFERENCES issues(id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED,\n    FOREIGN KEY (publication_id) REFERENCES publications(id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED\n);")
            // publication_id is not in the column list, so every copied row gets NULL there. If
            // thumbnails_old lacks any of the four named columns, this statement fails and the
            // migration is aborted.
            val sqlInsertThumbnails =
                "INSERT INTO thumbnails(`id`, `kind`, `url`, `issue_id`) SELECT `id`, `kind`, `url`, `issue_id` FROM thumbnails_old;"
            database.execSQL(sqlInsertThumbnails)
            database.execSQL(SchemaMigration.dropTable("thumbnails_old"))
        } catch (exception: SQLException) {
            logger.logErrorWithThrowable(exception) { "Error: ${exception.message}" }
            throw RuntimeException(exception)
        } finally {
            database.execSQL("PRAGMA foreign_keys=ON;")
        }
    }
}
