/*
 * Room DAO and database for the storages, packages, bundles and files tables. Each upsert inserts
 * a row or replaces the one with the same primary key, so writing the same rows again adds no
 * duplicates. Lookups by id return null when no row matches. The list queries return rows in a
 * fixed order.
 */
package com.raltalor.purple.android.content.manager.database

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Delete
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.Upsert
import content.PackageFile

@Dao
interface ContentDao {

    @Upsert
    suspend fun upsertStorages(storages: List<Storage>)

    /**
     * Ordered descending by type, then by id.
     */
    @Query("SELECT * FROM storages ORDER BY type DESC, id")
    suspend fun listStorages(): List<Storage>

    @Query("SELECT * FROM storages WHERE id = :id")
    suspend fun getStorage(id: String): Storage?

    @Upsert
    suspend fun upsertPackage(contentPackage: ContentPackage)

    @Query("SELECT * FROM packages ORDER BY id")
    suspend fun listPackages(): List<ContentPackage>

    /**
     * Only the packages kept on this storage, ordered by id.
     */
    @Query("SELECT * FROM packages WHERE storageId = :storageId ORDER BY id")
    suspend fun listPackagesInStorage(storageId: String): List<ContentPackage>

    @Query("SELECT * FROM packages WHERE id = :id")
    suspend fun getPackage(id: String): ContentPackage?

    @Query("SELECT * FROM packages WHERE id LIKE '%' || :partialId || '%' ORDER BY id LIMIT 1")
    suspend fun findPackage(partialId: String): ContentPackage?

    @Query("UPDATE packages SET progress = :progress WHERE id = :id")
    fun updateProgress(id: String, progress: Int)

    /**
     * Deleting a package also deletes its bundles through the foreign key's CASCADE.
     */
    @Delete
    suspend fun deletePackage(contentPackage: ContentPackage)

    @Upsert
    suspend fun upsertBundles(bundles: List<PackageBundle>)

    @Query("SELECT * FROM bundles WHERE packageId = :packageId ORDER BY id")
    suspend fun listBundles(packageId: String): List<PackageBundle>

    /**
     * Deletes only the bundle rows passed in; the package row stays.
     */
    @Delete
    suspend fun deleteBundles(bundles: List<PackageBundle>)

    @Upsert
    suspend fun upsertFiles(files: List<PackageFile>)

    @Query("SELECT * FROM files WHERE packageId = :packageId ORDER BY fileName")
    suspend fun listFiles(packageId: String): List<PackageFile>

    @Delete
    suspend fun deleteFiles(files: List<PackageFile>)
}

/**
 * Schema version 1, with no schema export, over the four entity classes.
 */
@Database(entities = [Storage::class, ContentPackage::class, PackageBundle::class, PackageFile::class], version = 1, exportSchema = false)
abstract class ContentDatabase : RoomDatabase() {
    abstract fun contentDao(): ContentDao
}
