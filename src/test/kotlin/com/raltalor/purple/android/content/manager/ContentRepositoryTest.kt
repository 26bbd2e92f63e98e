/*
 * Drives the content repository through a package's lifecycle and through migrating an old
 * packages.json layout. The first test inserts a package on internal storage, moves it to external
 * storage and deletes it, while collecting the change events the repository emits for each step.
 * The second test prepares version folders and a packages.json on disk, then checks what
 * initialize indexes, renames and removes.
 */
package com.raltalor.purple.android.content.manager

import app.content.ContentEvent
import app.content.ContentRepository.MoveProgress
import app.content.IndexingState
import com.raltalor.purple.android.content.DownloadState
import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.content.manager.database.PackageBundle
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentRepositoryTest : ContentFixture() {

    @Test
    fun insertsListsMovesAndDeletesPackages() = runBlocking {
        manager.initialize()
        val (internal, external) = manager.listStorages()
        // Collection starts before any change so none of the three events is missed. Unconfined
        // lets it subscribe before the insert.
        val events = async(Dispatchers.Unconfined) { manager.observeChanges().take(3).toList() }
        val bundles = listOf(PackageBundle("issue-1", "7", "7.pkar"), PackageBundle("issue-1", "cover", "cover.jpg"))
        val pkg = manager.insertPackage(internal, ContentPackage("issue-1", 3), bundles)!!
        assertEquals(listOf(pkg), manager.listPackages(internal))
        // Part of the id is enough for findPackage to return the package.
        assertEquals(pkg, manager.findPackage("sue-"))
        // A freshly inserted version is Incomplete with nothing downloaded. A version the
        // repository does not hold is Idle.
        assertEquals(IndexingState.Incomplete(DownloadState.NONE), manager.getPackageState("issue-1", 3))
        assertEquals(IndexingState.Idle, manager.getPackageState("issue-1", 2))
        assertEquals(bundles, manager.listBundles("issue-1", 3).map { it.bundle })
        // This file sits inside the version folder and shows that switchStorage moves files, not
        // only database rows.
        val page = File(internal.path, "issue-1/3/pages-7.xml").apply { parentFile!!.mkdirs(); writeText("<beans/>") }

        val progress = manager.switchStorage(listOf(pkg), external).toList()

        // There are two progress reports with the flag set, counting 0 and then 1 of 1 packages,
        // followed by a final one with the flag cleared.
        assertEquals(listOf(MoveProgress(true, 0, 1), MoveProgress(true, 1, 1), MoveProgress(false, 1, 1)), progress)
        assertFalse(page.exists())
        assertEquals("<beans/>", File(external.path, "issue-1/3/pages-7.xml").readText())
        val moved = pkg.copy(storageId = external.id)
        assertEquals(listOf(moved), manager.listStoragePackages(external))
        // Package counts are per storage, internal first: none is left there after the move, and
        // one is on external.
        assertEquals(listOf(0, 1), manager.listStorageUsage().map { it.packageCount })

        manager.deleteContent("issue-1")

        assertTrue(manager.listAllPackages().isEmpty())
        assertFalse(File(external.path, "issue-1/3").exists())
        // The events arrive in order, and each names the storage the package sits on. The update
        // carries both the old and the moved package.
        assertEquals(
            listOf(ContentEvent.PackageAdded(internal, pkg), ContentEvent.PackageUpdated(external, pkg, moved), ContentEvent.PackageRemoved(external, moved)),
            events.await(),
        )
    }

    @Test
    fun migratesAnOldPackagesJsonIntoTheDatabase() = runBlocking {
        val root = File(context.filesDir, "content")
        val dir = File(root, "issue-1/3")
        // pages.xml is the main pages file of version 3. pages-8.xml and TOC-9.xml carry bundle
        // ids, and only 8 is listed in packages.json.
        mapOf("pages.xml" to "main", "pages-8.xml" to "update", "TOC-9.xml" to "stale", "images/a.jpg" to "jpg", "cover.jpg" to "asset")
            .forEach { (name, text) -> File(dir, name).apply { parentFile!!.mkdirs() }.writeText(text) }
        val oldVersion = File(root, "issue-1/2").apply { mkdirs() }
        File(oldVersion, "pages.xml").writeText("old")
        // The JSON lists versions 2 and 3 as complete, with 3 as the package's version. Its
        // bundles are two pkar files and a cover asset.
        File(root, "packages.json").writeText(
            """[{"id": "issue-1", "version": 3, "versions": {"2": "DOWNLOAD_COMPLETE", "3": "DOWNLOAD_COMPLETE"},
               "bundles": [{"id": "7", "path": "7.pkar"}, {"id": "8", "path": "8.pkar"}, {"id": "cover", "path": "cover.jpg"}]}]"""
        )

        manager.initialize()

        assertEquals(IndexingState.Completed, manager.getPackageState("issue-1", 3))
        val files = database.contentDao().listFiles("issue-1")
        // The expected index puts pages.xml and the images under bundle 7 and pages-8.xml under
        // bundle 8. TOC-9.xml has no listed bundle and cover.jpg is not a pkar, so neither is
        // indexed.
        assertEquals(listOf("7" to "images/a.jpg", "7" to "pages-7.xml", "8" to "pages-8.xml"), files.map { it.bundleId to it.fileName })
        // pages.xml is renamed to carry bundle 7's id, and its text is kept.
        assertEquals("main", File(dir, "pages-7.xml").readText())
        // The unindexed files stay on disk.
        assertTrue(File(dir, "TOC-9.xml").exists() && File(dir, "cover.jpg").exists())
        // The folder of version 2 is deleted, and packages.json is deleted once it has been
        // imported.
        assertFalse(oldVersion.exists())
        assertFalse(File(root, "packages.json").exists())
        assertNull(manager.getPackage("issue-2"))
    }
}
