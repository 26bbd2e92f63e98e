package database.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object Migration22To23 : Migration(22, 23) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Keeps the foreign key of states on bookmarks: since 3.26 SQLite rewrites it to the
        // renamed table unless legacy_alter_table is on.
        database.execSQL("PRAGMA legacy_alter_table=ON;")
        // bookmarks_preroom is kept and never dropped here.
        database.execSQL("ALTER TABLE bookmarks RENAME TO bookmarks_preroom;")

        // page is now NOT NULL, so a null page in an old row makes the copy fail.
        database.execSQL("CREATE TABLE IF NOT EXISTS `bookmarks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `content_id` TEXT, `content_name` TEXT, `section` TEXT, `title` TEXT, `page` INTEGER NOT NULL, `page_label` TEXT, `note` TEXT, `thumbnail_path` TEXT, `presenter` TEXT, `state` BLOB)")

        database.execSQL(
            """INSERT INTO bookmarks(`id`, `content_id`, `content_name`, `section`, `title`, `page`, `page_label`, `note`, `thumbnail_path`, `presenter`)
            |SELECT `id`, `content_id`, `content_name`, `section`, `title`, `page`, `page_label`, `note`, `thumbnail_path`, `presenter`
            |FROM bookmarks_preroom;""".trimMargin()
        )
    }
}
