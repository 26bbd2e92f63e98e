package app.catalog.db

import androidx.room.ColumnInfo
import com.raltalor.purple.android.catalog.db.catalog.CatalogPublicationTocStyle
import com.raltalor.purple.android.catalog.db.catalog.PublicationType
import legacycatalog.Publication

/**
 * Describes a [Publication] as stored in the catalog database.
 */
data class DatabaseCatalogPublication(
    /** The unique ID of the publication. */
    override val id: String,
    /** The name of the publication. */
    override val name: String,
    /** The type of the publication, such as kiosk or channel. */
    @ColumnInfo(name = "type")
    val type: PublicationType,
    /** Indicates whether the issue has additional page-based labels in the TOC. */
    val tocPageLabelsEnabled: Boolean,
    /** The ToC style */
    val tocStyle: CatalogPublicationTocStyle,
    /** Arbitrary data in form of key/value pairs. */
    override val properties: Map<String, String>
) : Publication
