/*
 * Upgrades schema 29 to 30 by adding issue_type to bookmarks with the default 'ISSUE', then
 * reading each row's presenter and writing the matching type back by id.
 */
package database.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object Migration29To30 : Migration(29, 30) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE bookmarks ADD COLUMN `issue_type` TEXT NOT NULL DEFAULT 'ISSUE'")

        // set the correct issue type for all bookmarks
        database.query("SELECT id, presenter FROM bookmarks;").use { cursor ->
            while (cursor.moveToNext()) {
                // get bookmark id
                val id = cursor.getString(cursor.getColumnIndexOrThrow("id"))

                // Check presenter name to define the issue type.
                val presenterColumnIndex = cursor.getColumnIndexOrThrow("presenter")
                val presenter = if (cursor.isNull(presenterColumnIndex)) {
                    null
                } else {
                    cursor.getString(presenterColumnIndex)
                }
                // Rows with a null or blank presenter keep the column default 'ISSUE'.
                if (presenter.isNullOrBlank()) {
                    continue
                }

                // Only ChannelContentPresenter maps to ARTICLE; KioskContentPresenter and any
                // other name map to ISSUE, so a row with ChannelContentPresenter gets ARTICLE.
                val issueType = when (presenter) {
                    "KioskContentPresenter" -> "ISSUE"
                    "ChannelContentPresenter" -> "ARTICLE"
                    else -> "ISSUE"
                }

                // The values are passed as bound arguments, so the text id needs no quoting in the
                // SQL.
                database.execSQL(
                    "UPDATE bookmarks SET `issue_type` = ? WHERE `id` = ?;",
                    arrayOf(issueType, id)
                )
            }
        }
    }
}
