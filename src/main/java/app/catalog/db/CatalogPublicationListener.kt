package app.catalog.db

import androidx.room.Dao
import database.BaseDao

/**
 * Room DAO for publications; inserts and updates come from BaseDao.
 */
@Dao
abstract class CatalogPublicationListener : BaseDao<CatalogPublicationEntity> {

    /**
     * Abstract with no query annotation, so it must be implemented elsewhere to do anything.
     */
    abstract fun flush()
}
