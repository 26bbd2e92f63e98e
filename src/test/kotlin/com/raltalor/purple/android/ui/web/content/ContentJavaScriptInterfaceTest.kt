/*
 * Tests ContentJavaScriptInterface against ContentFixture's content manager, server and archives,
 * plus an in-memory catalog database. The @Before step seeds a publication, issue i1 and its
 * preview pv1 with one content file, registers that file's archive and only then initializes the
 * manager, so each test starts from a catalog with one downloadable preview. Each call is settled
 * through PageWebView and its resolve or reject script compared. The open callback collects the
 * params the interface hands on.
 */
package com.raltalor.purple.android.ui.web.content

import androidx.room.Room
import app.catalog.db.CatalogBundleEntity
import app.catalog.db.CatalogDatabase
import app.catalog.db.CatalogPreviewIssueEntity
import app.catalog.db.CatalogPublicationEntity
import app.catalog.db.CatalogIssueEntity
import app.content.IndexingState
import com.raltalor.purple.android.catalog.db.catalog.CatalogPublicationTocStyle
import com.raltalor.purple.android.catalog.db.catalog.PublicationType
import com.raltalor.purple.android.content.DownloadState
import com.raltalor.purple.android.content.manager.ContentFixture
import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.kiosk.DefaultIssueContentManager
import com.raltalor.purple.android.kiosk.OpenContentParams
import com.raltalor.purple.android.kiosk.OpenContentParams.InitialPageInfo
import com.raltalor.purple.android.kiosk.OpenContentParams.InitialPageInfo.InitialElementInfo
import com.raltalor.purple.android.ui.web.PageWebView
import dispatchers.DefaultDispatcherProvider
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentJavaScriptInterfaceTest : ContentFixture() {
    private val webView = PageWebView()
    private val catalog = Room.inMemoryDatabaseBuilder(context, CatalogDatabase::class.java).build()
    private val issues = DefaultIssueContentManager(manager)
    private val opened = mutableListOf<OpenContentParams>()
    /**
     * Each OpenContentParams handed to the callback is kept in opened, for the open test to check.
     */
    private val content = ContentJavaScriptInterface(webView, DefaultDispatcherProvider(), issues, manager, catalog) { opened += it }
    /**
     * 100,000 bytes counting 0 to 255 over and over, because toByte wraps; the pause test gates
     * the download at this size.
     */
    private val image = ByteArray(100_000) { it.toByte() }

    @Before
    fun previewInTheCatalog() = runBlocking {
        catalog.publicationDao().insert(CatalogPublicationEntity("p1", "Daily", PublicationType.KIOSK, true, CatalogPublicationTocStyle.LARGE, emptyMap()))
        catalog.issueDao().insert(CatalogIssueEntity(id = "i1", version = 1, name = "Monday", contentLength = 500, publicationDate = 42, isPurchased = false, publicationId = "p1"))
        catalog.previewRepository().insert(CatalogPreviewIssueEntity("pv1", 2, 50, "i1", "p1"))
        // Raw SQL with positional values: this content row belongs to preview pv1 and has NULL in
        // the issue column; the i2 row below swaps those two values.
        catalog.openHelper.writableDatabase.execSQL("INSERT INTO issue_contents VALUES ('c1', 'preview.pkar', 50, 'CONTENT', NULL, 'pv1')")
        // The preview's archive holds pages.xml and the large image.
        archives["/pv1/preview.pkar"] = xar(listOf("pages.xml" to "<beans/>".toByteArray(), "images/a.jpg" to image))
        serveArchives()
        // Initialized only after the catalog rows and archives exist.
        manager.initialize()
    }

    @Test
    fun localContentsListedAfterADownload() {
        // A local package with no bundles, which the listing reports as Incomplete at 0 progress.
        runBlocking { manager.insertPackageInStorage("internal", ContentPackage("post1", 1), emptyList()) }
        // The post is inserted with raw SQL and points at bundle b1, which is inserted next.
        catalog.openHelper.writableDatabase.execSQL(
            "INSERT INTO catalog_posts (id, version, name, publicationDate, isPurchasable, isPurchased, purchasedBy, deleteOnLogout, properties, publicationId, bundleId) " +
                "VALUES ('post1', 1, 'Post', 5, 0, 1, '[]', 0, '{}', 'p1', 'b1')"
        )
        runBlocking { catalog.bundleDao().insert(CatalogBundleEntity(id = "b1", version = 1, name = "Weekend", publicationDate = 5, properties = emptyMap(), publicationId = "p1")) }
        val previewBefore = """{"id":"pv1","type":"issue","version":2,"state":"NotDownloaded","progress":0}"""
        val post = """{"id":"post1","type":"post","version":1,"state":"Incomplete","progress":0}"""
        // Before any download the preview appears only under previews, as NotDownloaded, and the
        // post only under local.
        assertEquals("resolvePromise(\"1\", {\"local\":[$post],\"previews\":[$previewBefore]})", webView.settle { content.getLocalContents("1", null) })

        // Once the promise resolves, the next listing already shows the preview Completed at 100.
        assertEquals("resolvePromise(\"2\", null)", webView.settle { content.startDownload("2", """{"contentId":"pv1"}""") })

        val preview = """{"id":"pv1","type":"issue","version":2,"state":"Completed","progress":100}"""
        // The downloaded preview now also sits under local, ahead of the post.
        assertEquals("resolvePromise(\"3\", {\"local\":[$preview,$post],\"previews\":[$preview]})", webView.settle { content.getLocalContents("3", null) })
        // An id found in neither the catalog nor storage rejects with "Unknown content" followed
        // by the id.
        assertEquals("rejectPromise(\"4\", \"Unknown content nothing\")", webView.settle { content.startDownload("4", """{"contentId":"nothing"}""") })
    }

    @Test
    fun aCatalogIssueWithoutAPreviewDownloadsFromTheConfiguredServer() {
        // Issue i2 has no preview, so its download goes through its own content row and archive.
        runBlocking { catalog.issueDao().insert(CatalogIssueEntity(id = "i2", version = 3, name = "Tuesday", contentLength = 50, publicationDate = 43, publicationId = "p1")) }
        catalog.openHelper.writableDatabase.execSQL("INSERT INTO issue_contents VALUES (?, ?, ?, ?, ?, ?)", arrayOf("c2", "issue.pkar", 50, "CONTENT", "i2", null))
        archives["/i2/issue.pkar"] = xar(listOf("pages.xml" to "<beans/>".toByteArray()))

        assertEquals("resolvePromise(\"1\", null)", webView.settle { content.startDownload("1", """{"contentId":"i2"}""") })
        // The status is read for version 3, the catalog version of i2.
        assertEquals(IndexingState.Completed, runBlocking { issues.getContentStatus("i2", 3) })
    }

    @Test
    fun downloadStartedAndPaused() {
        val latch = CountDownLatch(1)
        // The download is held at the image's size until the latch is counted down, so it is still
        // running when the pause arrives.
        gate = image.size to latch
        content.startDownload("1", """{"contentId":"pv1"}""")
        // Busy-waits until the server has seen three requests before pausing.
        while (server.requestCount < 3) Thread.sleep(10)
        content.pauseDownload("2", """{"contentId":"pv1"}""")
        Thread.sleep(200)
        // Released only after the pause has had 200 ms to take effect.
        latch.countDown()
        webView.settle { }
        // Settles until both promises have resolved; they are compared as a set because their
        // order is not fixed.
        while (webView.scripts.size < 2) webView.settle { }
        assertEquals(setOf("resolvePromise(\"1\", null)", "resolvePromise(\"2\", null)"), webView.scripts.toSet())
        val state = runBlocking { issues.getContentStatus("pv1", 2) }
        // The cast fails unless the preview is Incomplete; it must be both paused and in
        // DownloadState.PAUSED.
        assertEquals(true to DownloadState.PAUSED, (state as IndexingState.Incomplete).paused to state.downloadState)
    }

    @Test
    fun openWithAnInitialElement() {
        val params = """{"issueIds":["i1"],"tracking":{"type":"kiosk","properties":{"slot":"top"}},
            "initialPage":{"alias":"cover","element":{"aliasOrId":"img1","alignment":"BOTTOM_RIGHT"}}}"""
        assertEquals("resolvePromise(\"1\", null)", webView.settle { content.open("1", params) })
        val element = InitialElementInfo("img1", InitialElementInfo.ContentElementAlignment.BOTTOM_RIGHT)
        // The JSON maps onto these params; the page fields the JSON leaves out are null.
        val expected = OpenContentParams(listOf("i1"), OpenContentParams.TrackingConfig("kiosk", mapOf("slot" to "top")), InitialPageInfo(null, "cover", null, element))
        assertEquals(listOf(expected), opened)
        // Missing tracking rejects before anything is opened.
        assertEquals("rejectPromise(\"2\", \"No valid tracking.type provided\")", webView.settle { content.open("2", """{"issueIds":["i1"]}""") })
        val noElementId = """{"issueIds":["i1"],"tracking":{"type":"kiosk"},"initialPage":{"element":{}}}"""
        // An element without aliasOrId rejects as well.
        assertEquals("rejectPromise(\"3\", \"No valid aliasOrId provided\")", webView.settle { content.open("3", noElementId) })
        // Only the first, valid call reached the callback.
        assertEquals(1, opened.size)
    }
}
