package app.catalog.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import com.raltalor.purple.android.catalog.db.catalog.CatalogPurchaseOption

/**
 * The key is the id together with the publication id, so the same bundle id may appear once per
 * publication. The extra index on the id alone serves lookups and deletes by id.
 */
@Entity(
    tableName = TABLE_BUNDLES,
    primaryKeys = arrayOf(COLUMN_BUNDLES_ID_NAME, COLUMN_BUNDLES_PUBLICATION_ID_NAME),
    foreignKeys = arrayOf(
        ForeignKey(
            entity = CatalogPublicationEntity::class,
            parentColumns = arrayOf(COLUMN_PUBLICATIONS_ID_NAME),
            childColumns = arrayOf(COLUMN_BUNDLES_PUBLICATION_ID_NAME)
        )
    ),
    indices = arrayOf(Index(name = INDEX_BUNDLES_ID_NAME, value = [COLUMN_BUNDLES_ID_NAME]))
)
/**
 * Stored bundle row. The defaults favour access: a new row counts as purchased and not purchasable
 * unless it says otherwise.
 */
data class CatalogBundleEntity(
    /** The unique ID of the bundle. */
    @ColumnInfo(name = COLUMN_BUNDLES_ID_NAME)
    val id: String,
    val version: Int,
    /** A clear-text name. */
    @ColumnInfo(name = COLUMN_BUNDLES_NAME_NAME)
    val name: String,
    /** An alias or null. */
    @ColumnInfo(name = COLUMN_BUNDLES_ALIAS_NAME)
    val alias: String? = null,
    /** An arbitrary external id or null. */
    @ColumnInfo(name = COLUMN_BUNDLES_EXTERNAL_ID_NAME)
    val externalId: String? = null,
    /** The date when the bundle was published in Epoch time. */
    val publicationDate: Long,
    /**
     * A read-only flag which tells if this bundle can be purchased.
     */
    @ColumnInfo(name = COLUMN_BUNDLES_IS_PURCHASABLE_NAME)
    val isPurchasable: Boolean = false,
    /** A read-only flag which tells whether the device/app/user has access to the content. */
    @ColumnInfo(name = COLUMN_BUNDLES_IS_PURCHASED_NAME)
    val isPurchased: Boolean = true,
    /** The options of this bundle which are available for purchasing or which are included. */
    @ColumnInfo(name = COLUMN_BUNDLES_PURCHASED_BY_NAME)
    val purchasedBy: Set<CatalogPurchaseOption> = emptySet(),
    /** The product id used for in-app purchases. */
    @ColumnInfo(name = COLUMN_BUNDLES_PRODUCT_ID_NAME)
    val productId: String? = null,
    /** Determines if this bundle will be deleted if the user logs out of the library. */
    @ColumnInfo(name = COLUMN_BUNDLES_DELETE_ON_LOGOUT_NAME)
    val deleteOnLogout: Boolean = false,
    /** Arbitrary data in form of key/value pairs. */
    @ColumnInfo(name = COLUMN_BUNDLES_PROPERTIES_NAME)
    val properties: Map<String, String> = emptyMap(),
    /** The id of the assigned publication. */
    @ColumnInfo(name = COLUMN_BUNDLES_PUBLICATION_ID_NAME)
    val publicationId: String
) {
    // Empty companion, present so that extension functions can be attached to it.
    companion object
}
