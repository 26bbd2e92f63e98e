package app.catalog.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.raltalor.purple.android.catalog.db.catalog.CatalogIssueContentType

/**
 * Data class for raw retrieval of all loaded post contents.
 */
@Entity(tableName = "catalog_post_contents")
data class DatabaseCatalogPostContent(
    @PrimaryKey
    val id: String,
    override val url: String,
    val contentLength: Long,
    val type: CatalogIssueContentType,
    val postId: String
) : IssueContentSource
