/*
 * Tests the bookmarks database's migrations and its DAO on Robolectric's SQLite. version20 builds
 * the version 11 schema with one bookmark and its state, then runs the 11→12 and 12→20 migrations.
 * The tests read that result directly, write it as a version 21 file for BookmarksDatabase.build
 * to upgrade, or apply the 21→31 migrations by hand. The last test uses a new database to check
 * inserts, lookups and the observed bookmarked flag.
 */
package database.migrations

import androidx.sqlite.db.SupportSQLiteDatabase
import com.raltalor.purple.android.kiosk.purple.model.IssueType
import database.openDatabase
import database.rows
import database.writeOldDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BookmarksDatabaseTest {

    /** A version 11 bookmark taken through 11→12→20. */
    private fun version20(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE bookmarks (bookmarkId INTEGER PRIMARY KEY AUTOINCREMENT, issueId TEXT, issueName TEXT, title TEXT, subtitle TEXT, page INTEGER, note TEXT, thumbnail TEXT)")
        db.execSQL("CREATE TABLE states (stateId INTEGER PRIMARY KEY AUTOINCREMENT, state_name TEXT, state_value TEXT, bookmarkId INTEGER)")
        // Bookmark 7 has an issue id with spaces and capitals, and the state below refers to it.
        db.execSQL("INSERT INTO bookmarks VALUES (7, ' Issue-1 ', 'Daily', 'Politics', 'Page three', 3, 'note', NULL)")
        db.execSQL("INSERT INTO states VALUES (1, 'zoom', '2', 7)")
        Migration11To12.migrate(db)
        Migration12To20.migrate(db)
    }

    private fun build(name: String) = BookmarksDatabase.build(RuntimeEnvironment.getApplication(), name)

    @Test
    fun version11MovesItsRowsToTheRenamedColumnsOf20() {
        // In memory at version 11; onCreate runs version20 on the empty database.
        val db = openDatabase(null, 11, ::version20).writableDatabase
        // After 12→20 the columns are renamed and the new ones are null: issueId becomes
        // content_id with its spaces kept, title becomes section, subtitle becomes title and
        // bookmarkId becomes id. Every value is a string because rows reads each column with
        // getString.
        assertEquals(
            listOf(
                mapOf(
                    "content_id" to " Issue-1 ", "content_name" to "Daily", "id" to "7", "note" to "note", "page" to "3", "page_label" to null,
                    "presenter" to null, "section" to "Politics", "thumbnail_path" to null, "title" to "Page three"
                )
            ),
            db.rows("SELECT * FROM bookmarks")
        )
        // The state keeps bookmark 7 under bookmark_id.
        assertEquals(listOf(mapOf("bookmark_id" to "7", "id" to "1", "state_name" to "zoom", "state_value" to "2")), db.rows("SELECT * FROM states"))
    }

    /** Migration20To21 is not in the code: version 21 is taken to hold the tables as 12→20 left them. */
    @Test
    fun version21ReachesTheLatestBookmarkTable() = runBlocking {
        writeOldDatabase("v21.db", 21) { db ->
            version20(db)
            // Only this presenter value is set before the file is saved at version 21.
            db.execSQL("UPDATE bookmarks SET presenter = 'ChannelPresenter'")
        }
        // build upgrades the file from version 21 through the later migrations.
        val db = build("v21.db")
        // After the upgrade the id is trimmed and lower-cased, so " Issue-1 " becomes "issue-1",
        // and ChannelPresenter becomes ChannelContentPresenter; section now holds "Daily" and
        // title holds "Politics".
        assertEquals(
            BookmarkEntity(
                id = "7", issueId = "issue-1", contentName = "Daily", issueType = IssueType.ARTICLE, section = "Daily", title = "Politics",
                page = 3, note = "note", presenter = "ChannelContentPresenter", legacy = true
            ),
            db.bookmarkDao().find("issue-1", 3)
        )
        // The state still points at bookmark 7.
        assertEquals("7", db.openHelper.readableDatabase.rows("SELECT bookmark_id FROM states").single()["bookmark_id"])
    }

    /** A SQLite whose renames rewrite the foreign keys of other tables (legacy_alter_table off). */
    @Test
    fun version21KeepsTheStatesOnTheBookmarksTable() {
        val db = openDatabase(null, 21, ::version20).writableDatabase
        // Turned off so that table renames also rewrite the foreign keys of other tables.
        db.execSQL("PRAGMA legacy_alter_table=OFF")
        listOf(
            Migration21To22, Migration22To23, Migration23To24, Migration24To25, Migration25To26, Migration26To27, Migration27To28,
            Migration28To29, Migration29To30, Migration30To31
        ).forEach { it.migrate(db) }
        // Passes only if, after the ten migrations, the states table's foreign key names
        // bookmarks.
        assertEquals(listOf("bookmarks"), db.rows("PRAGMA foreign_key_list(states)").map { it["table"] })
    }

    @Test
    fun bookmarksAreAddedFoundObservedAndRemoved() = runBlocking {
        val dao = build("new.db").bookmarkDao()
        // Unlimited capacity, so send never suspends the collector.
        val bookmarked = Channel<Boolean>(Channel.UNLIMITED)
        val observer = launch(Dispatchers.IO) { dao.observeIsBookmarked("issue", 5).collect { bookmarked.send(it) } }
        // Each expected emission must arrive within 5 seconds.
        suspend fun next() = withTimeout(5_000) { bookmarked.receive() }
        // The flow first emits false, since nothing is bookmarked yet.
        assertEquals(false, next())
        val bookmark = BookmarkEntity(id = "b1", issueId = "issue", page = 5, title = "Sport")
        dao.insert(bookmark)
        assertEquals(true, next())
        assertEquals(bookmark, dao.find("issue", 5))
        dao.delete(bookmark)
        assertEquals(false, next())
        assertNull(dao.find("issue", 5))
        // Cancelled so that runBlocking, which waits for its children, can return.
        observer.cancel()
    }
}
