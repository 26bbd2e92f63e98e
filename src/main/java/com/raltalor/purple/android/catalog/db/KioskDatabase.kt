/*
 * Declares the Room database behind the catalog, with eleven entity tables at schema version 17
 * and DAOs for seven of them. Room generates the concrete class and the DAO getters. Callers open
 * it through build, which registers the SchemaMigration objects. When a file is stored at an older
 * version, Room runs a chain of those migrations during the open to bring it up to 17.
 */
package com.raltalor.purple.android.catalog.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.logging.LoggerHolder
import v3.AssetEntity
import v3.CategoryEntity
import v3.ContentBundleEntity
import v3.IssueDao
import v3.IssueEntity
import v3.PreviewIssueDao
import v3.PreviewIssueEntity
import v3.PromoContentDao
import v3.PromoContentEntity
import v3.PropertyDao
import v3.PropertyEntity
import v3.PublicationDao
import v3.PublicationEntity
import v3.SubscriptionDao
import v3.SubscriptionEntity
import v3.ThumbnailDao
import v3.ThumbnailEntity
import v3.TocSettingsEntity

/**
 * The central database used for all catalog data.
 */
@Database(
    entities = [
        PublicationEntity::class, IssueEntity::class, PreviewIssueEntity::class, SubscriptionEntity::class,
        PromoContentEntity::class, AssetEntity::class, ContentBundleEntity::class, PropertyEntity::class,
        ThumbnailEntity::class, TocSettingsEntity::class, CategoryEntity::class
    ],
    version = 17,
    exportSchema = false
)
/**
 * The entity list and version must stay in step with the migrations. If an entity changes without
 * raising version and adding a migration to build, Room rejects the existing file when it opens
 * it.
 */
abstract class KioskDatabase : RoomDatabase() {
    /**
     * The companion gives this class a logger through LoggerHolder.
     */
    companion object : LoggerHolder() {
        /**
         * Opens the catalog database file [name]; an older file is upgraded through the
         * SchemaMigration chain.
         */
        fun build(context: Context, name: String): KioskDatabase =
            Room.databaseBuilder(context, KioskDatabase::class.java, name)
                .addMigrations(
                    Migration1To10, Migration2To3, Migration3To4, Migration4To5, Migration5To6,
                    Version_9_10_ThumbnailDisplayDataMigration, Migration10To11, Migration11To12, Migration12To13,
                    Version_13_14_ContentShareIcon, Version_14_15_RemoveFields, Migration15To16, Version_16_17_CatalogApi
                )
                .build()
    }

    abstract fun publicationDao(): PublicationDao

    abstract fun issueDao(): IssueDao

    abstract fun previewIssueDao(): PreviewIssueDao

    abstract fun subscriptionDao(): SubscriptionDao

    abstract fun promoContentDao(): PromoContentDao

    abstract fun thumbnailDao(): ThumbnailDao

    abstract fun propertyDao(): PropertyDao
}
