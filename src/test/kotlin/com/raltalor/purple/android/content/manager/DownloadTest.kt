/*
 * Exercises package downloads against archives served by ContentFixture. The tests cover a
 * successful download, a file lost after download, a wrong checksum, a forbidden response, and
 * pausing then resuming. Each test that downloads calls startPackage first. It stores one archive,
 * starts the server, records every progress percentage the listener reports, initializes the
 * manager and inserts version 3 of issue-1 with bundle 7. The downloader fetches that bundle and
 * stores its files under local names. It keeps the package state and the per-file states in the
 * database, which the tests read back.
 */
package com.raltalor.purple.android.content.manager

import app.content.ContentPackageDownloadListener
import app.content.DefaultBundleProvider
import app.content.IndexingState
import com.raltalor.purple.android.content.DownloadState
import com.raltalor.purple.android.content.FileState
import com.raltalor.purple.android.content.ForbiddenException
import com.raltalor.purple.android.content.InvalidRequestException
import com.raltalor.purple.android.content.PaymentRequiredException
import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.content.manager.database.DownloadFailureCause
import com.raltalor.purple.android.content.manager.database.PackageBundle
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadTest : ContentFixture() {

    private val pages = "<beans entryBean=\"issue\"><bean id=\"issue\"><property name=\"contents\"><array><bean id=\"p1\"/></array></property></bean></beans>".toByteArray()
    /**
     * This size is what gate matches in the pause test.
     */
    private val image = ByteArray(100_000) { it.toByte() }
    private val progress = mutableListOf<Int>()

    private fun startPackage(vararg files: Pair<String, ByteArray>, checksum: (ByteArray) -> String = ::sha1): ContentPackage = runBlocking {
        // The path is the package id followed by bundle 7's path, which is where the downloader
        // asks for it.
        archives["/issue-1/7.pkar"] = xar(files.toList(), checksum)
        serveArchives()
        manager.addPackageListener(object : ContentPackageDownloadListener {
            override fun onDownloadProgress(contentPackage: ContentPackage, percentage: Int, bytesPerSecond: Long, remainingSeconds: Long) {
                progress += percentage
            }
        })
        manager.initialize()
        // Inserts into the storage with id "internal", the id StorageTest shows for the internal
        // storage.
        manager.insertPackageInStorage("internal", ContentPackage("issue-1", 3), listOf(PackageBundle("issue-1", "7", "7.pkar")))
    }

    @Test
    fun downloadsThePkarFilesUnderTheirLocalNamesAndReadsThem() = runBlocking<Unit> {
        startPackage("pages.xml" to pages, "images/a.jpg" to image)

        manager.getDownloader("issue-1").start()

        assertEquals(IndexingState.Completed, manager.getPackageState("issue-1", 3))
        assertEquals(100, progress.last())
        val store = manager.getContentProvider("issue-1")
        // pages.xml is stored as pages-7.xml after its bundle id, while a file in a folder keeps
        // its path.
        assertEquals(listOf("images/a.jpg", "pages-7.xml"), store.listFiles().sortedBy { it })
        assertArrayEquals(image, store.openFile("images/a.jpg").use { it.readBytes() })
        assertEquals(String(pages), store.readFileText("pages-7.xml"))
        assertTrue(store.exists("pages-7.xml") && !store.exists("pages.xml"))
        // Bundle 7's TOC file was not in the archive, so opening it throws.
        assertThrows(FileNotFoundException::class.java) { store.openFile("TOC-7.xml") }
        // The pages file parses into an index whose contents hold the single bean p1.
        assertEquals("p1", DefaultBundleProvider().provideBundle(store)!!.index.contents.single().id)
    }

    @Test
    fun revalidatingALostFileMarksThePackageIncomplete() = runBlocking<Unit> {
        startPackage("pages.xml" to pages)
        manager.getDownloader("issue-1").start()
        // Deletes the file outside the repository, so only revalidation can notice it is gone.
        manager.getContentProvider("issue-1").getRootDirectory().resolve("pages-7.xml").delete()

        manager.revalidatePackage("issue-1", 3)

        assertEquals(DownloadState.NONE, (manager.getPackageState("issue-1", 3) as IndexingState.Incomplete).downloadState)
        // The single indexed file is now MISSING, and the package falls back to Incomplete with
        // nothing downloaded.
        assertEquals(listOf(FileState.MISSING), database.contentDao().listFiles("issue-1").map { it.state })
    }

    @Test
    fun aBadChecksumFailsTheDownload() = runBlocking<Unit> {
        // Forty zeros has the length of a SHA-1 hex string but does not match the data, so the
        // file fails its check.
        startPackage("pages.xml" to pages) { "0".repeat(40) }

        assertThrows(IOException::class.java) { runBlocking { manager.getDownloader("issue-1").start() } }

        // A checksum failure is stored with cause NETWORK and leaves no file behind.
        assertEquals(DownloadFailureCause.NETWORK, (manager.getPackageState("issue-1", 3) as IndexingState.Incomplete).failureCause)
        assertFalse(manager.getContentProvider("issue-1").exists("pages-7.xml"))
    }

    @Test
    fun forbiddenGivesForbiddenExceptionAndStoresTheCause() = runBlocking<Unit> {
        startPackage("pages.xml" to pages)
        // With the archives gone, the server answers 403 to every path.
        archives.clear()

        assertThrows(ForbiddenException::class.java) { runBlocking { manager.getDownloader("issue-1").start() } }

        val state = manager.getPackageState("issue-1", 3)
        // A 403 becomes a ForbiddenException, but it is recorded as state FAILED with cause
        // PAYMENT_REQUIRED.
        assertEquals(IndexingState.Incomplete(DownloadState.FAILED, failureCause = DownloadFailureCause.PAYMENT_REQUIRED), state)
    }

    @Test
    fun responseCodesMapToExceptionsAndFailureCauses() {
        // 402 and 404 map to their own exception types. A 500 counts as a network failure, and an
        // exception that is not an IO error counts as UNKNOWN.
        assertTrue(createIOException(402, "") is PaymentRequiredException)
        assertTrue(createIOException(404, "") is InvalidRequestException)
        assertEquals(DownloadFailureCause.NETWORK, createIOException(500, "").toDownloadFailureCause())
        assertEquals(DownloadFailureCause.UNKNOWN, IllegalStateException().toDownloadFailureCause())
    }

    @Test
    fun cancelPausesTheDownloadAndStartResumesItToFullProgress() = runBlocking<Unit> {
        val latch = CountDownLatch(1)
        // Holds the range request of exactly the image's length, so the download stops in the
        // middle of that file.
        gate = image.size to latch
        startPackage("pages.xml" to pages, "images/a.jpg" to image)
        val downloader = manager.getDownloader("issue-1")
        // The held request blocks a thread. Running start on IO threads leaves runBlocking's
        // thread free to go on and cancel.
        val download = async(Dispatchers.IO) { downloader.start() }
        // Polls the server's request count until five requests have arrived before cancelling.
        while (server.requestCount < 5) Thread.sleep(10)
        val cancel = async(Dispatchers.IO) { downloader.cancel() }
        // Gives cancel time to take effect while the request is still held.
        Thread.sleep(200)
        // Releasing the latch lets the held response finish, so both start and cancel can return.
        latch.countDown()
        cancel.await()
        download.await()

        // The paused state keeps the last progress the listener reported.
        assertEquals(IndexingState.Incomplete(DownloadState.PAUSED, paused = true, progress = progress.last()), manager.getPackageState("issue-1", 3))
        // Per-file states follow listFiles order, which puts images/a.jpg first: the held image
        // counts as missing, and the pages file is downloaded.
        assertEquals(listOf(FileState.MISSING, FileState.DOWNLOADED), database.contentDao().listFiles("issue-1").map { it.state })
        progress.clear()

        // A second start on the same downloader runs the package to completion.
        downloader.start()

        assertEquals(IndexingState.Completed, manager.getPackageState("issue-1", 3))
        assertEquals(100, progress.last())
    }
}
