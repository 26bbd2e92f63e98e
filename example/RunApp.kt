/*
 * Runs the app under Robolectric as a command: main runs the single test, and run() drives
 * PurpleActivity to one screen, prints its texts and saves a PNG. run() starts the activity and
 * polls until app start-up leaves Running. It accepts the consent dialog unless asked to keep it,
 * then opens the chosen screen. For the issue screen, openIssue chains four steps: it builds an
 * archive for the fixture's server, writes catalog rows, downloads through the kiosk's `_content`
 * interface and navigates to the content loader. Each step waits by idling the main looper until a
 * condition holds.
 */
package com.raltalor.purple.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import app.catalog.db.CatalogDatabase
import app.catalog.db.CatalogPublicationEntity
import app.catalog.db.CatalogIssueEntity
import app.content.IndexingState
import com.raltalor.purple.android.catalog.db.catalog.CatalogPublicationTocStyle
import com.raltalor.purple.android.catalog.db.catalog.PublicationType
import com.raltalor.purple.android.content.manager.ContentFixture
import com.raltalor.purple.android.core.startup.AppInitializationManager
import com.raltalor.purple.android.kiosk.OpenContentParams
import com.raltalor.purple.android.presenter.storytelling.ContentLoaderFragment
import com.raltalor.purple.android.presenter.storytelling.ContentLoaderFragmentArgs
import com.raltalor.purple.android.ui.web.WebFragment
import com.raltalor.purple.android.ui.web.content.ContentJavaScriptInterface
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: starts PurpleActivity under Robolectric (the app's host here), goes
 * to the screen named by -Dapp.screen (consent, kiosk, settings, info, issue), prints the texts it
 * shows and writes a PNG of it to -Dapp.shot. The issue is served at the content server address of
 * the app's config (the content tests' XAR archives), downloaded and opened as the kiosk page does.
 */
fun main() {
    // The test runs in process, so a failure prints only the trace collected in the result.
    val result = JUnitCore.runClasses(RunApp::class.java)
    result.failures.forEach { println(it.trace) }
    // Exit code 0 means the test passed and 1 means it failed or threw, so a calling script can
    // check it.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * NATIVE graphics mode makes View.draw paint real pixels, which the screenshot further down relies
 * on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp : ContentFixture() {

    /**
     * Runs every task queued on the main looper up to now, so posted UI work happens before the
     * next step.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun run() {
        // Defaults to kiosk; a name matched by no branch below also stays on the start screen.
        val screen = System.getProperty("app.screen", "kiosk")
        val application = RuntimeEnvironment.getApplication() as PurpleApplication
        // setup() takes the activity through create, start and resume, so its window and views
        // exist.
        val activity = Robolectric.buildActivity(PurpleActivity::class.java).setup().get()
        // Start-up runs on background threads, so the loop also sleeps; idle() alone would spin
        // without giving that work time, and without idle() the main-thread posts would never run.
        while (application.appInitializationManager.state.value is AppInitializationManager.State.Running) {
            idle()
            Thread.sleep(20)
        }
        idle()
        val root = activity.window.decorView
        // Looks for a button whose text is exactly "Accept all". If none is found, nothing is
        // clicked; for consent the dialog is left open so it appears in the output.
        if (screen != "consent") root.allViews().filterIsInstance<Button>().firstOrNull { it.text == "Accept all" }?.performClick()
        // The settings and info screens open through the activity's menu items, and the issue
        // screen needs the full download path.
        when (screen) {
            "settings" -> shadowOf(activity).clickMenuItem(R.id.menuSettings)
            "info" -> shadowOf(activity).clickMenuItem(R.id.menuAppInfo)
            "issue" -> openIssue(application, activity)
        }
        // Lets the click and the navigation settle before the views are read.
        idle()
        println("Screen '$screen' (${activity.title}):")
        // Only views that are shown are printed, in tree order; a Button is a TextView, so button
        // labels print too.
        root.allViews().filter { it.isShown }.forEach {
            when (it) {
                is TextView -> if (it.text.isNotBlank()) println("  ${it.text}")
                is WebView -> println("  [web page] ${shadowOf(it).lastLoadedUrl}")
            }
        }
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // A relative path resolves against the working directory.
        val shot = File(System.getProperty("app.shot", "shot.png"))
        // PNG is lossless, so the quality argument of 100 does not change the output.
        shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $shot")
    }

    /**
     * Serves a small issue at the content server address of the app's config, puts it in the catalog,
     * downloads it through the kiosk page's `_content.startDownload` and opens it in the content
     * loader, as the kiosk page's open call does; waits for the reader.
     */
    private fun openIssue(application: PurpleApplication, activity: PurpleActivity) {
        // Builds a page body with the title in the heading, for example First gives
        // <h1>First</h1>.
        val html = { title: String -> "<html><body><h1>$title</h1><p>The $title page of the issue.</p></body></html>".toByteArray() }
        // The key follows the layout ContentSettings.toUrl builds: a package segment, then the
        // bundle's relative path. These are issue-1 and 7.pkar, the same ids as the issue_contents
        // row below. The .pkar suffix makes the bundle count as an archive. In pages.xml,
        // mapIndexed gives p1 pageIndex 0 and p2 pageIndex 1.
        archives["/issue-1/7.pkar"] = xar(listOf(
            "pages.xml" to beans("contents", listOf("p1", "p2").mapIndexed { index, id ->
                "<bean id=\"$id\">${value("alias", id)}${value("pageIndex", index)}${value("targetUrl", "$id.html")}" +
                    "<property name=\"titles\"><bean>${value("en", "Page $id")}</bean></property></bean>"
            }).toByteArray(),
            "TOC.xml" to beans("navigationNodes", listOf("<bean>${value("content", "p1")}</bean>", "<bean>${value("content", "p2")}</bean>")).toByteArray(),
            "p1.html" to html("First"),
            "p2.html" to html("Second"),
        ))
        // The archive must be in the map before serving starts.
        serveArchives()
        // Same file name as the app's catalog database, so these rows land where the app's lookups
        // read.
        val catalog = CatalogDatabase.build(application, "catalog.db")
        runBlocking {
            // The publication goes in first; issues_with_publication joins on publicationId, so an
            // issue whose publication is missing is not found by id.
            catalog.publicationDao().insert(CatalogPublicationEntity("pub", "Daily", PublicationType.KIOSK, false, CatalogPublicationTocStyle.SMALL, emptyMap()))
            // Version 1 here is the version that the status check below asks for.
            catalog.issueDao().insert(CatalogIssueEntity(id = "issue-1", version = 1, name = "Monday", contentLength = 1, publicationDate = 0, publicationId = "pub"))
        }
        // A positional insert: the six values follow the table's column order, so a change to that
        // order breaks this line.
        catalog.openHelper.writableDatabase.execSQL("INSERT INTO issue_contents VALUES (?, ?, ?, ?, ?, ?)", arrayOf("c1", "7.pkar", 1, "CONTENT", "issue-1", null))
        // Closed before the download, so this second instance holds no connection while the app
        // works.
        catalog.close()
        val host = activity.supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment
        val kiosk = host.childFragmentManager.primaryNavigationFragment as WebFragment
        // Fetches the object registered as `_content` on the kiosk WebView, the same object the
        // page's script would call.
        val content = shadowOf(kiosk.view as WebView).getJavascriptInterface("_content") as ContentJavaScriptInterface
        content.startDownload("1", """{"contentId":"issue-1"}""")
        // No timeout: if the status never reaches Completed, this waits forever.
        idleUntil { runBlocking { kiosk.issueContentManager.getContentStatus("issue-1", 1) } == IndexingState.Completed }
        val params = OpenContentParams(listOf("issue-1"), OpenContentParams.TrackingConfig("kiosk", emptyMap()))
        activity.navController.navigate(R.id.contentLoaderFragment, ContentLoaderFragmentArgs("issue-1", "KioskContentPresenter", params).toBundle())
        // Done once the storytelling pager of the loader fragment is on screen; before navigation
        // ends, the cast gives null and the check fails.
        idleUntil {
            (host.childFragmentManager.primaryNavigationFragment as? ContentLoaderFragment)?.view?.findViewById<View>(R.id.pager_storytelling_pages)?.isShown == true
        }
    }

    /**
     * The condition is checked before each idle, so this returns at once if it already holds;
     * there is no limit on waiting.
     */
    private fun idleUntil(condition: () -> Boolean) {
        while (!condition()) {
            idle()
            Thread.sleep(20)
        }
    }

    /**
     * The value goes in through its string form, for example value("pageIndex", 1) gives <property
     * name="pageIndex" value="1"/>.
     */
    private fun value(name: String, value: Any) = "<property name=\"$name\" value=\"$value\"/>"

    /**
     * Wraps the beans in an array property of one entry bean, for example beans("contents",
     * listOf(a, b)) puts a then b, with nothing between them, in the array.
     */
    private fun beans(name: String, beans: List<String>) =
        "<beans entryBean=\"entry\"><bean id=\"entry\"><property name=\"$name\"><array>${beans.joinToString("")}</array></property></bean></beans>"

    /**
     * Pre-order walk: each view comes before its children, in child index order.
     */
    private fun View.allViews(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).allViews() } } ?: emptyList())
}
