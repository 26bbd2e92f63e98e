/*
 * Brings five tables to version 6. It adds an INTEGER sort_index column to issues, preview_issues,
 * promo_contents, subscriptions and publications, then copies each row's `index` value into it.
 * All five ALTERs run before any UPDATE. Each UPDATE needs its table to have an `index` column, or
 * the statement fails. The old `index` column is left as it is.
 */
package com.raltalor.purple.android.catalog.db

import androidx.sqlite.db.SupportSQLiteDatabase

object Migration5To6 : SchemaMigration(5, 6) {

    override fun migrate(database: SupportSQLiteDatabase) {
        // Note: "index" is a keyword in SQLite, so it is quoted in backticks
        database.execSQL(
            String.format(
                "ALTER TABLE %s ADD COLUMN %s INTEGER;",
                "issues",
                "sort_index"
            )
        )
        database.execSQL(
            String.format(
                "ALTER TABLE %s ADD COLUMN %s INTEGER;",
                "preview_issues",
                "sort_index"
            )
        )
        database.execSQL(
            String.format(
                "ALTER TABLE %s ADD COLUMN %s INTEGER;",
                "promo_contents",
                "sort_index"
            )
        )
        database.execSQL(
            String.format(
                "ALTER TABLE %s ADD COLUMN %s INTEGER;",
                "subscriptions",
                "sort_index"
            )
        )
        database.execSQL(
            String.format(
                "ALTER TABLE %s ADD COLUMN %s INTEGER;",
                "publications",
                "sort_index"
            )
        )
        // Each UPDATE has no WHERE clause, so it touches every row. A row whose `index` is 3 gets
        // sort_index 3, and a NULL `index` leaves sort_index NULL.
        database.execSQL(
            String.format(
                "UPDATE %s SET %s = `index`",
                "issues",
                "sort_index"
            )
        )
        database.execSQL(
            String.format(
                "UPDATE %s SET %s = `index`",
                "preview_issues",
                "sort_index"
            )
        )
        database.execSQL(
            String.format(
                "UPDATE %s SET %s = `index`",
                "promo_contents",
                "sort_index"
            )
        )
        database.execSQL(
            String.format(
                "UPDATE %s SET %s = `index`",
                "subscriptions",
                "sort_index"
            )
        )
        // The order of the five updates has no effect, because each one reads and writes only its
        // own table.
        database.execSQL(
            String.format(
                "UPDATE %s SET %s = `index`",
                "publications",
                "sort_index"
            )
        )
    }
}
