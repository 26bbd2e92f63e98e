package com.raltalor.purple.android.catalog.db

import androidx.sqlite.db.SupportSQLiteDatabase

object Migration10To11 : SchemaMigration(10, 11) {

    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("PRAGMA foreign_keys=OFF;")
        // Renaming a parent table to *_old must leave the foreign keys of the other tables naming
        // the parent, as SQLite since 3.26 rewrites them unless legacy_alter_table is on.
        database.execSQL("PRAGMA legacy_alter_table=ON;")
        // Rebuilding assets before its parents depends on references being kept by name. When
        // issues is renamed later, the new assets table still names `issues`, and a fresh `issues`
        // table is then created under that name, so the link lands on the new table.
        recreateAssets(database)
        recreateIssues(database)
        recreateContentBundles(database)
        recreatePreviewIssues(database)
        recreatePromoContents(database)
        recreateProperties(database)
        recreatePublications(database)
        recreateSubscriptions(database)
        recreateThumbnails(database)
        recreateTocSettings(database)
        // Switching enforcement back on does not recheck the rows already copied, because SQLite
        // applies foreign keys only to changes made afterwards.
        database.execSQL("PRAGMA foreign_keys=ON;")
    }

    /**
     * Rebuilds assets as a child of issues, preview_issues and promo_contents, and each link
     * cascades deletes. All three owner ids are nullable, so an asset can point at any mix of
     * them. The rename frees the name first, so CREATE TABLE IF NOT EXISTS always creates the
     * table here. The copy needs both tables present, which is why the drop comes last.
     */
    private fun recreateAssets(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE `assets` RENAME TO `assets_old`;")
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS `assets` (" +
                "`version` INTEGER, " +
                "`url` TEXT, " +
                "`content_length` INTEGER, " +
                "`issue_id` TEXT, " +
                "`preview_issue_id` TEXT, " +
                "`promo_content_id` TEXT, " +
                "`id` TEXT NOT NULL, " +
                "PRIMARY KEY(`id`), " +
                "FOREIGN KEY(`issue_id`) REFERENCES `issues`(`id`) " +
                "ON UPDATE NO ACTION ON DELETE CASCADE " +
                ", " +
                "FOREIGN KEY(`preview_issue_id`) REFERENCES `preview_issues`(`id`) " +
                "ON UPDATE NO ACTION ON DELETE CASCADE " +
                ", " +
                "FOREIGN KEY(`promo_content_id`) REFERENCES `promo_contents`(`id`) " +
                "ON UPDATE NO ACTION ON DELETE CASCADE " +
                ")"
        )
        // SQLite treats NULLs in a unique index as distinct, so only rows with all three owner ids
        // set can collide. Two rows ('i1', NULL, NULL) are both accepted. Two rows ('i1', 'p1',
        // 'c1') are not, and the copy below would fail on the second one.
        database.execSQL(
            "CREATE UNIQUE INDEX `index_assets_issue_id_preview_issue_id_promo_content_id` ON `assets` (`issue_id`, `preview_issue_id`, `promo_content_id`)"
        )
        // One index per foreign-key column lets a delete in a parent table find its cascading
        // child rows without scanning assets.
        database.execSQL("CREATE  INDEX `index_assets_issue_id` ON `assets` (`issue_id`)")
        database.execSQL("CREATE  INDEX `index_assets_preview_issue_id` ON `assets` (`preview_issue_id`)")
        database.execSQL("CREATE  INDEX `index_assets_promo_content_id` ON `assets` (`promo_content_id`)")
        // Columns are matched by name, not by position, so the old table's column order doesn't
        // matter. However, each listed column must exist in assets_old or the statement fails. A
        // NULL or repeated id stops the copy on the NOT NULL primary key, and any old column not
        // listed here is lost.
        database.execSQL(
            """
            INSERT INTO `assets`(`id`, `version`, `url`, `content_length`, `issue_id`, `preview_issue_id`, `promo_content_id`)
            SELECT `id`, `version`, `url`, `content_length`, `issue_id`, `preview_issue_id`, `promo_content_id`
            FROM `assets_old`
            """.trimIndent()
        )
        // Dropping the old table also removes any indexes still attached to it.
        database.execSQL("DROP TABLE `assets_old`;")
    }

    /**
     * Follows the same rebuild as recreateAssets, with the same three cascading owners and the
     * same index layout, plus a number_of_pages column.
     */
    private fun recreateContentBundles(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE `content_bundles` RENAME TO `content_bundles_old`;")
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS `content_bundles` (" +
                "`version` INTEGER, " +
                "`url` TEXT, " +
                "`content_length` INTEGER, " +
                "`issue_id` TEXT, " +
                "`preview_issue_id` TEXT, " +
                "`promo_content_id` TEXT, " +
                "`id` TEXT NOT NULL, " +
                "`number_of_pages` INTEGER, " +
                "PRIMARY KEY(`id`), " +
                "FOREIGN KEY(`issue_id`) REFERENCES `issues`(`id`) " +
                "ON UPDATE NO ACTION ON DELETE CASCADE " +
                ", " +
                "FOREIGN KEY(`preview_issue_id`) REFERENCES `preview_issues`(`id`) " +
                "ON UPDATE NO ACTION ON DELETE CASCADE " +
                ", " +
                "FOREIGN KEY(`promo_content_id`) REFERENCES `promo_contents`(`id`) " +
                "ON UPDATE NO ACTION ON DELETE CASCADE " +
                ")"
        )
        database.execSQL(
            "CREATE UNIQUE INDEX `index_content_bundles_issue_id_preview_issue_id_promo_content_id` ON `content_bundles` (`issue_id`, `preview_issue_id`, `promo_content_id`)"
        )
        database.execSQL("CREATE  INDEX `index_content_bundles_issue_id` ON `content_bundles` (`issue_id`)")
        database.execSQL("CREATE  INDEX `index_content_bundles_preview_issue_id` ON `content_bundles` (`preview_issue_id`)")
        database.execSQL("CREATE  INDEX `index_content_bundles_promo_content_id` ON `content_bundles` (`promo_content_id`)")
        // number_of_pages is selected by name, so it must already exist in content_bundles_old.
        database.execSQL(
            """
            INSERT INTO `content_bundles`(`id`, `version`, `url`, `content_length`, `issue_id`, `preview_issue_id`, `promo_content_id`, `number_of_pages`)
            SELECT `id`, `version`, `url`, `content_length`, `issue_id`, `preview_issue_id`, `promo_content_id`, `number_of_pages`
            FROM `content_bundles_old`
            """.trimIndent()
        )
        database.execSQL("DROP TABLE `content_bundles_old`;")
    }

    /**
     * Rebuilds issues as a child of publications. While foreign keys are enforced, deleting a
     * publication removes its issues, and through their issue_id keys it also removes rows in
     * assets, content_bundles, preview_issues, properties and thumbnails.
     */
    private fun recreateIssues(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE `issues` RENAME TO `issues_old`;")
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS `issues` (" +
                "`display_description` TEXT, " +
                "`display_name` TEXT, " +
                "`name` TEXT, " +
                "`locale` TEXT, " +
                "`thumbnail_url` TEXT, " +
                "`product_id` TEXT, " +
                "`sort_index` INTEGER, " +
                "`version` INTEGER, " +
                "`coming_soon` INTEGER, " +
                "`content_length` INTEGER, " +
                "`publication_date` INTEGER, " +
                "`number_of_pages` INTEGER, " +
                "`filtered_by_tags` INTEGER, " +
                "`id` TEXT NOT NULL, " +
                "`external_id` TEXT, " +
                "`paid` INTEGER, " +
                "`locked` INTEGER, " +
                "`publication_id` TEXT, " +
                "`alias` TEXT, " +
                "PRIMARY KEY(`id`), " +
                "FOREIGN KEY(`publication_id`) REFERENCES `publications`(`id`) " +
                "ON UPDATE NO ACTION ON DELETE CASCADE " +
                ")"
        )
        database.execSQL(
            "CREATE  INDEX `index_issues_publication_id` ON `issues` (`publication_id`)"
        )
        // All nineteen version 11 columns are copied, so each must be present in issues_old. id is
        // listed first, but the order only has to agree between the INSERT list and the SELECT
        // list.
        database.execSQL(
            """
            INSERT INTO `issues`(`id`, `display_description`, `display_name`, `name`, `locale`, `thumbnail_url`, `product_id`, `sort_index`, `version`, `coming_soon`, `content_length`, `publication_date`, `number_of_pages`, `filtered_by_tags`, `external_id`, `paid`, `locked`, `publication_id`, `alias`)
            SELECT `id`, `display_description`, `display_name`, `name`, `locale`, `thumbnail_url`, `product_id`, `sort_index`, `version`, `coming_soon`, `content_length`, `publication_date`, `number_of_pages`, `filtered_by_tags`, `external_id`, `paid`, `locked`, `publication_id`, `alias`
            FROM `issues_old`
            """.trimIndent()
        )
        database.execSQL("DROP TABLE `issues_old`;")
    }

    /**
     * Rebuilds preview_issues with the display columns it shares with issues and a nullable
     * issue_id. Deleting an issue cascades to its previews, and from them to the assets and
     * content_bundles rows that name those previews.
     */
    private fun recreatePreviewIssues(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE `preview_issues` RENAME TO `preview_issues_old`;")
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS `preview_issues` (" +
                "`display_description` TEXT, " +
                "`display_name` TEXT, " +
                "`name` TEXT, " +
                "`locale` TEXT, " +
                "`thumbnail_url` TEXT, " +
                "`product_id` TEXT, " +
                "`sort_index` INTEGER, " +
                "`version` INTEGER, " +
                "`coming_soon` INTEGER, " +
                "`content_length` INTEGER, " +
                "`publication_date` INTEGER, " +
                "`number_of_pages` INTEGER, " +
                "`filtered_by_tags` INTEGER, " +
                "`id` TEXT NOT NULL, " +
                "`issue_id` TEXT, " +
                "PRIMARY KEY(`id`), " +
                "FOREIGN KEY(`issue_id`) REFERENCES `issues`(`id`) " +
                "ON UPDATE NO ACTION ON DELETE CASCADE " +
                ")"
        )
        database.execSQL(
            "CREATE  INDEX `index_preview_issues_issue_id` ON `preview_issues` (`issue_id`)"
        )
        database.execSQL(
            """
            INSERT INTO `preview_issues`(`id`, `display_description`, `display_name`, `name`, `locale`, `thumbnail_url`, `product_id`, `sort_index`, `version`, `coming_soon`, `content_length`, `publication_date`, `number_of_pages`, `filtered_by_tags`, `issue_id`)
            SELECT `id`, `display_description`, `display_name`, `name`, `locale`, `thumbnail_url`, `product_id`, `sort_index`, `version`, `coming_soon`, `content_length`, `publication_date`, `number_of_pages`, `filtered_by_tags`, `issue_id`
            FROM `preview_issues_old`
            """.trimIndent()
        )
        database.execSQL("DROP TABLE `preview_issues_old`;")
    }

    /**
     * promo_contents has no foreign key of its own. Assets and content_bundles point at it by
     * `promo_contents`(`id`), so the rebuilt table keeps both that name and that key.
     */
    private fun recreatePromoContents(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE `promo_contents` RENAME TO `promo_contents_old`;")
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS `promo_contents` (" +
                "`display_description` TEXT, " +
                "`display_name` TEXT, " +
                "`name` TEXT, " +
                "`locale` TEXT, " +
                "`thumbnail_url` TEXT, " +
                "`product_id` TEXT, " +
                "`sort_index` INTEGER, " +
                "`version` INTEGER, " +
                "`coming_soon` INTEGER, " +
                "`content_length` INTEGER, " +
                "`publication_date` INTEGER, " +
                "`number_of_pages` INTEGER, " +
                "`filtered_by_tags` INTEGER, " +
                "`id` TEXT NOT NULL, " +
                "PRIMARY KEY(`id`)" +
                ")"
        )
        database.execSQL(
            """
            INSERT INTO `promo_contents`(`id`, `display_description`, `display_name`, `name`, `locale`, `thumbnail_url`, `product_id`, `sort_index`, `version`, `coming_soon`, `content_length`, `publication_date`, `number_of_pages`, `filtered_by_tags`)
            SELECT `id`, `display_description`, `display_name`, `name`, `locale`, `thumbnail_url`, `product_id`, `sort_index`, `version`, `coming_soon`, `content_length`, `publication_date`, `number_of_pages`, `filtered_by_tags`
            FROM `promo_contents_old`
            """.trimIndent()
        )
        database.execSQL("DROP TABLE `promo_contents_old`;")
    }

    /**
     * Rebuilds properties as a child of issues, publications and subscriptions, with the same
     * unique-plus-single-column index layout as assets. subscriptions is only rebuilt later in
     * migrate, and that order works because the reference is kept by name.
     */
    private fun recreateProperties(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE `properties` RENAME TO `properties_old`;")
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS `properties` (" +
                "`id` TEXT NOT NULL, " +
                "`name` TEXT, " +
                "`value` TEXT, " +
                "`issue_id` TEXT, " +
                "`publication_id` TEXT, " +
                "`subscription_id` TEXT, " +
                "PRIMARY KEY(`id`), " +
                "FOREIGN KEY(`issue_id`) REFERENCES `issues`(`id`) " +
                "ON UPDATE NO ACTION ON DELETE CASCADE " +
                ", " +
                "FOREIGN KEY(`publication_id`) REFERENCES `publications`(`id`) " +
                "ON UPDATE NO ACTION ON DELETE CASCADE " +
                ", " +
                "FOREIGN KEY(`subscription_id`) REFERENCES `subscriptions`(`id`) " +
                "ON UPDATE NO ACTION ON DELETE CASCADE " +
                ")"
        )
        // A property with only publication_id set never clashes with another one, because its NULL
        // issue and subscription ids count as distinct.
        database.execSQL(
            "CREATE UNIQUE INDEX `index_properties_issue_id_publication_id_subscription_id` ON `properties` (`issue_id`, `publication_id`, `subscription_id`)"
        )
        database.execSQL("CREATE  INDEX `index_properties_issue_id` ON `properties` (`issue_id`)")
        database.execSQL("CREATE  INDEX `index_properties_publication_id` ON `properties` (`publication_id`)")
        database.execSQL("CREATE  INDEX `index_properties_subscription_id` ON `properties` (`subscription_id`)")
        database.execSQL(
            """
            INSERT INTO `properties`(`id`, `name`, `value`, `issue_id`, `publication_id`, `subscription_id`)
            SELECT `id`, `name`, `value`, `issue_id`, `publication_id`, `subscription_id`
            FROM `properties_old`
            """.trimIndent()
        )
        database.execSQL("DROP TABLE `properties_old`;")
    }

    /**
     * publications is the root table and references nothing. current_issue_id is a plain TEXT
     * column with no foreign key, so it can hold an id that no issue row has.
     */
    private fun recreatePublications(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE `publications` RENAME TO `publications_old`;")
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS `publications` (" +
                "`display_description` TEXT, " +
                "`display_name` TEXT, " +
                "`name` TEXT, " +
                "`locale` TEXT, " +
                "`thumbnail_url` TEXT, " +
                "`id` TEXT NOT NULL, " +
                "`sort_index` INTEGER, " +
                "`version` INTEGER, " +
                "`current_issue_id` TEXT, " +
                "`print_subscription_enabled` INTEGER, " +
                "`free_consumable` INTEGER, " +
                "`free_consumption_days` INTEGER, " +
                "PRIMARY KEY(`id`)" +
                ")"
        )
        database.execSQL(
            """
            INSERT INTO `publications`(`id`, `display_description`, `display_name`, `name`, `locale`, `thumbnail_url`, `sort_index`, `version`, `current_issue_id`, `print_subscription_enabled`, `free_consumable`, `free_consumption_days`)
            SELECT `id`, `display_description`, `display_name`, `name`, `locale`, `thumbnail_url`, `sort_index`, `version`, `current_issue_id`, `print_subscription_enabled`, `free_consumable`, `free_consumption_days`
            FROM `publications_old`
            """.trimIndent()
        )
        database.execSQL("DROP TABLE `publications_old`;")
    }

    /**
     * Rebuilds subscriptions under publications. Deleting a publication cascades to its
     * subscriptions, and from them to the properties that name them.
     */
    private fun recreateSubscriptions(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE `subscriptions` RENAME TO `subscriptions_old`;")
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS `subscriptions` (" +
                "`display_description` TEXT, " +
                "`display_name` TEXT, " +
                "`name` TEXT, " +
                "`locale` TEXT, " +
                "`thumbnail_url` TEXT, " +
                "`product_id` TEXT, " +
                "`id` TEXT NOT NULL, " +
                "`period` TEXT, " +
                "`unlocks_all_content_during_period` INTEGER, " +
                "`sort_index` INTEGER, " +
                "`hidden` INTEGER, " +
                "`publication_id` TEXT, " +
                "PRIMARY KEY(`id`), " +
                "FOREIGN KEY(`publication_id`) REFERENCES `publications`(`id`) " +
                "ON UPDATE NO ACTION ON DELETE CASCADE " +
                ")"
        )
        database.execSQL(
            "CREATE  INDEX `index_subscriptions_publication_id` ON `subscriptions` (`publication_id`)"
        )
        database.execSQL(
            """
            INSERT INTO `subscriptions`(`id`, `display_description`, `display_name`, `name`, `locale`, `thumbnail_url`, `product_id`, `period`, `unlocks_all_content_during_period`, `sort_index`, `hidden`, `publication_id`)
            SELECT `id`, `display_description`, `display_name`, `name`, `locale`, `thumbnail_url`, `product_id`, `period`, `unlocks_all_content_during_period`, `sort_index`, `hidden`, `publication_id`
            FROM `subscriptions_old`
            """.trimIndent()
        )
        database.execSQL("DROP TABLE `subscriptions_old`;")
    }

    /**
     * Rebuilds thumbnails as a child of issues and publications. The unique pair index rejects a
     * row only when both ids are set and repeat, so one issue can carry any number of thumbnails
     * that have a NULL publication_id.
     */
    private fun recreateThumbnails(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE `thumbnails` RENAME TO `thumbnails_old`;")
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS `thumbnails` (" +
                "`id` TEXT NOT NULL, " +
                "`kind` TEXT, " +
                "`url` TEXT, " +
                "`issue_id` TEXT, " +
                "`publication_id` TEXT, " +
                "PRIMARY KEY(`id`), " +
                "FOREIGN KEY(`issue_id`) REFERENCES `issues`(`id`) " +
                "ON UPDATE NO ACTION ON DELETE CASCADE " +
                ", " +
                "FOREIGN KEY(`publication_id`) REFERENCES `publications`(`id`) " +
                "ON UPDATE NO ACTION ON DELETE CASCADE " +
                ")"
        )
        database.execSQL(
            "CREATE UNIQUE INDEX `index_thumbnails_issue_id_publication_id` ON `thumbnails` (`issue_id`, `publication_id`)"
        )
        database.execSQL(
            "CREATE  INDEX `index_thumbnails_issue_id` ON `thumbnails` (`issue_id`)"
        )
        database.execSQL(
            "CREATE  INDEX `index_thumbnails_publication_id` ON `thumbnails` (`publication_id`)"
        )
        database.execSQL(
            """
            INSERT INTO `thumbnails`(`id`, `kind`, `url`, `issue_id`, `publication_id`)
            SELECT `id`, `kind`, `url`, `issue_id`, `publication_id`
            FROM `thumbnails_old`
            """.trimIndent()
        )
        database.execSQL("DROP TABLE `thumbnails_old`;")
    }

    /**
     * publication_id is both the primary key and the foreign key, so each publication has at most
     * one toc_settings row, and that row is deleted along with it. A NULL or repeated
     * publication_id in toc_settings_old makes the copy fail.
     */
    private fun recreateTocSettings(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE `toc_settings` RENAME TO `toc_settings_old`;")
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS `toc_settings` (" +
                "`publication_id` TEXT NOT NULL, " +
                "`page_labels_enabled` INTEGER, " +
                "`style` TEXT, " +
                "PRIMARY KEY(`publication_id`), " +
                "FOREIGN KEY(`publication_id`) REFERENCES `publications`(`id`) " +
                "ON UPDATE NO ACTION ON DELETE CASCADE " +
                ")"
        )
        database.execSQL(
            """
            INSERT INTO `toc_settings`(`publication_id`, `page_labels_enabled`, `style`)
            SELECT `publication_id`, `page_labels_enabled`, `style`
            FROM `toc_settings_old`
            """.trimIndent()
        )
        database.execSQL("DROP TABLE `toc_settings_old`;")
    }
}
