/*
 * Moves issues, preview_issues and promo_contents to version 5 by adding an INTEGER
 * publication_date column to each and filling it from that row's pub_date text. The three ALTERs
 * must run before the UPDATEs that write the new column. pub_date itself is left in place.
 */
package com.raltalor.purple.android.catalog.db

import androidx.sqlite.db.SupportSQLiteDatabase

object Migration4To5 : SchemaMigration(4, 5) {

    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL(
            String.format(
                "ALTER TABLE %s ADD COLUMN %s INTEGER;",
                "issues",
                "publication_date"
            )
        )
        database.execSQL(
            String.format(
                "ALTER TABLE %s ADD COLUMN %s INTEGER;",
                "preview_issues",
                "publication_date"
            )
        )
        database.execSQL(
            String.format(
                "ALTER TABLE %s ADD COLUMN %s INTEGER;",
                "promo_contents",
                "publication_date"
            )
        )
        // strftime('%s') yields seconds since the epoch; %% keeps it out of the format arguments
        database.execSQL(
            String.format(
                "UPDATE %1\$s SET publication_date = (SELECT strftime('%%s', pub_date)*1000 FROM %1\$s AS i WHERE %1\$s.id = i.id)",
                "issues"
            )
        )
        // The subquery finds the same row by id and converts its pub_date. For example,
        // '1970-01-02 00:00:00' gives the strftime result '86400', and multiplying by 1000 stores
        // 86400000.
        database.execSQL(
            String.format(
                "UPDATE %1\$s SET publication_date = (SELECT strftime('%%s', pub_date)*1000 FROM %1\$s AS i WHERE %1\$s.id = i.id)",
                "preview_issues"
            )
        )
        // A NULL or unparseable pub_date makes strftime return NULL, so publication_date stays
        // NULL for that row.
        database.execSQL(
            String.format(
                "UPDATE %1\$s SET publication_date = (SELECT strftime('%%s', pub_date)*1000 FROM %1\$s AS i WHERE %1\$s.id = i.id)",
                "promo_contents"
            )
        )
    }
}
