package database.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Rename the bookmark column `content_id` to `issue_id` while keeping existing data.
 */
object Migration30To31 : Migration(30, 31) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // SQLite table rebuild: rename the old table, create the new one, copy the rows, drop the
        // old table.
        // Keeps the foreign key of states on bookmarks: since 3.26 SQLite rewrites it to the
        // renamed table unless legacy_alter_table is on.
        database.execSQL("PRAGMA legacy_alter_table=ON;")
        database.execSQL("ALTER TABLE bookmarks RENAME TO bookmarks_pre31")
        // Apart from issue_id, the columns, types and constraints follow the schema set in the
        // pre-29 rebuild plus issue_type.
        database.execSQL("CREATE TABLE `bookmarks` (`id` TEXT NOT NULL, `issue_id` TEXT, `content_name` TEXT, `issue_type` TEXT NOT NULL, `section` TEXT, `title` TEXT, `page` INTEGER, `page_label` TEXT, `note` TEXT, `thumbnail_path` TEXT, `presenter` TEXT, `state` BLOB, `created` INTEGER, `legacy` INTEGER NOT NULL, `pageId` TEXT, `pageAlias` TEXT, `sharingEnabled` INTEGER NOT NULL, `sharingText` TEXT, `sharingUrl` TEXT, `customData` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // The old content_id values go into issue_id. Every other column is copied by the same
        // name.
        database.execSQL("INSERT INTO bookmarks(`id`, `issue_id`, `content_name`, `issue_type`, `section`, `title`, `page`, `page_label`, `note`, `thumbnail_path`, `presenter`, `state`, `created`, `legacy`, `pageId`, `pageAlias`, `sharingEnabled`, `sharingText`, `sharingUrl`, `customData`) SELECT `id`, `content_id`, `content_name`, `issue_type`, `section`, `title`, `page`, `page_label`, `note`, `thumbnail_path`, `presenter`, `state`, `created`, `legacy`, `pageId`, `pageAlias`, `sharingEnabled`, `sharingText`, `sharingUrl`, `customData` FROM bookmarks_pre31;")
        database.execSQL("DROP TABLE bookmarks_pre31")
    }
}
