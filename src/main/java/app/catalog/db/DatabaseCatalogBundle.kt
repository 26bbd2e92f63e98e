/*
 * Bundle read model that Room builds from a query result rather than from a table of its own.
 * Publication fields come from columns prefixed publication_, and posts come from a second query
 * over CatalogPostView rows whose bundleId equals this id.
 */
package app.catalog.db

import androidx.room.Embedded
import androidx.room.Relation
import com.raltalor.purple.android.catalog.db.catalog.CatalogPurchaseOption
import model.Bundle
import legacycatalog.UniqueKeyGenerator

data class DatabaseCatalogBundle(
    override val id: String,
    override val version: Int,
    val name: String,
    private val alias: String?,
    private val externalId: String?,
    val publicationDate: Long,
    val isPurchasable: Boolean,
    val isPurchased: Boolean,
    val purchasedBy: Set<CatalogPurchaseOption>,
    val productId: String?,
    val deleteOnLogout: Boolean,
    val properties: Map<String, String>,
    val publicationId: String,
    @Embedded(prefix = "publication_")
    val publication: DatabaseCatalogPublication,
    @Relation(
        parentColumn = "id",
        entityColumn = "bundleId",
        entity = CatalogPostView::class
    )
    val posts: List<DatabaseCatalogPost>
) : Bundle {
    /**
     * Computed on each read from publicationId and id, so nothing extra is stored.
     */
    override val uniqueKey: String
        get() = UniqueKeyGenerator.generate(publicationId, id)
}
