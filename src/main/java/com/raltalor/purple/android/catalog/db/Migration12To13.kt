/*
 * Moves the schema from version 12 to 13 purely by ALTERs and new objects, so no rows are copied.
 * properties gains a nullable category_id, and its unique index is rebuilt to include that column.
 */
package com.raltalor.purple.android.catalog.db

import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Adds tags and categories to issues, the categories table and the category reference of properties.
 */
object Migration12To13 : SchemaMigration(12, 13) {

    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL(
            String.format(
                "ALTER TABLE %s ADD COLUMN %s VARCHAR;",
                "issues",
                "tags"
            )
        )
        database.execSQL(
            String.format(
                "ALTER TABLE %s ADD COLUMN %s VARCHAR;",
                "issues",
                "categories"
            )
        )
        // parent_id points back into categories itself, which makes the table a tree. Deleting a
        // category cascades to its child categories, and through category_id to the properties
        // that name it.
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS categories (\n" +
            "    `id` TEXT NOT NULL, \n" +
            "    `name` TEXT, \n" +
            "    `thumbnail_url` TEXT, \n" +
            "    `parent_id` TEXT, \n" +
            "    PRIMARY KEY(`id`), \n" +
            "    FOREIGN KEY(`parent_id`) REFERENCES `categories`(`id`) ON DELETE CASCADE \n" +
            ");")
        database.execSQL("CREATE INDEX `index_categories_parent_id` ON `categories` (`parent_id`)")
        // SQLite accepts a REFERENCES clause in ADD COLUMN only when the new column defaults to
        // NULL. That holds here because no default is given, so every existing property gets a
        // NULL category_id.
        database.execSQL(
            String.format(
            "ALTER TABLE `%s` ADD COLUMN `%s` VARCHAR REFERENCES `%s`(`%s`) ON DELETE CASCADE;",
            "properties",
            "category_id",
                "categories",
                "id"
        ))
        // The old unique index is dropped before the wider one is built. Every existing row has a
        // NULL category_id, and NULLs count as distinct, so the new unique index cannot fail on
        // the current data.
        database.execSQL("DROP INDEX `index_properties_issue_id_publication_id_subscription_id`")
        database.execSQL(
            "CREATE UNIQUE INDEX `index_properties_issue_id_publication_id_subscription_id_category_id` ON `properties` (`issue_id`, `publication_id`, `subscription_id`, `category_id`)")
        database.execSQL("CREATE INDEX `index_properties_category_id` ON `properties` (`category_id`)")
    }
}
