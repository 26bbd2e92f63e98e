/*
 * Room entity for posts, plus a view that pairs each post with its publication's columns under a
 * publication_ prefix. The view uses an inner join, so a post whose publicationId matches no
 * catalog_publications row is missing from the view while its row stays in the table.
 */
package app.catalog.db

import androidx.room.DatabaseView
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.raltalor.purple.android.catalog.db.catalog.CatalogPurchaseOption

/**
 * Stored post row; a post belongs to the bundle [bundleId].
 */
@Entity(tableName = "catalog_posts")
data class CatalogPostEntity(
    @PrimaryKey
    val id: String,
    val version: Int,
    val name: String,
    val alias: String? = null,
    val externalId: String? = null,
    val publicationDate: Long,
    val isPurchasable: Boolean = false,
    val isPurchased: Boolean = true,
    val purchasedBy: Set<CatalogPurchaseOption> = emptySet(),
    val productId: String? = null,
    val deleteOnLogout: Boolean = false,
    val properties: Map<String, String> = emptyMap(),
    val publicationId: String,
    val bundleId: String
)

/**
 * Posts joined to their publication, from which a bundle's [DatabaseCatalogPost]s are read.
 */
@DatabaseView(
    viewName = "catalog_posts_with_publication",
    value = "SELECT catalog_posts.*, $PUBLICATION_COLUMNS FROM catalog_posts " +
        "INNER JOIN $TABLE_PUBLICATIONS ON $TABLE_PUBLICATIONS.id = catalog_posts.publicationId"
)
/**
 * The post columns map directly onto CatalogPostEntity, and the prefixed columns map onto the
 * embedded publication.
 */
data class CatalogPostView(
    @Embedded val post: CatalogPostEntity,
    @Embedded(prefix = "publication_") val publication: DatabaseCatalogPublication
)
