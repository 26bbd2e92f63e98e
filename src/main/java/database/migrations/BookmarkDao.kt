package database.migrations

import androidx.room.Dao
import androidx.room.Query
import dao.BaseDao
import kotlinx.coroutines.flow.Flow

/**
 * Bookmarks are added with insert and removed with delete; a page is found by its issue and page
 * number.
 */
@Dao
interface BookmarkDao : BaseDao<BookmarkEntity> {

    /**
     * LIMIT 1 because issue and page are not a key. With several matches one of them is returned;
     * with none, null.
     */
    @Query("SELECT * FROM bookmarks WHERE issue_id = :issueId AND page = :page LIMIT 1")
    suspend fun find(issueId: String, page: Int): BookmarkEntity?

    /**
     * Emits whether the page is bookmarked, and again whenever the bookmarks change.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM bookmarks WHERE issue_id = :issueId AND page = :page)")
    fun observeIsBookmarked(issueId: String, page: Int): Flow<Boolean>
}
