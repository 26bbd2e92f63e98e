/*
 * Rebuilding happens through a builder. The companion factory names the table, and addColumn,
 * dropColumn and changeColumn only record the wanted changes in three collections. execute then
 * reads the live schema, applies the recorded changes to it and runs the rebuild statements on the
 * given database. Nothing touches the database before execute, and execute does not clear the
 * recorded changes.
 */
package com.raltalor.purple.android.commons.persistence

import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Changes the columns of one table by rebuilding it, since SQLite has no DROP COLUMN or column type
 * change: a new table is created from PRAGMA table_info with the changes applied, the rows are
 * copied, the old table is dropped and the new one takes its name. Indices and foreign keys are kept
 * unless they use a dropped column. Dropping a column the table does not have changes nothing.
 */
class DatabaseMigrations private constructor(private val tableName: String) {

    private class Column(
        val name: String,
        val type: String,
        val notNull: Boolean,
        val primaryKeyPosition: Int,
        val defaultValue: String?
    ) {
        /**
         * For example, id, INTEGER, notNull true and default 0 give `id` INTEGER NOT NULL DEFAULT
         * 0. The default is pasted in as SQL text, so a string default must keep its quotes. The
         * primary key is left out here and added by execute as a table constraint.
         */
        fun definition() = "`$name` $type" + (if (notNull) " NOT NULL" else "") +
            (defaultValue?.let { " DEFAULT $it" } ?: "")
    }

    /**
     * Matched by name against the existing columns in execute, so a name the table lacks matches
     * nothing.
     */
    private val droppedColumns = mutableSetOf<String>()
    /**
     * Keyed by existing column name, so a later changeColumn for the same name replaces the
     * earlier one. The name cannot change, and a name not in the table is ignored.
     */
    private val changedColumns = mutableMapOf<String, Column>()
    /**
     * Appended after the kept columns in call order and left out of the row copy. An added NOT
     * NULL column therefore needs a default, or copying a non-empty table fails.
     */
    private val addedColumns = mutableListOf<Column>()

    fun addColumn(name: String, type: String, notNull: Boolean, primaryKeyPosition: Int, defaultValue: String?) =
        apply { addedColumns += Column(name, type, notNull, primaryKeyPosition, defaultValue) }

    fun dropColumn(name: String) = apply { droppedColumns += name }

    /**
     * Same as dropColumn.
     */
    fun dropColumnRef(name: String) = dropColumn(name)

    /**
     * The change carries no default: execute keeps the old column's default for it.
     */
    fun changeColumn(name: String, type: String, notNull: Boolean, primaryKeyPosition: Int) =
        apply { changedColumns[name] = Column(name, type, notNull, primaryKeyPosition, null) }

    fun execute(database: SupportSQLiteDatabase) {
        // Read columns follow table_info's layout: 1 name, 2 type, 3 notnull, 4 dflt_value, 5 pk.
        val oldColumns = database.query("PRAGMA table_info(`$tableName`)").use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }.map {
                Column(it.getString(1), it.getString(2), it.getInt(3) != 0, it.getInt(5), it.getString(4))
            }.toList()
        }
        val keptColumns = oldColumns.filter { it.name !in droppedColumns }
        // A changed column keeps its place among the old columns, and added columns always come
        // last.
        val newColumns = keptColumns.map { old ->
            changedColumns[old.name]?.let { Column(it.name, it.type, it.notNull, it.primaryKeyPosition, old.defaultValue) } ?: old
        } + addedColumns
        // Only the old, undropped columns are in this set. It decides which foreign keys and
        // indices survive.
        val keptNames = keptColumns.map { it.name }.toSet()

        val definitions = newColumns.map { it.definition() }.toMutableList()
        // Keys are sorted by position, so a (pk 2) and b (pk 1) give PRIMARY KEY(`b`, `a`).
        // Changing a column with position 0 takes it out of the key.
        newColumns.filter { it.primaryKeyPosition > 0 }.sortedBy { it.primaryKeyPosition }.takeIf { it.isNotEmpty() }?.let { keys ->
            definitions += "PRIMARY KEY(${keys.joinToString { "`${it.name}`" }})"
        }
        definitions += foreignKeys(database).filter { keptNames.containsAll(it.first) }.map { it.second }
        // Indices are read before the table is dropped, since the drop removes them. sql IS NOT
        // NULL leaves out SQLite's automatic indices, which have no CREATE statement to replay.
        val indices = database.query(
            "SELECT name, sql FROM sqlite_master WHERE type = 'index' AND tbl_name = ? AND sql IS NOT NULL",
            arrayOf(tableName)
        ).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }.map { it.getString(0) to it.getString(1) }.toList()
        }.filter { (name, _) -> keptNames.containsAll(indexColumns(database, name)) }

        // Only kept columns are copied, named alike on both sides. Changed columns keep their
        // names, so their data carries over under the new type.
        val copied = keptColumns.joinToString { "`${it.name}`" }
        // Create, copy, drop and rename must run in this order, since dropping before the copy
        // would lose the rows. A table named tableName_new must not exist yet.
        database.execSQL("CREATE TABLE `${tableName}_new` (${definitions.joinToString()})")
        database.execSQL("INSERT INTO `${tableName}_new` ($copied) SELECT $copied FROM `$tableName`")
        database.execSQL("DROP TABLE `$tableName`")
        database.execSQL("ALTER TABLE `${tableName}_new` RENAME TO `$tableName`")
        // Replayed after the rename, so each CREATE INDEX statement finds its table under the old
        // name again.
        indices.forEach { database.execSQL(it.second) }
    }

    /** Each foreign key of the table as its child columns and its table constraint. */
    private fun foreignKeys(database: SupportSQLiteDatabase) =
        database.query("PRAGMA foreign_key_list(`$tableName`)").use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }.map {
                // Keeps id, table, from, to, on_update and on_delete of each foreign_key_list row.
                // A key over several columns spans several rows sharing one id, which groupBy
                // joins.
                listOf(it.getString(0), it.getString(2), it.getString(3), it.getString(4), it.getString(5), it.getString(6))
            }.toList()
        }.groupBy { it[0] }.values.map { rows ->
            val from = rows.map { it[2] }
            // to is null where the key refers to the parent's primary key implicitly, and then the
            // column list is left out. For example, from (a, b) into p (x, y) with CASCADE gives
            // FOREIGN KEY(`a`, `b`) REFERENCES `p`(`x`, `y`) ON UPDATE CASCADE ON DELETE CASCADE.
            val to = rows.mapNotNull { it[3] }.joinToString { "`$it`" }
            from to "FOREIGN KEY(${from.joinToString { "`$it`" }}) REFERENCES `${rows[0][1]}`" +
                (if (to.isEmpty()) "" else "($to)") + " ON UPDATE ${rows[0][4]} ON DELETE ${rows[0][5]}"
        }

    private fun indexColumns(database: SupportSQLiteDatabase, indexName: String) =
        database.query("PRAGMA index_info(`$indexName`)").use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }.map { it.getString(2) }.toList()
        }

    /**
     * Three names for one factory, each giving a new, empty builder.
     */
    companion object {
        fun table(tableName: String) = DatabaseMigrations(tableName)

        fun forTable(tableName: String) = table(tableName)

        fun alterTable(tableName: String) = table(tableName)
    }
}
