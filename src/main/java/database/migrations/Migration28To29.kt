/*
 * Upgrades schema 28 to 29 by rebuilding bookmarks: the old table is renamed, a new one is created
 * with id as a NOT NULL text primary key, every column is copied over and the old table is
 * dropped.
 */
package database.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object Migration28To29 : Migration(28, 29) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Keeps the foreign key of states on bookmarks: since 3.26 SQLite rewrites it to the
        // renamed table unless legacy_alter_table is on.
        database.execSQL("PRAGMA legacy_alter_table=ON;")
        database.execSQL("ALTER TABLE bookmarks RENAME TO bookmarks_pre29")
        // page is nullable again here, unlike the NOT NULL page created in schema 23.
        database.execSQL("CREATE TABLE `bookmarks` (`id` TEXT NOT NULL, `content_id` TEXT, `content_name` TEXT, `section` TEXT, `title` TEXT, `page` INTEGER, `page_label` TEXT, `note` TEXT, `thumbnail_path` TEXT, `presenter` TEXT, `state` BLOB, `created` INTEGER, `legacy` INTEGER NOT NULL, `pageId` TEXT, `pageAlias` TEXT, `sharingEnabled` INTEGER NOT NULL, `sharingText` TEXT, `sharingUrl` TEXT, `customData` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // The two column lists name the same columns in the same order, so each value lands in its
        // own column; a null id in an old row would fail the NOT NULL key.
        database.execSQL("INSERT INTO bookmarks(`id`, `content_id`, `content_name`, `section`, `title`, `page`, `page_label`, `note`, `thumbnail_path`, `presenter`, `state`, `created`, `legacy`, `pageId`, `pageAlias`, `sharingEnabled`, `sharingText`, `sharingUrl`, `customData`) SELECT `id`, `content_id`, `content_name`, `section`, `title`, `page`, `page_label`, `note`, `thumbnail_path`, `presenter`, `state`, `created`, `legacy`, `pageId`, `pageAlias`, `sharingEnabled`, `sharingText`, `sharingUrl`, `customData` FROM bookmarks_pre29;")
        database.execSQL("DROP TABLE bookmarks_pre29")
    }
}
