package app.catalog.db

import androidx.room.DatabaseView
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.raltalor.purple.android.catalog.db.catalog.CatalogPurchaseOption
import com.raltalor.purple.android.kiosk.purple.model.IssueType

/**
 * Stored issue row, written through CatalogIssueDao; a DatabaseCatalogIssue reads it joined to its
 * publication. The type and the two share flags are the columns that the migrations add.
 */
@Entity(tableName = "issues")
data class CatalogIssueEntity(
    @PrimaryKey
    val id: String,
    val version: Int,
    val name: String,
    val alias: String? = null,
    val externalId: String? = null,
    val type: IssueType = IssueType.ISSUE,
    val contentLength: Long,
    val publicationDate: Long,
    val isPurchasable: Boolean = false,
    val isPurchased: Boolean = true,
    val purchasedBy: Set<CatalogPurchaseOption> = emptySet(),
    val productId: String? = null,
    val publicationId: String,
    val deleteOnLogout: Boolean = false,
    val forceContentPageShareEnabled: Boolean = false,
    val contentShareIconDisabled: Boolean = false,
    val properties: Map<String, String> = emptyMap()
)

/**
 * Issues joined to their publication, from which a preview's [DatabaseCatalogIssue] is read.
 */
@DatabaseView(
    viewName = "issues_with_publication",
    value = "SELECT issues.*, $PUBLICATION_COLUMNS FROM issues " +
        "INNER JOIN $TABLE_PUBLICATIONS ON $TABLE_PUBLICATIONS.id = issues.publicationId"
)
/**
 * An inner join, so an issue whose publication is not stored is absent from the view. The
 * publication's columns carry the "publication_" prefix from PUBLICATION_COLUMNS.
 */
data class CatalogIssueView(
    @Embedded val issue: CatalogIssueEntity,
    @Embedded(prefix = "publication_") val publication: DatabaseCatalogPublication
)
