/*
 * Checks the catalog database against a Robolectric application. Publication and bundle fixtures
 * go in through their DAOs, while posts, post contents and issue contents are written with raw
 * SQL. The tests then read them back as joined objects: a bundle with its publication and posts,
 * and a preview issue with its publication, issue, contents and attachments. One test also follows
 * the bundle observer across inserts, an update and a delete.
 */
package app.catalog.db

import com.raltalor.purple.android.catalog.db.catalog.CatalogPublicationTocStyle
import com.raltalor.purple.android.catalog.db.catalog.PublicationType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import legacycatalog.Attachment
import legacycatalog.Content
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CatalogDatabaseTest {

    /**
     * JUnit makes a new instance for each test method, so each test builds its own database object
     * on the file "catalog.db".
     */
    private val db = CatalogDatabase.build(RuntimeEnvironment.getApplication(), "catalog.db")
    /**
     * Every row in these tests names "p1", and each test inserts this publication before anything
     * that refers to it.
     */
    private val publication = CatalogPublicationEntity(
        "p1", "Daily", PublicationType.KIOSK, true, CatalogPublicationTocStyle.LARGE, mapOf("color" to "red")
    )
    private val bundle = CatalogBundleEntity(
        id = "b1", version = 2, name = "Weekend", publicationDate = 100, properties = mapOf("size" to "big"), publicationId = "p1"
    )

    /**
     * Each pair is an SQL statement with "?" placeholders and the values bound to them. The
     * statements run in the given order, so a row that refers to another row must come after it.
     */
    private fun insertRows(vararg statements: Pair<String, Array<Any?>>) =
        statements.forEach { (sql, args) -> db.openHelper.writableDatabase.execSQL(sql, args) }

    @Test
    fun bundlesAreReadWithTheirPublicationAndPosts() = runBlocking {
        db.publicationDao().insert(publication)
        db.bundleDao().insert(bundle)
        // The post belongs to publication p1 and bundle b1. The content row has no column list, so
        // its values follow the table's column order, and its last value ties it to post1.
        insertRows(
            "INSERT INTO catalog_posts (id, version, name, publicationDate, isPurchasable, isPurchased, purchasedBy, deleteOnLogout, properties, publicationId, bundleId) VALUES (?, 1, 'Post', 5, 0, 1, '[]', 0, '{}', 'p1', 'b1')" to arrayOf("post1"),
            "INSERT INTO catalog_post_contents VALUES (?, 'http://h/post1.xar', 9, 'CONTENT', 'post1')" to arrayOf("pc1")
        )
        // single() fails unless exactly one bundle is stored.
        val read = db.bundleDao().getAllBundles().single()
        assertEquals("Weekend" to mapOf("size" to "big"), read.name to read.properties)
        assertEquals(DatabaseCatalogPublication("p1", "Daily", PublicationType.KIOSK, true, CatalogPublicationTocStyle.LARGE, mapOf("color" to "red")), read.publication)
        val post = read.posts.single()
        // The post's uniqueKey joins the publication id and the post id with "/", and its
        // publication is resolved to the full row whose name is "Daily".
        assertEquals("p1/post1" to "Daily", post.uniqueKey to post.publication.name)
        assertEquals(listOf(Content("pc1", "http://h/post1.xar", 9)), post.contents)
        // Looking up by id must give an object equal to the one from the full list. After
        // deleteById the same lookup gives null.
        assertEquals(read, db.bundleDao().getBundleById("b1"))
        db.bundleDao().deleteById("b1")
        assertNull(db.bundleDao().getBundleById("b1"))
    }

    @Test
    fun observedBundleEmitsOnEveryChange() = runBlocking {
        db.publicationDao().insert(publication)
        // The channel is unlimited, so send never suspends the collector, and no emission is lost
        // while the test thread waits.
        val emitted = Channel<DatabaseCatalogBundle?>(Channel.UNLIMITED)
        // Collection runs on the IO dispatcher, off the runBlocking thread that drives the
        // assertions.
        val observer = launch(Dispatchers.IO) { db.bundleDao().observeBundle("b1").collect { emitted.send(it) } }
        // The 5-second timeout makes a missing emission fail the test instead of hanging it.
        suspend fun next() = withTimeout(5_000) { emitted.receive() }
        // While no bundle b1 exists, the observer first emits null.
        assertNull(next())
        db.bundleDao().insert(bundle)
        assertEquals("Weekend", next()?.name)
        // Inserting the same id again replaces the row, and the observer emits the new name.
        db.bundleDao().insert(bundle.copy(name = "Holiday"))
        assertEquals("Holiday", next()?.name)
        db.bundleDao().deleteById("b1")
        assertNull(next())
        // runBlocking waits for its children, and this flow never completes on its own, so the
        // test would not return without this cancel.
        observer.cancel()
    }

    @Test
    fun previewIssuesComeWithPublicationIssueAndContents() = runBlocking {
        db.publicationDao().insert(publication)
        db.issueDao().insert(CatalogIssueEntity(id = "i1", version = 1, name = "Monday", contentLength = 500, publicationDate = 42, isPurchased = false, publicationId = "p1"))
        // The preview pv1 points at issue i1 and publication p1. The issue supplies its title,
        // date and purchase flag.
        db.previewRepository().insert(CatalogPreviewIssueEntity("pv1", 1, 50, "i1", "p1"))
        // Each issue_contents row belongs either to the issue (second-to-last column) or to the
        // preview (last column). Its type column decides whether a preview row counts as content
        // or as an attachment.
        insertRows(
            "INSERT INTO issue_contents VALUES (?, 'http://h/full.xar', 500, 'CONTENT', 'i1', NULL)" to arrayOf("c1"),
            "INSERT INTO issue_contents VALUES (?, 'http://h/preview.xar', 50, 'CONTENT', NULL, 'pv1')" to arrayOf("c2"),
            "INSERT INTO issue_contents VALUES (?, 'http://h/extra.pdf', 7, 'ATTACHMENT', NULL, 'pv1')" to arrayOf("c3")
        )
        // The preview is looked up by the id of its issue, i1, not by its own id pv1.
        val preview = db.previewRepository().loadIssue("i1")!!
        assertEquals(listOf("pv1", "Daily", "Monday", "Daily", "c1"), listOf(preview.id, preview.publication.name, preview.title, preview.issue.publication.name, preview.issue.issueContents.single().id))
        // The date 42 and isPurchased false come from the issue row, since the preview row has
        // neither.
        assertEquals(42L to false, preview.publicationDate to preview.isPurchased)
        assertEquals(listOf(Content("c2", "http://h/preview.xar", 50)), preview.contents)
        assertEquals(listOf(Attachment("c3", "http://h/extra.pdf", 7)), preview.attachments)
        // findIssue runs off the test thread and must give the same result as loadIssue.
        assertEquals(preview, withContext(Dispatchers.IO) { db.previewRepository().findIssue("i1") })
        // Ids with no preview, such as "other", add nothing to the list.
        assertEquals(listOf(preview), db.previewRepository().loadIssues(listOf("i1", "other")))
        assertEquals(listOf(preview), db.previewRepository().loadAllIssues())
    }
}
