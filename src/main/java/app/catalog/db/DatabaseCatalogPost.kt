package app.catalog.db

import androidx.room.Embedded
import androidx.room.Ignore
import androidx.room.Relation
import com.raltalor.purple.android.catalog.db.catalog.CatalogPurchaseOption
import com.raltalor.purple.android.catalog.db.catalog.toLegacyPostContents
import legacycatalog.Attachment
import legacycatalog.Content
import legacycatalog.Post
import legacycatalog.UniqueKeyGenerator

/**
 * Data class for raw retrieval of all loaded posts.
 */
data class DatabaseCatalogPost(
    override val id: String,
    override val version: Int,
    val name: String,
    override val alias: String?,
    override val externalId: String?,
    override val publicationDate: Long,
    override val isPurchasable: Boolean,
    override val isPurchased: Boolean,
    val purchasedBy: Set<CatalogPurchaseOption>,
    override val productId: String?,
    val deleteOnLogout: Boolean,
    override val properties: Map<String, String>,
    val publicationId: String,
    @Embedded(prefix = "publication_") override val publication: DatabaseCatalogPublication,
    @Relation(
        parentColumn = "id",
        entityColumn = "postId"
    )
    val postContents: List<DatabaseCatalogPostContent>
) : Post {
    /**
     * Declared in the body rather than the constructor and ignored by Room, so it is not filled
     * from the query and it is left out of equals, hashCode and copy; it starts empty.
     */
    @Ignore
    var contentIds: List<String> = emptyList()

    /**
     * The stored name column is exposed as the title.
     */
    override val title: String
        get() = name

    override val isPreview: Boolean
        get() = false

    /**
     * Built again from postContents on every read, so a fresh list comes back each time.
     */
    override val contents: List<Content>
        get() = postContents.toLegacyPostContents()

    /**
     * Derived from both publicationId and id, so the same post id under two publications yields
     * two different keys.
     */
    override val uniqueKey: String
        get() = UniqueKeyGenerator.generate(publicationId, id)

    override val isExternal: Boolean
        get() = false

    override val attachments: List<Attachment>
        get() = emptyList()
}
