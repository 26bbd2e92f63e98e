/*
 * Opens the reader's bookmarks database at schema version 31, holding the bookmarks and states
 * tables, and hands out its DAO.
 */
package database.migrations

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The bookmarks of the reader. Older files are upgraded through the migrations of this package.
 */
@Database(entities = [BookmarkEntity::class, BookmarkStateEntity::class], version = 31, exportSchema = false)
abstract class BookmarksDatabase : RoomDatabase() {

    abstract fun bookmarkDao(): BookmarkDao

    companion object {
        /**
         * Each call builds a new database instance on the named file, and Room chains the
         * registered migrations from the file's stored version up to 31.
         */
        fun build(context: Context, name: String): BookmarksDatabase =
            Room.databaseBuilder(context, BookmarksDatabase::class.java, name)
                .addMigrations(
                    Migration11To12, Migration12To20, Migration21To22, Migration22To23, Migration23To24, Migration24To25,
                    Migration25To26, Migration26To27, Migration27To28, Migration28To29, Migration29To30, Migration30To31
                )
                .build()
    }
}
