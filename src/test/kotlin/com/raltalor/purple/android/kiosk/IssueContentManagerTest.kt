/*
 * Tests DefaultIssueContentManager on top of ContentFixture's content repository. It uses catalog
 * issues built by catalogIssue, each with one content entry, bundle 7 at 7.pkar. One test follows
 * an issue from download to removal through its status flow and its state listener. One checks
 * when a new catalog version replaces the stored package. One reads a downloaded file back through
 * the app's content URI after the real application has finished initializing.
 */
package com.raltalor.purple.android.kiosk

import app.catalog.db.DatabaseCatalogIssue
import app.catalog.db.DatabaseCatalogIssueContent
import app.catalog.db.DatabaseCatalogPublication
import app.content.IndexingState
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.catalog.db.catalog.CatalogIssueContentType
import com.raltalor.purple.android.catalog.db.catalog.CatalogPublicationTocStyle
import com.raltalor.purple.android.catalog.db.catalog.PublicationType
import com.raltalor.purple.android.content.manager.ContentFixture
import com.raltalor.purple.android.core.startup.AppInitializationManager
import com.raltalor.purple.android.kiosk.purple.model.IssueType
import com.raltalor.purple.android.ui.idleUntil
import com.raltalor.purple.android.ui.web.IssueContentRequestHandler
import issue.contentKeyOf
import java.io.FileNotFoundException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A catalog issue as the catalog database gives it.
 */
fun catalogIssue(id: String, version: Int, contentLength: Long = 0) = DatabaseCatalogIssue(
    id, version, "Issue $id", null, null, IssueType.ISSUE, contentLength, 0, false, true, emptySet(), null, "pub", false, false, emptyMap(),
    DatabaseCatalogPublication("pub", "Publication", PublicationType.KIOSK, false, CatalogPublicationTocStyle.SMALL, emptyMap()),
    listOf(DatabaseCatalogIssueContent("7", "7.pkar", contentLength, CatalogIssueContentType.CONTENT, id, null)),
)

@RunWith(RobolectricTestRunner::class)
class IssueContentManagerTest : ContentFixture() {

    private val issues = DefaultIssueContentManager(manager, CoroutineScope(Dispatchers.Unconfined))

    @Test
    fun downloadsAndRemovesAnIssueWithItsStatus() = runBlocking {
        archives["/issue-1/7.pkar"] = xar(listOf("pages.xml" to "<beans/>".toByteArray()))
        serveArchives()
        manager.initialize()
        issues.onCreate()
        val changes = mutableListOf<Pair<String, IndexingState>>()
        // The listener records each issue id with its new state, and only the last pair is
        // checked.
        issues.addIssueStateListener { id, status -> changes += id to status }
        val issue = catalogIssue("issue-1", 3)
        val observed = CompletableDeferred<Unit>()
        val statuses = async(Dispatchers.Unconfined) {
            // transformWhile emits each state and ends after the first Completed, so toList can
            // return.
            issues.observeIssue(issue).onEach { observed.complete(Unit) }.transformWhile { emit(it); it != IndexingState.Completed }.toList()
        }
        // The first status is read before the download starts.
        observed.await()

        issues.downloadIssue(issue, silent = false)

        assertEquals(IndexingState.Completed, issues.getContentStatus("issue-1", 3))
        assertTrue(issues.getContentFileStore("issue-1").exists("pages-7.xml"))
        assertEquals(listOf("issue-1"), issues.getIssues().map { it.contentPackage.id })
        // The package sits on the default storage, which findStorage resolves from the package's
        // storage id.
        assertEquals(issues.getDefaultStorage(), issues.findStorage(issues.findContentPackage("issue-1")!!.storageId))

        issues.removeIssue(issue)

        // Removal brings the status back to Idle and deletes the content.
        assertEquals(IndexingState.Idle, issues.getContentStatus("issue-1", 3))
        assertFalse(manager.hasContent("issue-1"))
        val seen = statuses.await()
        // The status flow may skip states that follow each other quickly: only their kinds are fixed.
        assertEquals(IndexingState.Idle, seen.first())
        assertTrue(seen.drop(1).dropLast(1).all { it is IndexingState.Incomplete })
        assertEquals(IndexingState.Completed, seen.last())
        assertEquals(("issue-1" to IndexingState.Idle), changes.last())
    }

    @Test
    fun aNewVersionReplacesThePackageUnlessOffline() = runBlocking {
        manager.initialize()
        val storage = issues.getCurrentStorage()
        // The first add returns true, while adding the same version again returns false.
        assertTrue(issues.addOrUpdateIssue(catalogIssue("issue-1", 3)))
        assertFalse(issues.addOrUpdateIssue(catalogIssue("issue-1", 3)))
        // In offline mode, a newer version does not replace the stored one.
        assertFalse(issues.updateIssueInStorage(storage, catalogIssue("issue-1", 4), offlineMode = true))
        assertEquals(3, issues.findContentPackage("issue-1")!!.version)

        assertTrue(issues.updateIssueInStorage(storage, catalogIssue("issue-1", 4), offlineMode = false))

        assertEquals(4, issues.findContentPackage("issue-1")!!.version)
        // The new version's bundle takes its path from the catalog content entry.
        assertEquals(listOf("7.pkar"), manager.listBundles("issue-1", 4).map { it.bundle.path })
    }

    @Test
    fun aFileOfTheAppsDownloadReadsBackThroughTheReadersContentUri() = runBlocking<Unit> {
        archives["/issue-1/7.pkar"] = xar(listOf("p1.html" to "<h1>p1</h1>".toByteArray()))
        serveArchives()
        // Robolectric's application here is the app's own class, so its initialization and its
        // component are the real ones.
        val application = context as PurpleApplication
        // Waits until initialization is Done before taking the repository from the component.
        idleUntil { application.appInitializationManager.state.value == AppInitializationManager.State.Done }
        DefaultIssueContentManager(application.component.getContentRepository()).downloadIssue(catalogIssue("issue-1", 3), silent = false)

        // Builds a reader URI from the issue's content key and a file name.
        val uri = { file: String -> IssueContentRequestHandler.createUri(contentKeyOf("issue-1"), file) }
        assertEquals("<h1>p1</h1>", context.contentResolver.openInputStream(uri("p1.html"))!!.reader().use { it.readText() })
        // A file that is not in the package throws FileNotFoundException.
        assertThrows(FileNotFoundException::class.java) { context.contentResolver.openInputStream(uri("p2.html")) }
    }
}
