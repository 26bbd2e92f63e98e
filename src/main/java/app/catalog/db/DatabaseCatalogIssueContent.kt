package app.catalog.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.raltalor.purple.android.catalog.db.catalog.CatalogIssueContentType

/**
 * Contains attachment or content location for downloads.
 */
@Entity(tableName = "issue_contents")
data class DatabaseCatalogIssueContent(
    @PrimaryKey
    val id: String,
    override val url: String,
    val contentLength: Long,
    val type: CatalogIssueContentType,
    val issueId: String?,
    val previewIssueId: String?
) : IssueContentSource
