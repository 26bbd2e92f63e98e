/*
 * Upgrades schema 16 to 17 by removing the descriptive and state columns from each catalog table,
 * leaving mostly ids and parent links. First preview_issues is trimmed and given a publication_id,
 * which is filled from each row's parent issue. Then issues, promo_contents, assets,
 * content_bundles, subscriptions and publications are cut down. Finally preview_issues drops
 * publication_id again, followed by properties, thumbnails, toc_settings and categories. Foreign
 * keys stay off throughout, and any SQLException aborts the upgrade.
 */
package com.raltalor.purple.android.catalog.db

import android.database.SQLException
import androidx.sqlite.db.SupportSQLiteDatabase
import com.raltalor.purple.android.commons.persistence.DatabaseMigrations

object Version_16_17_CatalogApi : SchemaMigration(16, 17) {

    override fun migrate(database: SupportSQLiteDatabase) {
        try {
            database.execSQL("PRAGMA foreign_keys=OFF;")
            // After this chain, of the columns createTables defines, preview_issues keeps id and
            // issue_id, plus the new publication_id.
            DatabaseMigrations.table("preview_issues")
                .addColumn("publication_id", "TEXT", false, 0, null)
                .dropColumnRef("coming_soon")
                .dropColumnRef("display_description")
                .dropColumnRef("product_id")
                .dropColumnRef("publication_date")
                .dropColumnRef("sort_index")
                .dropColumnRef("thumbnail_url")
                .dropColumnRef("name")
                .dropColumnRef("locale")
                .dropColumn("display_name")
                .dropColumn("version")
                .dropColumn("content_length")
                .dropColumn("number_of_pages")
                .execute(database)
            // A correlated subquery looks up the parent issue for each preview row. For example,
            // issue_id 'i1' with issues row i1 holding publication_id 'p1' yields 'p1'. A NULL
            // issue_id, or one with no matching issue, yields NULL.
            val updatePreviewIssuesQuery =
                "UPDATE preview_issues SET publication_id = (SELECT issues.publication_id FROM issues WHERE issues.id = preview_issues.issue_id)"
            database.execSQL(updatePreviewIssuesQuery)
            // Each table(...) chain is applied as one step by execute; the chains run in the order
            // written, preview_issues first, so that issues still has publication_id for the update.
            DatabaseMigrations.table("issues")
                .dropColumnRef("name")
                .dropColumnRef("locale")
                .dropColumn("sort_index")
                .dropColumn("version")
                .dropColumn("content_length")
                .dropColumn("number_of_pages")
                .dropColumn("display_name")
                .dropColumn("display_description")
                .dropColumn("thumbnail_url")
                .dropColumn("publication_id")
                .dropColumn("paid")
                .execute(database)
            // This chain continues from the table left by the previous one. Together they leave,
            // of the issues columns created earlier and added at version 14, only id, external_id,
            // product_id and alias.
            DatabaseMigrations.table("issues")
                .dropColumn("coming_soon")
                .dropColumn("locked")
                .dropColumn("forceContentPageShareEnabled")
                .dropColumn("content_share_icon_disabled")
                .dropColumn("publication_date")
                .execute(database)
            // Of the columns createTables defines, only id is left in promo_contents.
            DatabaseMigrations.table("promo_contents")
                .dropColumnRef("coming_soon")
                .dropColumnRef("display_description")
                .dropColumnRef("display_name")
                .dropColumnRef("product_id")
                .dropColumnRef("publication_date")
                .dropColumnRef("sort_index")
                .dropColumnRef("thumbnail_url")
                .dropColumnRef("locale")
                .dropColumnRef("name")
                .dropColumn("version")
                .dropColumn("content_length")
                .dropColumn("number_of_pages")
                .execute(database)
            // assets keeps id and its three parent ids, so the cascades from issues, preview
            // issues and promo contents still apply.
            DatabaseMigrations.table("assets")
                .dropColumn("version")
                .dropColumn("content_length")
                .dropColumn("url")
                .execute(database)
            DatabaseMigrations.table("content_bundles")
                .dropColumn("version")
                .dropColumn("number_of_pages")
                .dropColumn("content_length")
                .dropColumn("url")
                .execute(database)
            // Of the columns createTables defines, subscriptions keeps id and product_id. Without
            // publication_id, subscriptions no longer cascade from publications.
            DatabaseMigrations.table("subscriptions")
                .dropColumnRef("name")
                .dropColumnRef("locale")
                .dropColumn("publication_id")
                .dropColumn("display_description")
                .dropColumn("display_name")
                .dropColumn("unlocks_all_content_during_period")
                .dropColumn("period")
                .dropColumn("hidden")
                .dropColumn("sort_index")
                .dropColumn("thumbnail_url")
                .execute(database)
            // Of the columns createTables defines, publications keeps only id.
            DatabaseMigrations.table("publications")
                .dropColumnRef("name")
                .dropColumnRef("locale")
                .dropColumnRef("free_consumption_days")
                .dropColumnRef("version")
                .dropColumn("sort_index")
                .dropColumn("print_subscription_enabled")
                .dropColumn("display_name")
                .dropColumn("display_description")
                .dropColumn("free_consumable")
                .dropColumn("current_issue_id")
                .dropColumn("thumbnail_url")
                .execute(database)
            // This drops the publication_id column that was added and filled earlier in this
            // migration, once every other table has been reshaped.
            DatabaseMigrations.table("preview_issues")
                .dropColumn("publication_id")
                .execute(database)
            // properties keeps id and its issue, publication and subscription links.
            DatabaseMigrations.table("properties")
                .dropColumn("value")
                .dropColumn("name")
                .execute(database)
            // thumbnails keeps id, issue_id and publication_id.
            DatabaseMigrations.table("thumbnails")
                .dropColumn("kind")
                .dropColumn("url")
                .execute(database)
            // toc_settings is left with publication_id alone, its primary key.
            DatabaseMigrations.table("toc_settings")
                .dropColumn("page_labels_enabled")
                .dropColumn("style")
                .execute(database)
            DatabaseMigrations.table("categories")
                .dropColumn("name")
                .dropColumn("thumbnail_url")
                .execute(database)
        } catch (exception: SQLException) {
            logger.logErrorWithThrowable(exception) { "Error: ${exception.message}" }
            // Rethrowing makes Room abort the open instead of recording version 17.
            throw RuntimeException(exception)
        } finally {
            database.execSQL("PRAGMA foreign_keys=ON;")
        }
    }

}
