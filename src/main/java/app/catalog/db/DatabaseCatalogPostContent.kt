package app.catalog.db

import com.raltalor.purple.android.catalog.db.catalog.CatalogIssueContentType

/**
 * Data class for raw retrieval of all loaded post contents.
 */
data class DatabaseCatalogPostContent(
    override val id: String,
    override val url: String,
    override val contentLength: Long,
    override val type: CatalogIssueContentType,
    val postId: String
) : IssueContentSource
