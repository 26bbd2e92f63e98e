package database.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.File

object Migration23To24 : Migration(23, 24) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // add new columns
        database.execSQL("ALTER TABLE bookmarks ADD COLUMN created INTEGER;")
        // The NOT NULL column needs a default so that ALTER TABLE can fill the existing rows.
        database.execSQL("ALTER TABLE bookmarks ADD COLUMN legacy INTEGER NOT NULL DEFAULT 0;")

        // mark all existing bookmarks as legacy
        database.execSQL("UPDATE bookmarks SET `legacy` = '1';")

        // new titles & sections text
        database.execSQL("UPDATE bookmarks SET `title` = `section` WHERE `presenter` = 'ChannelContentPresenter';")
        // title must be copied from section first, because this line overwrites section.
        database.execSQL("UPDATE bookmarks SET `section` = `content_name` WHERE `presenter` = 'ChannelContentPresenter';")
        database.execSQL("UPDATE bookmarks SET `section` = `content_name` WHERE `presenter` = 'KioskContentPresenter';")

        // read thumbnail path from all bookmarks and use the thumbnail date as created date for the bookmark
        database.query("SELECT * FROM bookmarks;").use { cursor ->
            while (cursor.moveToNext()) {
                // get bookmark id
                val id = cursor.getLong(cursor.getColumnIndexOrThrow("id"))

                // get thumbnail file from database
                val thumbnailPathColumnIndex = cursor.getColumnIndexOrThrow("thumbnail_path")
                // Null and blank paths are skipped, so created stays null for those rows.
                val thumbnailPath = if (cursor.isNull(thumbnailPathColumnIndex)) {
                    null
                } else {
                    cursor.getString(thumbnailPathColumnIndex)
                }
                if (thumbnailPath.isNullOrBlank()) {
                    continue
                }

                val thumbnail = File(thumbnailPath)
                // created comes from the file's modification time in epoch milliseconds. Bookmarks
                // whose thumbnail file is missing keep a null created.
                if (thumbnail.exists()) {
                    database.execSQL("UPDATE bookmarks SET `created` = ${thumbnail.lastModified()} WHERE `id` = $id;")
                }
            }
        }
    }
}
