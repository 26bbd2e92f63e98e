/*
 * Issue read model that Room fills from a query result and exposes through the Post and legacy
 * Issue interfaces. Publication fields come from columns prefixed publication_, and issueContents
 * comes from issue_contents rows whose issueId equals this id. loadedIssue sits outside the
 * primary constructor, so callers set it themselves and it takes no part in equals, hashCode or
 * copy.
 */
package app.catalog.db

import androidx.room.Embedded
import androidx.room.Relation
import com.raltalor.purple.android.catalog.db.catalog.CatalogPurchaseOption
import com.raltalor.purple.android.catalog.db.catalog.legacyAttachments
import com.raltalor.purple.android.catalog.db.catalog.legacyContents
import com.raltalor.purple.android.kiosk.purple.model.IssueType
import legacycatalog.Attachment
import legacycatalog.Content
import legacycatalog.Post
import legacycatalog.UniqueKeyGenerator

/**
 * Represents a catalog issue with its contents.
 */
data class DatabaseCatalogIssue(
    override val id: String,
    override val version: Int,
    val name: String,
    override val alias: String?,
    override val externalId: String?,
    val type: IssueType,
    override val contentLength: Long,
    override val publicationDate: Long,
    override val isPurchasable: Boolean,
    override val isPurchased: Boolean,
    val purchasedBy: Set<CatalogPurchaseOption>,
    override val productId: String?,
    override val publicationId: String,
    val deleteOnLogout: Boolean,
    val contentShareIconDisabled: Boolean,
    override val properties: Map<String, String>,
    @Embedded(prefix = "publication_")
    override val publication: DatabaseCatalogPublication,
    @Relation(
        parentColumn = "id",
        entityColumn = "issueId"
    )
    val issueContents: List<DatabaseCatalogIssueContent>
) : Post, legacycatalog.Issue {

    /**
     * The legacy title is the issue name.
     */
    override val title: String
        get() = name

    /**
     * Fixed to false for every instance of this type.
     */
    override val isPreview: Boolean
        get() = false

    // Mirrors contentShareIconDisabled.
    override val isExternal: Boolean
        get() = contentShareIconDisabled

    /**
     * Contents and attachments are both derived from the same issueContents rows by legacy
     * extension functions, on every access.
     */
    override val contents: List<Content>
        get() = issueContents.legacyContents()

    override val attachments: List<Attachment>
        get() = issueContents.legacyAttachments()

    /**
     * Uses the same scheme as the bundle key, combining publicationId with id.
     */
    override val uniqueKey: String
        get() = UniqueKeyGenerator.generate(publicationId, id)

    /**
     * Loaded [DatabaseCatalogPreviewIssue] for this [DatabaseCatalogIssue].
     */
    @Transient
    var loadedIssue: DatabaseCatalogPreviewIssue? = null
}
