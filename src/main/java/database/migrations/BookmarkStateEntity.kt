package database.migrations

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * A named state value of a bookmark, as Migration12To20 created the states table; it goes with its
 * bookmark.
 */
@Entity(
    tableName = "states",
    foreignKeys = [ForeignKey(entity = BookmarkEntity::class, parentColumns = ["id"], childColumns = ["bookmark_id"], onDelete = ForeignKey.CASCADE)]
)
/**
 * A null id on insert lets SQLite assign the next one. Deleting a bookmark deletes its states
 * through the cascade.
 */
data class BookmarkStateEntity(
    @ColumnInfo(name = "bookmark_id") val bookmarkId: Long,
    @PrimaryKey(autoGenerate = true) val id: Long?,
    @ColumnInfo(name = "state_name") val stateName: String,
    @ColumnInfo(name = "state_value") val stateValue: String
)
