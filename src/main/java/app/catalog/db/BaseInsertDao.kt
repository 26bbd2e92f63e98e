package app.catalog.db

import androidx.room.Dao
import dao.BaseDao

/**
 * Uses the shared BaseDao operations for InsertEntity and adds no queries of its own.
 */
@Dao
internal abstract class BaseInsertDao : BaseDao<InsertEntity>
