/*
 * Builds a version-1 database with a parent and a child table, two indices, a cascading foreign
 * key and one row each. It then rebuilds child with the DatabaseMigrations table builder. schema()
 * reads the child's columns, its CREATE INDEX indices and its foreign keys, so each test can
 * compare the whole structure after the change.
 */
package com.raltalor.purple.android.commons.persistence

import database.openDatabase
import database.rows
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseMigrationsTest {

    private val db = openDatabase(null, 1) { db ->
        db.execSQL("CREATE TABLE parent (id TEXT PRIMARY KEY)")
        db.execSQL("CREATE TABLE child (id TEXT NOT NULL, note TEXT, size INTEGER NOT NULL DEFAULT 4, parent_id TEXT, PRIMARY KEY(id), FOREIGN KEY(parent_id) REFERENCES parent(id) ON DELETE CASCADE)")
        db.execSQL("CREATE INDEX index_child_note ON child (note)")
        db.execSQL("CREATE UNIQUE INDEX index_child_size_parent_id ON child (size, parent_id)")
        db.execSQL("INSERT INTO parent VALUES ('p')")
        db.execSQL("INSERT INTO child VALUES ('c', 'hello', 9, 'p')")
    }.writableDatabase

    /**
     * Each column is listed as name, type, not-null flag, default and primary-key position, all
     * read as strings or null.
     */
    private fun schema() = listOf(
        db.rows("PRAGMA table_info(child)").map { listOf(it["name"], it["type"], it["notnull"], it["dflt_value"], it["pk"]) },
        db.rows("PRAGMA index_list(child)").filter { it["origin"] == "c" }.map { it["name"] },
        db.rows("PRAGMA foreign_key_list(child)").map { listOf(it["table"], it["from"], it["to"], it["on_delete"]) }
    )

    @Test
    fun droppingAColumnKeepsTheOtherColumnsRowsIndicesAndForeignKeys() {
        // Dropping note also drops index_child_note, which uses it. A repeated drop and the
        // unknown column "missing" do not fail the rebuild.
        DatabaseMigrations.table("child").dropColumn("note").dropColumnRef("note").dropColumn("missing").execute(db)
        assertEquals(
            listOf(
                listOf(listOf("id", "TEXT", "1", null, "1"), listOf("size", "INTEGER", "1", "4", "0"), listOf("parent_id", "TEXT", "0", null, "0")),
                listOf("index_child_size_parent_id"),
                listOf(listOf("parent", "parent_id", "id", "CASCADE"))
            ),
            schema()
        )
        // The row keeps its other values, with size still 9 rather than the default 4.
        assertEquals(listOf(mapOf("id" to "c", "size" to "9", "parent_id" to "p")), db.rows("SELECT * FROM child"))
    }

    @Test
    fun droppingAKeyColumnDropsItsIndexAndForeignKey() {
        // Dropping parent_id also removes the unique index on (size, parent_id) and the foreign
        // key built on it.
        DatabaseMigrations.table("child").dropColumn("parent_id").execute(db)
        assertEquals(listOf("index_child_note"), schema()[1])
        assertEquals(emptyList<Any>(), schema()[2])
    }

    @Test
    fun changedAndAddedColumnsTakeTheirNewDefinition() {
        // table and forTable both start the same builder here. size becomes a nullable TEXT column
        // and keeps its default 4.
        DatabaseMigrations.forTable("child").changeColumn("size", "TEXT", false, 0)
            .addColumn("kind", "TEXT", true, 0, "'ISSUE'").execute(db)
        assertEquals(listOf("size", "TEXT", "0", "4", "0"), schema()[0][2])
        // The added column goes last, and the existing row receives its default 'ISSUE'.
        assertEquals(listOf("kind", "TEXT", "1", "'ISSUE'", "0"), schema()[0][4])
        assertEquals(mapOf("id" to "c", "note" to "hello", "size" to "9", "parent_id" to "p", "kind" to "ISSUE"), db.rows("SELECT * FROM child").single())
    }
}
