/*
 * Upgrades schema 12 to 20 by rebuilding bookmarks and states under new column names: each old
 * table is renamed, the new one is created and the rows are copied across.
 */
package database.migrations

import android.database.SQLException
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object Migration12To20 : Migration(12, 20) {
    override fun migrate(database: SupportSQLiteDatabase) {
        try {
            // Foreign key enforcement is turned off for the renames and copies, and the finally
            // block turns it back on whether or not a statement throws.
            database.execSQL("PRAGMA foreign_keys=OFF;")

            database.execSQL("ALTER TABLE bookmarks RENAME TO bookmarks_old;")
            database.execSQL("CREATE TABLE `bookmarks` (`content_id` VARCHAR , `content_name` VARCHAR , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `note` VARCHAR , `page` INTEGER , `page_label` VARCHAR , `presenter` VARCHAR , `section` VARCHAR , `thumbnail_path` VARCHAR , `title` VARCHAR );")
            // Old subtitle goes into title and old title into section, and presenter is not
            // listed, so it is null in every copied row.
            database.execSQL("INSERT INTO bookmarks(`id`, `content_id`, `content_name`, `section`, `title`, `page`, `page_label`, `note`, `thumbnail_path`) SELECT `bookmarkId`, `issueId`, `issueName`, `title`, `subtitle`, `page`, `page_label`, `note`, `thumbnail` FROM bookmarks_old;")

            database.execSQL("ALTER TABLE states RENAME TO states_old;")
            database.execSQL("CREATE TABLE `states` (`bookmark_id` bookmark_id INTEGER NOT NULL REFERENCES bookmarks(id) ON DELETE CASCADE , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `state_name` VARCHAR NOT NULL , `state_value` VARCHAR NOT NULL );")
            // Each state keeps its id, and its old bookmarkId becomes bookmark_id, which points at
            // the copied bookmarks because they keep their ids.
            database.execSQL("INSERT INTO states(`id`, `state_name`, `state_value`, `bookmark_id`) SELECT `stateId`, `state_name`, `state_value`, `bookmarkId` FROM states_old;")
        } catch (e: SQLException) {
            // SQLException is rethrown wrapped in an unchecked RuntimeException, so the failure
            // propagates out of migrate.
            throw RuntimeException(e)
        } finally {
            database.execSQL("PRAGMA foreign_keys=ON;")
        }
    }
}
