/*
 * Defines the Room entity classes of the catalog database, one table each. Issues and publications
 * are the roots. Preview issues, assets, content bundles, properties, thumbnails and TOC settings
 * hang off them through foreign keys with cascading delete, so removing a parent also removes the
 * rows that point to it. The owner columns are nullable and share one composite unique index per
 * table, and each owner column also has an index of its own.
 */
package v3

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.ForeignKey.Companion.CASCADE
import androidx.room.Index
import androidx.room.PrimaryKey

/*
 * The tables of the catalog database as the SchemaMigration chain leaves them at version 17: each
 * keeps its key, its references and the few fields that the catalog API does not serve.
 */

@Entity(tableName = "publications")
data class PublicationEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "hide_in_native_kiosk") val hideInNativeKiosk: Boolean
)

/**
 * Root table with no foreign keys; deleting an issue cascades to its preview issues, assets,
 * content bundles, properties and thumbnails.
 */
@Entity(tableName = "issues")
data class IssueEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "product_id") val productId: String?,
    @ColumnInfo(name = "external_id") val externalId: String?,
    val alias: String?,
    val tags: String?,
    val categories: String?
)

/**
 * Because issue_id is nullable, a preview issue may exist without a parent issue, and the cascade
 * applies only to rows that have one.
 */
@Entity(
    tableName = "preview_issues",
    foreignKeys = [ForeignKey(entity = IssueEntity::class, parentColumns = ["id"], childColumns = ["issue_id"], onDelete = CASCADE)],
    indices = [Index("issue_id")]
)
data class PreviewIssueEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "issue_id") val issueId: String?
)

/**
 * Stores only an id; the assets and content bundles that point to it are deleted along with it.
 */
@Entity(tableName = "promo_contents")
data class PromoContentEntity(@PrimaryKey val id: String)

/**
 * Only properties reference this table; product_id is a plain column, not a foreign key.
 */
@Entity(tableName = "subscriptions")
data class SubscriptionEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "product_id") val productId: String?
)

/**
 * An asset may point to an issue, a preview issue or a promo content. In SQLite's unique indexes,
 * NULLs count as distinct, so two rows with (issue-1, NULL, NULL) do not collide; only rows whose
 * three owner values are all equal and non-null do.
 */
@Entity(
    tableName = "assets",
    foreignKeys = [
        ForeignKey(entity = IssueEntity::class, parentColumns = ["id"], childColumns = ["issue_id"], onDelete = CASCADE),
        ForeignKey(entity = PreviewIssueEntity::class, parentColumns = ["id"], childColumns = ["preview_issue_id"], onDelete = CASCADE),
        ForeignKey(entity = PromoContentEntity::class, parentColumns = ["id"], childColumns = ["promo_content_id"], onDelete = CASCADE)
    ],
    indices = [
        Index("issue_id", "preview_issue_id", "promo_content_id", unique = true),
        Index("issue_id"), Index("preview_issue_id"), Index("promo_content_id")
    ]
)
/**
 * As far as the schema goes, any combination of the three owner ids may be null.
 */
data class AssetEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "issue_id") val issueId: String?,
    @ColumnInfo(name = "preview_issue_id") val previewIssueId: String?,
    @ColumnInfo(name = "promo_content_id") val promoContentId: String?
)

/**
 * Has the same owners, cascades and indexes as assets.
 */
@Entity(
    tableName = "content_bundles",
    foreignKeys = [
        ForeignKey(entity = IssueEntity::class, parentColumns = ["id"], childColumns = ["issue_id"], onDelete = CASCADE),
        ForeignKey(entity = PreviewIssueEntity::class, parentColumns = ["id"], childColumns = ["preview_issue_id"], onDelete = CASCADE),
        ForeignKey(entity = PromoContentEntity::class, parentColumns = ["id"], childColumns = ["promo_content_id"], onDelete = CASCADE)
    ],
    indices = [
        Index("issue_id", "preview_issue_id", "promo_content_id", unique = true),
        Index("issue_id"), Index("preview_issue_id"), Index("promo_content_id")
    ]
)
data class ContentBundleEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "issue_id") val issueId: String?,
    @ColumnInfo(name = "preview_issue_id") val previewIssueId: String?,
    @ColumnInfo(name = "promo_content_id") val promoContentId: String?
)

/**
 * The table references itself: parent_id points at another category, so deleting a category
 * cascades down through all of its descendants.
 */
@Entity(
    tableName = "categories",
    foreignKeys = [ForeignKey(entity = CategoryEntity::class, parentColumns = ["id"], childColumns = ["parent_id"], onDelete = CASCADE)],
    indices = [Index("parent_id")]
)
/**
 * A null parentId means the row has no parent category.
 */
data class CategoryEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "parent_id") val parentId: String?
)

/**
 * A property may point to an issue, a publication, a subscription or a category, and deleting any
 * of these removes its properties. The four-column unique index again treats NULLs as distinct.
 */
@Entity(
    tableName = "properties",
    foreignKeys = [
        ForeignKey(entity = IssueEntity::class, parentColumns = ["id"], childColumns = ["issue_id"], onDelete = CASCADE),
        ForeignKey(entity = PublicationEntity::class, parentColumns = ["id"], childColumns = ["publication_id"], onDelete = CASCADE),
        ForeignKey(entity = SubscriptionEntity::class, parentColumns = ["id"], childColumns = ["subscription_id"], onDelete = CASCADE),
        ForeignKey(entity = CategoryEntity::class, parentColumns = ["id"], childColumns = ["category_id"], onDelete = CASCADE)
    ],
    indices = [
        Index("issue_id", "publication_id", "subscription_id", "category_id", unique = true),
        Index("issue_id"), Index("publication_id"), Index("subscription_id"), Index("category_id")
    ]
)
data class PropertyEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "issue_id") val issueId: String?,
    @ColumnInfo(name = "publication_id") val publicationId: String?,
    @ColumnInfo(name = "subscription_id") val subscriptionId: String?,
    @ColumnInfo(name = "category_id") val categoryId: String?
)

/**
 * Holds thumbnails of an issue or a publication, deleted along with either parent; the pair index
 * constrains only rows where both ids are set.
 */
@Entity(
    tableName = "thumbnails",
    foreignKeys = [
        ForeignKey(entity = IssueEntity::class, parentColumns = ["id"], childColumns = ["issue_id"], onDelete = CASCADE),
        ForeignKey(entity = PublicationEntity::class, parentColumns = ["id"], childColumns = ["publication_id"], onDelete = CASCADE)
    ],
    indices = [Index("issue_id", "publication_id", unique = true), Index("issue_id"), Index("publication_id")]
)
data class ThumbnailEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "issue_id") val issueId: String?,
    @ColumnInfo(name = "publication_id") val publicationId: String?
)

/**
 * The primary key is publication_id, so a publication has at most one row, and the row is deleted
 * along with the publication. The primary key already gives the column an index.
 */
@Entity(
    tableName = "toc_settings",
    foreignKeys = [ForeignKey(entity = PublicationEntity::class, parentColumns = ["id"], childColumns = ["publication_id"], onDelete = CASCADE)]
)
data class TocSettingsEntity(@PrimaryKey @ColumnInfo(name = "publication_id") val publicationId: String)
