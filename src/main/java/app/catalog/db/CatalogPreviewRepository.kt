/*
 * Reads preview issues by issueId, one at a time, as a list or all together, through a suspend
 * call, a blocking call or a Flow. Every query extends the SELECT_PREVIEW_ISSUES prefix and is
 * marked @Transaction, so Room reads the result and any relations it carries in one transaction.
 */
package app.catalog.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import dao.BaseDao
import kotlinx.coroutines.flow.Flow

@Dao
abstract class CatalogPreviewRepository :
    BaseDao<CatalogPreviewIssueEntity> {

    /**
     * Yields null when no row matches; findIssue runs this same query but blocks the calling
     * thread.
     */
    @Query("$SELECT_PREVIEW_ISSUES WHERE issueId = :id LIMIT 1")
    @Transaction
    abstract suspend fun loadIssue(id: String): DatabaseCatalogPreviewIssue?

    @Query("$SELECT_PREVIEW_ISSUES WHERE issueId = :id LIMIT 1")
    @Transaction
    abstract fun findIssue(id: String): DatabaseCatalogPreviewIssue?

    @Query(SELECT_PREVIEW_ISSUES)
    @Transaction
    abstract suspend fun loadAllIssues(): List<DatabaseCatalogPreviewIssue>

    /**
     * Load preview issues to one or more IDs.
     */
    @Query("$SELECT_PREVIEW_ISSUES WHERE issueId IN(:ids)")
    @Transaction
    abstract suspend fun loadIssues(ids: List<String>): List<DatabaseCatalogPreviewIssue>

    @Query("$SELECT_PREVIEW_ISSUES WHERE issueId = :issueId")
    @Transaction
    abstract fun observeIssues(issueId: String): Flow<DatabaseCatalogPreviewIssue?>
}
