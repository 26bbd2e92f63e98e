/*
 * Tests the issue reader end to end inside a Robolectric PurpleActivity. Each test writes a
 * catalog entry and a downloaded content package with download, then navigates to
 * ContentLoaderFragment with open. It then waits until the IssuePagerFragment shows its pager. The
 * helpers find the loader, the reader, the page the pager currently shows and any
 * StorytellingFragment put on top of it. URLs are passed to the reader's actionUrlManager, and the
 * main looper is idled afterwards so the resulting fragment work has run. The init block waits for
 * app initialization to finish, so every test starts from a fully initialized app.
 */
package com.raltalor.purple.android.presenter.storytelling

import com.raltalor.purple.android.ui.idleUntil
import actionevent.ActionEvent
import analytics.AnalyticsTrackingService
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ListView
import androidx.lifecycle.Lifecycle
import androidx.navigation.fragment.NavHostFragment
import androidx.room.Room
import app.catalog.db.CatalogDatabase
import app.catalog.db.CatalogPreviewIssueEntity
import app.catalog.db.CatalogPublicationEntity
import app.catalog.db.CatalogIssueEntity
import com.raltalor.purple.android.PurpleActivity
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.R
import com.raltalor.purple.android.actionurls.ActionUrl
import com.raltalor.purple.android.catalog.db.catalog.CatalogPublicationTocStyle
import com.raltalor.purple.android.catalog.db.catalog.PublicationType
import com.raltalor.purple.android.content.manager.AndroidStorageManager
import com.raltalor.purple.android.content.manager.ContentManager
import com.raltalor.purple.android.content.manager.database.ContentDatabase
import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.core.startup.AppInitializationManager
import com.raltalor.purple.android.kiosk.OpenContentParams
import com.raltalor.purple.android.kiosk.OpenContentParams.InitialPageInfo.InitialElementInfo
import com.raltalor.purple.android.tracking.TrackingEvent
import com.raltalor.purple.android.tracking.TrackingManager
import com.raltalor.purple.android.tracking.TrackingService
import database.migrations.BookmarksDatabase
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenu
import org.robolectric.Shadows.shadowOf
import outcome.Outcome
import purchaseevent.PurchaseEvent
import viewevent.ViewEvent

@RunWith(RobolectricTestRunner::class)
class IssueReaderTest {

    private val application = RuntimeEnvironment.getApplication() as PurpleApplication
    /**
     * The activity is built and set up when the test instance is created. activity calls
     * controller.get() on every read, so it follows the new instance after recreate().
     */
    private val controller = Robolectric.buildActivity(PurpleActivity::class.java).setup()
    private val activity: PurpleActivity get() = controller.get()

    /** The events the reader tracks, once a test puts it in the reader. */
    private val tracked = mutableListOf<TrackingEvent>()
    /**
     * Records view and action events into tracked and ignores purchases and attributes. It counts
     * only once a test assigns it to the reader, so events from opening the issue are not
     * recorded.
     */
    private val recorder = object : TrackingManager {
        override val isTrackingEnabled = true
        override val trackingServices = emptyList<TrackingService>()
        override suspend fun init() = Unit
        override fun trackViewEvent(viewEvent: ViewEvent) { tracked += viewEvent }
        override fun trackActionEvent(actionEvent: ActionEvent) { tracked += actionEvent }
        override fun trackPurchaseEvent(purchaseEvent: PurchaseEvent) = Unit
        override fun setGlobalAttribute(key: String, value: String) = Unit
        override fun setGlobalBooleanAttribute(key: String, value: Boolean) = Unit
        override fun removeGlobalAttribute(key: String) = Unit
        override fun setLoggingEnabled(logging: Boolean) = Unit
    }

    init {
        idleUntil { application.appInitializationManager.state.value == AppInitializationManager.State.Done }
    }

    /**
     * excluded is written as excludeFromPaging and preview as previewContent in pages.xml.
     */
    private class Page(val id: String, val excluded: Boolean = false, val preview: Boolean = false)

    /**
     * The value is written in its string form, so a Boolean becomes true or false and a page index
     * becomes its digits.
     */
    private fun value(name: String, value: Any) = "<property name=\"$name\" value=\"$value\"/>"

    /**
     * Wraps the given beans in an array under the named property of a single entry bean. This is
     * the layout written to both pages.xml and TOC.xml.
     */
    private fun beans(name: String, beans: List<String>) =
        "<beans entryBean=\"entry\"><bean id=\"entry\"><property name=\"$name\"><array>${beans.joinToString("")}</array></property></bean></beans>"

    /** The issue in the catalog (or a preview of it) and its package as a download leaves it. */
    private fun download(id: String, vararg pages: Page, preview: Boolean = false) = runBlocking {
        val catalog = CatalogDatabase.build(application, "catalog.db")
        catalog.publicationDao().insert(CatalogPublicationEntity("pub", "Daily", PublicationType.KIOSK, false, CatalogPublicationTocStyle.SMALL, emptyMap()))
        // A parent issue with the id issue-of-<id> always exists. A preview row points at it,
        // while a full issue gets its own row under id. All issue rows carry the name Monday,
        // which the reader shows as the issue name.
        catalog.issueDao().insert(CatalogIssueEntity(id = "issue-of-$id", version = 1, name = "Monday", contentLength = 1, publicationDate = 0, isPurchased = false, publicationId = "pub"))
        if (preview) catalog.previewRepository().insert(CatalogPreviewIssueEntity(id, 1, 1, "issue-of-$id", "pub"))
        else catalog.issueDao().insert(CatalogIssueEntity(id = id, version = 1, name = "Monday", contentLength = 1, publicationDate = 0, publicationId = "pub"))
        // The catalog is closed before the content package is written.
        catalog.close()
        // The content manager registers the package in the default storage. The files are then
        // written into the root folder of that package's content provider.
        val manager = ContentManager(Room.databaseBuilder(application, ContentDatabase::class.java, "content.db").build(), AndroidStorageManager(application), OkHttpClient())
        manager.initialize()
        manager.insertPackageInStorage(manager.getDefaultStorage()!!.id, ContentPackage(id, 1), emptyList())
        val folder = manager.getContentProvider(id).getRootDirectory().apply { mkdirs() }
        // pageIndex is the position in the vararg list, so the third of Page("p1"), Page("p2"),
        // Page("p3") gets index 2, the alias alias-p3, the targetUrl p3.html and the English title
        // "Title p3".
        folder.resolve("pages.xml").writeText(beans("contents", pages.mapIndexed { index, page ->
            "<bean id=\"${page.id}\">${value("alias", "alias-${page.id}")}${value("pageIndex", index)}${value("targetUrl", "${page.id}.html")}" +
                "${value("excludeFromPaging", page.excluded)}${value("previewContent", page.preview)}" +
                "<property name=\"titles\"><bean>${value("en", "Title ${page.id}")}</bean></property>" +
                "<property name=\"sharing\"><bean>${value("url", "http://localhost/${page.id}")}</bean></property></bean>"
        }))
        // The table of contents has one node per page, in the same order, each naming the page id.
        folder.resolve("TOC.xml").writeText(beans("navigationNodes", pages.map { "<bean>${value("content", it.id)}</bean>" }))
        // Every page has an element with the id headline, which is the target of the element jumps
        // in the tests below.
        pages.forEach { folder.resolve("${it.id}.html").writeText("<h1 id=\"headline\">${it.id}</h1>") }
    }

    /**
     * After navigation the loader is the primary fragment of the nav host. The cast fails if
     * another destination is showing.
     */
    private fun loader() = (activity.supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment)
        .childFragmentManager.primaryNavigationFragment as ContentLoaderFragment

    /**
     * This is null until the loader puts the pager into content_container, which it does not do
     * after a loading error.
     */
    private fun reader() = loader().childFragmentManager.findFragmentById(R.id.content_container) as IssuePagerFragment?

    private fun open(id: String, initialPage: OpenContentParams.InitialPageInfo? = null) {
        val params = OpenContentParams(listOf(id), OpenContentParams.TrackingConfig("kiosk", emptyMap()), initialPage)
        activity.navController.navigate(R.id.contentLoaderFragment, ContentLoaderFragmentArgs(id, "KioskContentPresenter", params).toBundle())
        // The pager becoming visible marks the end of loading; initialPage, if given, is passed on
        // inside the params.
        idleUntil { reader()?.view?.findViewById<View>(R.id.pager_storytelling_pages)?.visibility == View.VISIBLE }
    }

    private fun pager(reader: IssuePagerFragment = reader()!!) = reader.pagerAdapter()

    private fun IssuePagerFragment.pagerAdapter() =
        requireView().findViewById<androidx.viewpager.widget.ViewPager>(R.id.pager_storytelling_pages)!!

    /**
     * The shown page is the adapter's primary item; the first element of that pair is the
     * fragment.
     */
    private fun page(reader: IssuePagerFragment = reader()!!) = (pager(reader).adapter as IssuePagerAdapter).primaryItem!!.first as StorytellingFragment

    /**
     * Pages opened on top of the pager go into storytelling_container; this returns null when no
     * such page is shown.
     */
    private fun onTop(reader: IssuePagerFragment = reader()!!) =
        reader.childFragmentManager.findFragmentById(R.id.storytelling_container) as StorytellingFragment?

    private fun handle(url: String) = runBlocking { reader()!!.actionUrlManager.handleActionUrl(ActionUrl(Uri.parse(url))) }
        .also { shadowOf(Looper.getMainLooper()).idle() }

    private fun loadPage(fragment: StorytellingFragment): WebView {
        val webView = fragment.requireView().findViewById<WebView>(R.id.webviewStorytelling)!!
        // A Robolectric WebView does not load anything, so the client is told that the last loaded
        // URL has finished. The tests read lastEvaluatedJavascript right after this call.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        return webView
    }

    @Test
    fun anIssueOpensOnItsFirstPageFromTheDownloadedPackage() {
        download("issue-1", Page("p1"), Page("p2"))
        open("issue-1")

        val page = page()
        assertEquals("p1", page.getContent()!!.id)
        val url = shadowOf(page.requireView().findViewById<WebView>(R.id.webviewStorytelling)).lastLoadedUrl
        // The page is loaded from a file: URL inside the package folder, and the URL ends with the
        // page's targetUrl.
        assertTrue(url, url.startsWith("file:") && url.endsWith("/p1.html"))
        // The issue name comes from the catalog issue row, not from the package.
        assertEquals("Monday", reader()!!.issuePagerConfiguration.issueName)
    }

    @Test
    fun anInitialPageByAliasJumpsToItsElementOnceLoaded() {
        download("issue-1", Page("p1"), Page("p2"), Page("p3"))
        // The initial page is chosen by alias, with the headline element aligned CENTER_CENTER
        // once the page has loaded.
        open("issue-1", OpenContentParams.InitialPageInfo(null, "alias-p3", null, InitialElementInfo("headline", InitialElementInfo.ContentElementAlignment.CENTER_CENTER)))
        // Choosing the initial page happens after the pager appears, so the test waits for p3 to
        // become the shown page.
        idleUntil { page().getContent()!!.id == "p3" }

        val script = shadowOf(loadPage(page())).lastEvaluatedJavascript
        // The script looks the element up by its id, and CENTER_CENTER becomes block:'center' in
        // its alignment options.
        assertTrue(script, script.contains("getElementById('headline')") && script.contains("block:'center'"))
    }

    @Test
    fun anExcludedFirstPageOpensOnTopAndPageViewsNameTheShownPage() {
        download("issue-1", Page("cover", excluded = true), Page("p2"), Page("p3"))
        open("issue-1")
        val reader = reader()!!
        assertEquals("cover", onTop(reader)!!.getContent()!!.id)
        // While the excluded cover is on top, the reader stays STARTED rather than RESUMED.
        assertEquals(Lifecycle.State.STARTED, reader.lifecycle.currentState)
        // The recorder is installed only now, so tracked holds just the events caused by the jump
        // below.
        reader.trackingManager = recorder

        // Jumping to a paged page removes the cover from the top, and the reader moves on to
        // RESUMED.
        assertTrue(handle("purple://content/pages/alias/alias-p3"))
        idleUntil { page(reader).getContent()!!.id == "p3" }
        assertNull(onTop(reader))
        assertEquals(Lifecycle.State.RESUMED, reader.lifecycle.currentState)
        // The page tracking properties and the tracked page view both take the shown page's
        // English title.
        assertEquals(mapOf("CONTENT_PAGE_TITLE" to "Title p3"), reader.getPageTrackingProperties())
        val pageView = tracked.first { it is screens.PageView }
        assertEquals("Title p3", pageView.optionalParameters["PAGE_TITLE"])

        // An excluded page opened from a page goes on top until Back.
        assertTrue(handle("purple://content/pages/id/cover"))
        assertEquals("cover", onTop(reader)!!.getContent()!!.id)
        // Back removes only the page on top and leaves the pager on p3.
        activity.onBackPressed()
        idleUntil { onTop(reader) == null }
        assertEquals("p3", page(reader).getContent()!!.id)
    }

    @Test
    fun aToggledBookmarkIsShownAsBookmarkedWhenReopened() {
        download("issue-1", Page("p1"), Page("p2"))
        open("issue-1")
        // The click toggles a bookmark for the shown page. It is stored asynchronously, so the
        // test waits for the row of page 0 in the bookmarks database.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_bookmark))
        val bookmarks = BookmarksDatabase.build(application, "bookmarks.db").bookmarkDao()
        idleUntil { runBlocking { bookmarks.find("issue-1", 0) } != null }

        // Back leaves the reader for webFragment, so the second open builds a new reader.
        activity.onBackPressed()
        idleUntil { activity.navController.currentDestination?.id == R.id.webFragment }
        open("issue-1")
        val menu = RoboMenu(activity)
        // The options menu is inflated and prepared by hand on a RoboMenu so that the bookmark
        // item's title can be read.
        @Suppress("DEPRECATION")
        reader()!!.onCreateOptionsMenu(menu, activity.menuInflater)
        @Suppress("DEPRECATION")
        reader()!!.onPrepareOptionsMenu(menu)
        // The title changes only after the bookmark lookup finishes, so the test waits for it.
        idleUntil { menu.findItem(R.id.menu_bookmark).title == "Remove bookmark" }
        // The stored bookmark points at page 0, the first page.
        assertEquals(0, runBlocking { bookmarks.find("issue-1", 0) }!!.page)
    }

    @Test
    fun theContentsAreTrackedAndOpenTheTappedPage() {
        download("issue-1", Page("p1"), Page("p2"), Page("p3"))
        open("issue-1")
        // Opening the contents tracks a TocView on the app's only tracking service, which is an
        // AnalyticsTrackingService.
        assertTrue(handle("purple://content/toc/open"))
        val analytics = application.trackingManager.trackingServices.single() as AnalyticsTrackingService
        assertTrue(analytics.events.any { it.first is screens.TocView })

        val popup = shadowOf(application).latestPopupWindow!!
        val list = popup.contentView as ListView
        // The popup list has one row per TOC node, so three rows for three pages.
        assertEquals(3, list.count)
        // Position 2 is the third row, so p3 opens and the popup is dismissed.
        list.performItemClick(list, 2, 2)
        idleUntil { page().getContent()!!.id == "p3" }
        assertTrue(!popup.isShowing)
    }

    @Test
    fun actionUrlsOpenPagesAndJumpToElements() {
        download("issue-1", Page("p1"), Page("p2"), Page("p3"))
        open("issue-1")
        loadPage(page())

        // The index is zero-based, so 1 opens the second page, p2.
        assertTrue(handle("purple://content/pages/index/1"))
        idleUntil { page().getContent()!!.id == "p2" }
        // An index that is not a number is not handled, and handle returns false.
        assertTrue(!handle("purple://content/pages/index/two"))

        // This URL names the current issue and the current page. The align value bottom-right maps
        // to block:'end' and inline:'end' in the script that runs once the page has loaded.
        assertTrue(handle("purple://issues/current/pages/current/element?align=bottom-right#headline"))
        val script = shadowOf(loadPage(page())).lastEvaluatedJavascript
        assertTrue(script, script.contains("block:'end',inline:'end'"))

        // Another issue's element is left to other handlers.
        assertTrue(!handle("purple://issues/alias:other/pages/index:2/element#headline"))
        // With this reader's own issue key the URL is handled, and index:2 is zero-based as well,
        // so p3 opens.
        assertTrue(handle("purple://issues/${issue.issueKeyOf("issue-1")}/pages/index:2/element#headline"))
        idleUntil { page().getContent()!!.id == "p3" }
    }

    @Test
    fun aPreviewsPurchaseAnswersUnpaid() {
        // The preview package holds one page marked as preview content, and the catalog gets a
        // preview row for it.
        download("preview-1", Page("p1", preview = true), preview = true)
        open("preview-1")
        val reader = reader()!!
        assertTrue(reader.issuePagerConfiguration.isPreview)
        // A preview page shows a purchase action labelled Buy.
        assertEquals("Buy", page(reader).requireView().findViewById<Button>(R.id.buttonPreviewAction)!!.text)

        // The purchase goes through the reader's view model and ends as a Failure here.
        reader.onPurchaseClicked()
        // ViewModelProvider returns the instance already stored under this key, so the key must be
        // the one the reader uses for its view model, here the issue id.
        val viewModel = androidx.lifecycle.ViewModelProvider(reader, reader.viewModelFactory)
            .get("preview-1", IssuePagerFragmentViewModel::class.java)
        idleUntil { viewModel.purchaseOutcome.value != null }
        assertTrue(viewModel.purchaseOutcome.value is Outcome.Failure)
    }

    @Test
    fun aLoadingErrorShowsTheErrorViewAndRetryLoadsAgain() {
        val params = OpenContentParams(listOf("issue-1"), OpenContentParams.TrackingConfig("kiosk", emptyMap()))
        // Nothing has been downloaded yet, so loading fails, the error view appears and no reader
        // is added.
        activity.navController.navigate(R.id.contentLoaderFragment, ContentLoaderFragmentArgs("issue-1", "KioskContentPresenter", params).toBundle())
        val error = { loader().requireView().findViewById<View>(R.id.container_storytelling_error)!! }
        idleUntil { error().visibility == View.VISIBLE }
        assertNull(reader())

        download("issue-1", Page("p1"))
        // After the package exists, Retry hides the error view at once (this is checked before any
        // idling) and starts loading again.
        loader().requireView().findViewById<Button>(R.id.button_storytelling_retry)!!.performClick()
        assertEquals(View.GONE, error().visibility)
        idleUntil { reader() != null }
        assertNotNull(page())
    }

    @Test
    fun anIssueGoneFromTheCatalogClosesTheReaderWhenItIsRecreated() {
        download("issue-1", Page("p1"))
        open("issue-1")
        // Room does not allow database access on the main thread by default, so the catalog is
        // cleared on a worker thread. join waits for it to finish.
        thread { CatalogDatabase.build(application, "catalog.db").apply { clearAllTables(); close() } }.join()

        // On recreation the reader cannot find the issue in the catalog anymore and navigation
        // returns to webFragment.
        controller.recreate()
        idleUntil { activity.navController.currentDestination?.id == R.id.webFragment }
    }
}
