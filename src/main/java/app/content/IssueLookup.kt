/*
 * Looks up issues by id, external id or key, or alias; results are nullable, including the batch
 * list and its entries.
 */
package app.content

import app.issues.Issue

interface IssueLookup {
    suspend fun findByIssueId(issueId: String): Issue?
    suspend fun findByExternalId(externalId: String): Issue?
    suspend fun findByExternalKey(externalId: String): Issue?
    suspend fun findByAlias(alias: String): Issue?
    suspend fun findByAliasKey(alias: String): Issue?
    suspend fun findByIssueIds(issueIds: List<String?>): List<Issue?>?
}
