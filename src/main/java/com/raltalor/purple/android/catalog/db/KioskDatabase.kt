package com.raltalor.purple.android.catalog.db

import androidx.room.RoomDatabase
import logging.LoggerCompanion
import v3.IssueDao
import v3.PreviewIssueDao
import v3.PromoContentDao
import v3.PropertyDao
import v3.PublicationDao
import v3.SubscriptionDao
import v3.ThumbnailDao

/**
 * The central database used for all catalog data.
 */
abstract class KioskDatabase : RoomDatabase() {
    /**
     * The companion gives this class a logger() through LoggerCompanion.
     */
    companion object : LoggerCompanion()

    /**
     * Room implements each abstract DAO getter. Each DAO works on the schema left by the
     * SchemaMigration chain.
     */
    abstract fun publicationDao(): PublicationDao

    abstract fun issueDao(): IssueDao

    abstract fun previewIssueDao(): PreviewIssueDao

    abstract fun subscriptionDao(): SubscriptionDao

    abstract fun promoContentDao(): PromoContentDao

    abstract fun thumbnailDao(): ThumbnailDao

    abstract fun propertyDao(): PropertyDao
}
