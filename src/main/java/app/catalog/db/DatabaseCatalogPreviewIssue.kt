/*
 * Room result type for a preview issue. The row carries its own id, version, content length and
 * publication id, with the publication embedded from columns prefixed publication_. Room loads the
 * full issue from CatalogIssueView through issueId, and the preview's contents through
 * previewIssueId. The getters fill the Issue and Post interfaces: title, date, product id and
 * purchase flags come from the loaded issue, and the rest are fixed values.
 */
package app.catalog.db

import androidx.room.Embedded
import androidx.room.Relation
import com.raltalor.purple.android.catalog.db.catalog.legacyAttachments
import com.raltalor.purple.android.catalog.db.catalog.legacyContents
import legacycatalog.Attachment
import legacycatalog.Content
import legacycatalog.Issue
import legacycatalog.Post
import legacycatalog.UniqueKeyGenerator

/** Describes an [Issue] as part of the catalog. */
data class DatabaseCatalogPreviewIssue(
    override val id: String,

    override val version: Int,

    /** The length in bytes of the contents for this issue. */
    override val contentLength: Long,

    val issueId: String,

    override val publicationId: String,

    /** The publication which the issue is assigned to. */
    @Embedded(prefix = "publication_")
    override val publication: DatabaseCatalogPublication,

    @Relation(parentColumn = "issueId", entityColumn = "id", entity = CatalogIssueView::class)
    val issue: DatabaseCatalogIssue,

    @Relation(
        parentColumn = "id",
        entityColumn = "previewIssueId",
        entity = DatabaseCatalogIssueContent::class
    )
    val issueContents: List<DatabaseCatalogIssueContent>
) : Issue, Post {
    override val productId: String?
        get() = issue.productId

    /**
     * Always empty, whatever the stored rows hold.
     */
    override val properties: Map<String, String>
        get() = emptyMap()

    override val externalId: String?
        get() = null

    override val title: String
        get() = issue.title

    override val isPreview: Boolean
        get() = true

    override val contents: List<Content>
        get() = issueContents.legacyContents()

    override val alias: String?
        get() = null

    override val publicationDate: Long
        get() = issue.publicationDate

    /**
     * Built from this preview's own id rather than from issueId.
     */
    override val uniqueKey: String
        get() = UniqueKeyGenerator.generate(publicationId, id)

    override val isPurchasable: Boolean
        get() = issue.isPurchasable

    /**
     * Attachments and contents are both derived from the same issueContents list.
     */
    override val attachments: List<Attachment>
        get() = issueContents.legacyAttachments()

    override val isExternal: Boolean
        get() = false

    override val isPurchased: Boolean
        get() = issue.isPurchased

}
