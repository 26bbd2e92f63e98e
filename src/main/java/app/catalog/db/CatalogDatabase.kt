/*
 * Room database holding the catalog entities and two joined views, opened by file name through
 * build(). build() registers both migrations. The abstract getters are filled in by Room's
 * generated code and hand out the DAOs and lookups for these tables.
 */
package app.catalog.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * The catalog of publications, bundles with their posts, issues and their previews with the files
 * of each.
 */
@Database(
    entities = [
        CatalogPublicationEntity::class, CatalogBundleEntity::class, CatalogPreviewIssueEntity::class,
        DatabaseCatalogIssueContent::class, CatalogIssueEntity::class, CatalogPostEntity::class, DatabaseCatalogPostContent::class
    ],
    views = [CatalogPostView::class, CatalogIssueView::class],
    version = 4,
    exportSchema = false
)
/**
 * Lets the map and set columns of the entities be stored as text.
 */
@TypeConverters(CatalogConverters::class)
internal abstract class CatalogDatabase : RoomDatabase() {

    abstract fun bundleDao(): BundleDao

    abstract fun previewRepository(): CatalogPreviewRepository

    abstract fun publicationDao(): CatalogPublicationDao

    abstract fun issueDao(): CatalogIssueDao

    abstract fun issueLookup(): CatalogIssueLookup

    companion object {
        /**
         * No destructive fallback is set, so opening an older file fails when no registered
         * migration covers a version step. The same name gives the same file, as with catalog.db
         * here and in the runner.
         */
        fun build(context: Context, name: String): CatalogDatabase =
            Room.databaseBuilder(context, CatalogDatabase::class.java, name)
                .addMigrations(PublicationTypeMigration, ShareSettingsMigration)
                .build()
    }
}
