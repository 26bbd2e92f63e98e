package app.catalog.db

import androidx.room.migration.AutoMigrationSpec as a_2

/**
 * Has no body; it only takes on the shared a_2 type.
 */
class CatalogMigrations : a_2
