package content

import androidx.room.Entity
import androidx.room.ForeignKey
import com.raltalor.purple.android.content.FileState
import com.raltalor.purple.android.content.manager.database.ChecksumType
import com.raltalor.purple.android.content.manager.database.ContentPackage

/**
 * One file of a package bundle under its local name, with where it is stored and its checksum.
 */
@Entity(
    tableName = "files",
    primaryKeys = ["packageId", "fileName"],
    foreignKeys = [ForeignKey(ContentPackage::class, ["id"], ["packageId"], onDelete = ForeignKey.CASCADE)],
)
/**
 * The key is packageId with fileName, so one file name may appear in several packages. The rows
 * are deleted along with their ContentPackage.
 */
data class PackageFile(
    val bundleId: String,
    val fileName: String,
    val size: Long,
    val state: FileState,
    val path: String,
    val uri: String,
    val checksum: String?,
    val checksumType: ChecksumType,
    val packageId: String = "",
)
