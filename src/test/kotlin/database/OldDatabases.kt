package database

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import org.robolectric.RuntimeEnvironment

/** Opens the database file [name] (in memory when null), made by [create] at [version] when new. */
fun openDatabase(name: String?, version: Int, create: (SupportSQLiteDatabase) -> Unit): SupportSQLiteOpenHelper =
    FrameworkSQLiteOpenHelperFactory().create(
        SupportSQLiteOpenHelper.Configuration.builder(RuntimeEnvironment.getApplication()).name(name)
            .callback(object : SupportSQLiteOpenHelper.Callback(version) {
                // create runs only when the file is new.
                override fun onCreate(db: SupportSQLiteDatabase) = create(db)
                // An existing file at an older version is left as it is.
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
            }).build()
    )

/** Writes an old database file at [version] for a Room database to upgrade. */
fun writeOldDatabase(name: String, version: Int, create: (SupportSQLiteDatabase) -> Unit) =
    openDatabase(name, version, create).run { writableDatabase; close() }

/** The rows of [sql], each as its columns' values by name. */
fun SupportSQLiteDatabase.rows(sql: String): List<Map<String, Any?>> = query(sql).use { cursor ->
    generateSequence { if (cursor.moveToNext()) cursor else null }.map {
        // The rows are read inside use, before the cursor closes. The sequence ends at the first
        // failed moveToNext.
        cursor.columnNames.associateWith { name ->
            val index = cursor.getColumnIndex(name)
            // Every non-null value is read as a string, so numbers come back as text.
            if (cursor.isNull(index)) null else cursor.getString(index)
        }
    }.toList()
}
