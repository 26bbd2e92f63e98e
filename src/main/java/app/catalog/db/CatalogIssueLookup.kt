/*
 * Room DAO that implements IssueLookup over the joined views, so each query returns a row with its
 * publication. The override methods map each kind of lookup onto one of the four queries. An id
 * lookup tries stored issues first and previews second.
 */
package app.catalog.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import app.content.IssueLookup
import app.issues.Issue

/**
 * Finds the catalog's issues and previews by their ids, and the issues by their external ids and aliases.
 */
@Dao
internal abstract class CatalogIssueLookup : IssueLookup {

    /**
     * Gives null when no row matches, including an issue whose publication is missing from the
     * join.
     */
    @Transaction
    @Query("SELECT * FROM issues_with_publication WHERE id = :id")
    abstract suspend fun loadIssue(id: String): DatabaseCatalogIssue?

    @Transaction
    @Query("$SELECT_PREVIEW_ISSUES WHERE catalog_preview_issues.id = :id")
    abstract suspend fun loadPreview(id: String): DatabaseCatalogPreviewIssue?

    @Transaction
    @Query("SELECT * FROM issues_with_publication WHERE externalId = :externalId LIMIT 1")
    abstract suspend fun loadIssueByExternalId(externalId: String): DatabaseCatalogIssue?

    @Transaction
    @Query("SELECT * FROM issues_with_publication WHERE alias = :alias LIMIT 1")
    abstract suspend fun loadIssueByAlias(alias: String): DatabaseCatalogIssue?

    override suspend fun findByIssueId(issueId: String): Issue? = loadIssue(issueId) ?: loadPreview(issueId)

    /**
     * Takes only the first matching row, since the query has LIMIT 1.
     */
    override suspend fun findByExternalId(externalId: String): Issue? = loadIssueByExternalId(externalId)

    /**
     * The key variant delegates to findByExternalId and gives the same result.
     */
    override suspend fun findByExternalKey(externalId: String): Issue? = findByExternalId(externalId)

    override suspend fun findByAlias(alias: String): Issue? = loadIssueByAlias(alias)

    /**
     * The key variant delegates to findByAlias.
     */
    override suspend fun findByAliasKey(alias: String): Issue? = findByAlias(alias)

    /**
     * Keeps size and order: a null id or an unknown one yields null at its index. For example, [a,
     * null] gives [a's issue or preview, null]. Each id runs up to two queries.
     */
    override suspend fun findByIssueIds(issueIds: List<String?>): List<Issue?> = issueIds.map { id -> id?.let { findByIssueId(it) } }
}
