package app.catalog.db

import androidx.room.Dao
import dao.BaseDao

/**
 * Uses the shared BaseDao operations for CatalogIssueEntity and adds no queries of its own.
 */
@Dao
internal abstract class CatalogIssueDao : BaseDao<CatalogIssueEntity>
