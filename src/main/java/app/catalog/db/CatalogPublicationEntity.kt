/*
 * Room row for a publication, with its type, table-of-contents settings and free-form properties.
 */
package app.catalog.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.raltalor.purple.android.catalog.db.catalog.CatalogPublicationTocStyle
import com.raltalor.purple.android.catalog.db.catalog.PublicationType

/**
 * Storing the properties map needs a type converter registered with the database.
 */
@Entity(tableName = "catalog_publications")
data class CatalogPublicationEntity(
    @PrimaryKey
    val id: String,
    val name: String,
    val type: PublicationType,
    val tocPageLabelsEnabled: Boolean,
    val tocStyle: CatalogPublicationTocStyle,
    val properties: Map<String, String>
) {
    companion object
}
