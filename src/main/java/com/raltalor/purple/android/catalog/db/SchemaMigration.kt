/*
 * Gives every catalog migration a common base. The constructor passes its version pair to Room's
 * Migration, each subclass object overrides migrate, and the subclasses reach the companion's
 * logger by its simple name. The companion also offers createTables, which lays down ten catalog
 * tables with their foreign keys. It offers dropTable too, which only builds a DROP statement; the
 * caller still has to run it.
 */
package com.raltalor.purple.android.catalog.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.logging.LoggerHolder
import java.util.Locale

/**
 * Base class for all schema migrations of the catalog database.
 */
abstract class SchemaMigration(startVersion: Int, endVersion: Int) :
    Migration(startVersion, endVersion) {
    companion object : LoggerHolder() {
        /**
         * Tables are created parent first: publications, then issues, preview_issues and
         * subscriptions. Next come promo_contents, then the tables that may point at any of them,
         * so every table named in a REFERENCES clause already exists by then.
         */
        fun createTables(database: SupportSQLiteDatabase) {
            // No column is NOT NULL, and a TEXT primary key is not a rowid alias, so SQLite
            // accepts NULL ids here. Every foreign key is DEFERRABLE INITIALLY DEFERRED, so
            // references are checked only at commit.
            database.execSQL("CREATE TABLE IF NOT EXISTS publications\n(\n    id TEXT PRIMARY KEY,\n    sort_index INTEGER,\n    version INTEGER,\n    current_issue_id TEXT,\n    print_subscription_enabled INTEGER,\n    free_consumable INTEGER,\n    free_consumption_days INTEGER,\n    display_description TEXT,\n    display_name TEXT,\n    name TEXT,\n    locale TEXT,\n    thumbnail_url TEXT\n);")
            // With foreign_keys on, ON DELETE CASCADE chains through the tables. For example,
            // deleting publication p1 removes its issues, then those issues' preview issues, and
            // then the assets and bundles of both.
            database.execSQL("CREATE TABLE IF NOT EXISTS issues\n(\n    id TEXT PRIMARY KEY,\n    external_id TEXT,\n    paid INTEGER,\n    locked INTEGER,\n    publication_id TEXT,\n    sort_index INTEGER,\n    version INTEGER,\n    coming_soon INTEGER,\n    content_length INTEGER,\n    publication_date INTEGER,\n    number_of_pages INTEGER,\n    filtered_by_tags INTEGER,\n    product_id TEXT,\n    display_description TEXT,\n    display_name TEXT,\n    name TEXT,\n    locale TEXT,\n    thumbnail_url TEXT,\n    alias TEXT,\n    forceContentPageShareEnabled INTEGER,\n    FOREIGN KEY (publication_id) REFERENCES publications(id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED\n);")
            database.execSQL("CREATE TABLE IF NOT EXISTS preview_issues\n(\n    id TEXT PRIMARY KEY,\n    sort_index INTEGER,\n    version INTEGER,\n    coming_soon INTEGER,\n    content_length INTEGER,\n    publication_date INTEGER,\n    number_of_pages INTEGER,\n    filtered_by_tags INTEGER,\n    product_id TEXT,\n    display_description TEXT,\n    display_name TEXT,\n    name TEXT,\n    locale TEXT,\n    thumbnail_url TEXT,\n    issue_id TEXT,\n    FOREIGN KEY (issue_id) REFERENCES issues(id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED\n);")
            database.execSQL("CREATE TABLE IF NOT EXISTS subscriptions\n(\n    id TEXT PRIMARY KEY,\n    unlocks_all_content_during_period INTEGER,\n    hidden INTEGER,\n    sort_index INTEGER,\n    period TEXT,\n    publication_id TEXT,\n    product_id TEXT,\n    display_description TEXT,\n    display_name TEXT,\n    name TEXT,\n    locale TEXT,\n    thumbnail_url TEXT,\n    FOREIGN KEY (publication_id) REFERENCES publications(id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED\n);")
            // This table has no foreign key of its own. Unlike the other statements it lacks IF
            // NOT EXISTS, so it raises an error when promo_contents already exists.
            database.execSQL("CREATE TABLE promo_contents\n(\n    id TEXT PRIMARY KEY,\n    sort_index INTEGER,\n    version INTEGER,\n    coming_soon INTEGER,\n    content_length INTEGER,\n    publication_date INTEGER,\n    number_of_pages INTEGER,\n    filtered_by_tags INTEGER,\n    product_id TEXT,\n    display_description TEXT,\n    display_name TEXT,\n    name TEXT,\n    locale TEXT,\n    thumbnail_url TEXT\n);")
            // Each of the three parent links is nullable, and a row is deleted as soon as any one
            // parent it references is deleted.
            database.execSQL("CREATE TABLE IF NOT EXISTS assets\n(\n    id TEXT PRIMARY KEY,\n    version INTEGER,\n    url TEXT,\n    content_length INTEGER,\n    issue_id TEXT,\n    preview_issue_id TEXT,\n    promo_content_id TEXT,\n    FOREIGN KEY (issue_id) REFERENCES issues(id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED,\n    FOREIGN KEY (preview_issue_id) REFERENCES preview_issues(id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED,\n    FOREIGN KEY (promo_content_id) REFERENCES promo_contents(id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED\n);")
            database.execSQL("CREATE TABLE IF NOT EXISTS content_bundles\n(\n    id TEXT PRIMARY KEY,\n    version INTEGER,\n    url TEXT,\n    content_length INTEGER,\n    issue_id TEXT,\n    preview_issue_id TEXT,\n    promo_content_id TEXT,\n    number_of_pages INTEGER,\n    FOREIGN KEY (issue_id) REFERENCES issues(id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED,\n    FOREIGN KEY (preview_issue_id) REFERENCES preview_issues(id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED,\n    FOREIGN KEY (promo_content_id) REFERENCES promo_contents(id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED\n);")
            database.execSQL("CREATE TABLE IF NOT EXISTS properties\n(\n    id TEXT PRIMARY KEY,\n    name TEXT,\n    value TEXT,\n    issue_id TEXT,\n    publication_id TEXT,\n    subscription_id TEXT,\n    FOREIGN KEY (issue_id) REFERENCES issues(id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED,\n    FOREIGN KEY (publication_id) REFERENCES publications(id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED,\n    FOREIGN KEY (subscription_id) REFERENCES subscriptions(id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED\n);")
            database.execSQL("CREATE TABLE IF NOT EXISTS thumbnails\n(\n    id TEXT PRIMARY KEY,\n    kind TEXT,\n    url TEXT,\n    issue_id TEXT,\n    publication_id TEXT,\n    FOREIGN KEY (issue_id) REFERENCES issues(id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED,\n    FOREIGN KEY (publication_id) REFERENCES publications(id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED\n);")
            // Because publication_id is the primary key, a publication has at most one row here.
            database.execSQL("CREATE TABLE IF NOT EXISTS toc_settings\n(\n    publication_id TEXT PRIMARY KEY,\n    page_labels_enabled INTEGER,\n    style TEXT,\n    FOREIGN KEY (publication_id) REFERENCES publications(id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED\n);")
        }

        /**
         * For example, dropTable("thumbnails_old") returns "DROP TABLE IF EXISTS thumbnails_old",
         * which succeeds even when the table is absent.
         */
        fun dropTable(tableName: String): String {
            return String.format(Locale.ENGLISH, "DROP TABLE IF EXISTS %s", tableName)
        }
    }
}
