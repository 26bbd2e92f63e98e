/*
 * Room table row for a preview issue, tied to an issue and a publication by their ids.
 */
package app.catalog.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "catalog_preview_issues")
data class CatalogPreviewIssueEntity(
    @PrimaryKey
    val id: String,
    val version: Int,
    val contentLength: Long,
    val issueId: String,
    val publicationId: String
) {
    companion object
}
