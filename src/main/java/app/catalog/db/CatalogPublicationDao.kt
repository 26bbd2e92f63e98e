/*
 * Room access for publications that adds a blocking delete of every row to BaseDao.
 */
package app.catalog.db

import androidx.room.Dao
import androidx.room.Query
import dao.BaseDao

@Dao
abstract class CatalogPublicationDao : BaseDao<CatalogPublicationEntity> {

    /**
     * Deletes all publications.
     */
    @Query("DELETE FROM catalog_publications")
    abstract fun flush()
}
