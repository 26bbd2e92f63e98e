/*
 * Room data access for catalog bundles: deletes a bundle by id and reads bundles joined with their
 * publication, either once through suspend calls or as an observable flow. Each read uses an inner
 * join, so a bundle row whose publication row is missing is not returned.
 */
package app.catalog.db

import androidx.room.Dao
import androidx.room.Query
import dao.BaseDao
import kotlinx.coroutines.flow.Flow

@Dao
internal abstract class BundleDao : BaseDao<CatalogBundleEntity> {

    /**
     * Bundles have a composite key of id and publication id, so this removes every row with the
     * given id, whatever its publication.
     */
    @Query(
        "DELETE FROM $TABLE_BUNDLES " +
            "WHERE $COLUMN_BUNDLES_ID_NAME = :id"
    )
    abstract suspend fun deleteById(id: String)

    @Query(
        "SELECT $TABLE_BUNDLES.*, $PUBLICATION_COLUMNS FROM $TABLE_BUNDLES " +
            "INNER JOIN $TABLE_PUBLICATIONS ON $TABLE_PUBLICATIONS.$COLUMN_PUBLICATIONS_ID_NAME = $TABLE_BUNDLES.$COLUMN_BUNDLES_PUBLICATION_ID_NAME"
    )
    abstract suspend fun getAllBundles(): List<DatabaseCatalogBundle>

    @Query(
        "SELECT $TABLE_BUNDLES.*, $PUBLICATION_COLUMNS FROM $TABLE_BUNDLES INNER JOIN $TABLE_PUBLICATIONS ON $TABLE_PUBLICATIONS.$COLUMN_PUBLICATIONS_ID_NAME = $TABLE_BUNDLES.$COLUMN_BUNDLES_PUBLICATION_ID_NAME WHERE $TABLE_BUNDLES.$COLUMN_BUNDLES_ID_NAME = :id"
    )
    /**
     * Returns null when no row matches; because the key is composite, several rows may share the
     * id, and Room then maps only the first.
     */
    abstract suspend fun getBundleById(id: String): DatabaseCatalogBundle?

    @Query(
        "SELECT $TABLE_BUNDLES.*, $PUBLICATION_COLUMNS FROM $TABLE_BUNDLES INNER JOIN $TABLE_PUBLICATIONS ON " +
            "$TABLE_PUBLICATIONS.$COLUMN_PUBLICATIONS_ID_NAME = $TABLE_BUNDLES.$COLUMN_BUNDLES_PUBLICATION_ID_NAME " +
            "WHERE $TABLE_BUNDLES.$COLUMN_BUNDLES_ID_NAME = :bundleId"
    )
    /**
     * Room runs the query again and emits a new value whenever a table it reads changes; it emits
     * null while no bundle matches.
     */
    abstract fun observeBundle(bundleId: String): Flow<DatabaseCatalogBundle?>
}
