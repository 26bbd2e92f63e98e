/*
 * Checks how KioskDatabase upgrades old database files. writeOldDatabase first writes a file at a
 * given version with hand-made tables and rows. upgrade then opens it through KioskDatabase.build,
 * which migrates it to version 17. Version 1 is rebuilt empty. Version 9 keeps its rows, with
 * columns dropped or added. The 10-to-11 step is run alone to check foreign keys after table
 * renames.
 */
package com.raltalor.purple.android.catalog.db

import database.openDatabase
import database.rows
import database.writeOldDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KioskDatabaseMigrationTest {

    /**
     * Opening the writable database is what runs the migrations.
     */
    private fun upgrade(name: String) =
        KioskDatabase.build(RuntimeEnvironment.getApplication(), name).openHelper.writableDatabase

    @Test
    fun version1IsRebuiltEmptyAndReaches17() {
        // The single row in this version-1 table must not survive the rebuild.
        writeOldDatabase("v1.db", 1) { db ->
            db.execSQL("CREATE TABLE publications (id TEXT PRIMARY KEY, name TEXT)")
            db.execSQL("INSERT INTO publications VALUES ('p1', 'Old')")
        }
        val db = upgrade("v1.db")
        assertEquals(17, db.version)
        assertEquals(emptyList<Any>(), db.rows("SELECT * FROM publications"))
    }

    @Test
    fun version9KeepsItsRowsThroughTo17() {
        writeOldDatabase("v9.db", 9) { db ->
            SchemaMigration.createTables(db)
            db.execSQL("DROP TABLE thumbnails")
            db.execSQL("CREATE TABLE thumbnails (id TEXT PRIMARY KEY, kind TEXT, url TEXT, issue_id TEXT)")
            db.execSQL("INSERT INTO publications (id, name, version) VALUES ('p1', 'Daily', 3)")
            db.execSQL("INSERT INTO issues (id, publication_id, external_id, alias, product_id, paid) VALUES ('i1', 'p1', 'ext', 'monday', 'prod', 1)")
            db.execSQL("INSERT INTO preview_issues (id, issue_id, name) VALUES ('pv1', 'i1', 'Preview')")
            db.execSQL("INSERT INTO thumbnails VALUES ('t1', 'cover', 'http://t', 'i1')")
            db.execSQL("INSERT INTO properties (id, name, value, issue_id) VALUES ('pr1', 'k', 'v', 'i1')")
        }
        val db = upgrade("v9.db")
        // Only id remains of the publication columns, and the added hide_in_native_kiosk column
        // reads "0". rows returns every value as a string or null.
        assertEquals(listOf(mapOf("id" to "p1", "hide_in_native_kiosk" to "0")), db.rows("SELECT * FROM publications"))
        // The issue keeps id, external_id, alias and product_id, loses publication_id and paid,
        // and gains tags and categories as null.
        assertEquals(
            listOf(mapOf("product_id" to "prod", "id" to "i1", "external_id" to "ext", "alias" to "monday", "tags" to null, "categories" to null)),
            db.rows("SELECT * FROM issues")
        )
        assertEquals(listOf(mapOf("id" to "pv1", "issue_id" to "i1")), db.rows("SELECT * FROM preview_issues"))
        // kind and url are dropped, and the added publication_id column is null for the existing
        // thumbnail.
        assertEquals(listOf(mapOf("id" to "t1", "issue_id" to "i1", "publication_id" to null)), db.rows("SELECT * FROM thumbnails"))
        // Existing properties rows get a null category_id.
        assertEquals(listOf("pr1"), db.rows("SELECT id FROM properties WHERE category_id IS NULL").map { it["id"] })
    }

    /** A SQLite whose renames rewrite the foreign keys of other tables (legacy_alter_table off). */
    @Test
    fun version10KeepsTheParentTablesInItsForeignKeys() {
        val db = openDatabase(null, 10, SchemaMigration::createTables).writableDatabase
        db.execSQL("PRAGMA legacy_alter_table=OFF")
        Migration10To11.migrate(db)
        // After the renames, assets must still refer to the three parent tables by their final
        // names.
        assertEquals(setOf("issues", "preview_issues", "promo_contents"), db.rows("PRAGMA foreign_key_list(assets)").map { it["table"] }.toSet())
    }
}
