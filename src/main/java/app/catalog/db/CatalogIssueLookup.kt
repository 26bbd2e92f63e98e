package app.catalog.db

import app.content.IssueLookup

/**
 * Finds the issues of the catalog among its preview issues (by issue id, external id or alias).
 */
class CatalogIssueLookup(private val previews: CatalogPreviewRepository) : IssueLookup {

    override suspend fun findByIssueId(issueId: String) = previews.loadIssue(issueId)

    override suspend fun findByExternalId(externalId: String) = previews.loadAllIssues().firstOrNull { it.externalId == externalId }

    override suspend fun findByExternalKey(externalId: String) = findByExternalId(externalId)

    override suspend fun findByAlias(alias: String) = previews.loadAllIssues().firstOrNull { it.alias == alias }

    override suspend fun findByAliasKey(alias: String) = findByAlias(alias)

    override suspend fun findByIssueIds(issueIds: List<String?>) = previews.loadIssues(issueIds.filterNotNull())
}
