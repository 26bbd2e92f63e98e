package database.migrations

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.raltalor.purple.android.kiosk.purple.model.IssueType

/**
 * A bookmarked page of an issue, as the bookmarks table stands after Migration30To31.
 */
@Entity(tableName = "bookmarks")
data class BookmarkEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "issue_id") val issueId: String?,
    @ColumnInfo(name = "content_name") val contentName: String? = null,
    @ColumnInfo(name = "issue_type") val issueType: IssueType = IssueType.ISSUE,
    val section: String? = null,
    val title: String? = null,
    val page: Int?,
    @ColumnInfo(name = "page_label") val pageLabel: String? = null,
    val note: String? = null,
    @ColumnInfo(name = "thumbnail_path") val thumbnailPath: String? = null,
    val presenter: String? = null,
    val state: ByteArray? = null,
    val created: Long? = null,
    val legacy: Boolean = false,
    val pageId: String? = null,
    val pageAlias: String? = null,
    val sharingEnabled: Boolean = false,
    val sharingText: String? = null,
    val sharingUrl: String? = null,
    val customData: String = "{}"
)
