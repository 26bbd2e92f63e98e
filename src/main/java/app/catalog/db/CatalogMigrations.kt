package app.catalog.db

import androidx.room.migration.AutoMigrationSpec

/**
 * Has no body; it only takes on the shared AutoMigrationSpec type.
 */
class CatalogMigrations : AutoMigrationSpec
