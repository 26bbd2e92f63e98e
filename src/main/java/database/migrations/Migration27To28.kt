package database.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import content.normalizeContentId

object Migration27To28 : Migration(27, 28) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // replace the content id of all bookmarks with its normalized form
        database.query("SELECT * FROM bookmarks;").use { cursor ->
            while (cursor.moveToNext()) {
                // get bookmark id
                val id = cursor.getString(cursor.getColumnIndexOrThrow("id"))

                // if content id is blank, the row is left as it is, otherwise
                // we replace the column content with the massaged one
                val contentIdColumnIndex = cursor.getColumnIndexOrThrow("content_id")
                // Null and blank content ids are left untouched.
                val contentId = if (cursor.isNull(contentIdColumnIndex)) {
                    null
                } else {
                    cursor.getString(contentIdColumnIndex)
                }
                if (contentId.isNullOrBlank()) {
                    continue
                }

                // Bound arguments keep the content id text out of the SQL string.
                database.execSQL(
                    "UPDATE bookmarks SET `content_id` = ? WHERE `id` = ?;",
                    arrayOf(contentId.normalizeContentId(), id)
                )
            }
        }
    }
}
