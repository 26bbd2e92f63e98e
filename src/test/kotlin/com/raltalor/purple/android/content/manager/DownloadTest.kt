package com.raltalor.purple.android.content.manager

import app.content.ContentPackageDownloadListener
import app.content.DefaultBundleProvider
import app.content.ContentStateListener
import app.content.IndexingState
import com.raltalor.purple.android.content.DownloadState
import com.raltalor.purple.android.content.FileState
import com.raltalor.purple.android.content.ForbiddenException
import com.raltalor.purple.android.content.InvalidRequestException
import com.raltalor.purple.android.content.PaymentRequiredException
import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.content.manager.database.DownloadFailureCause
import com.raltalor.purple.android.content.manager.database.PackageBundle
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.zip.DeflaterOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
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

    private val pages = "<beans entryBean=\"issue\"><bean id=\"issue\"/></beans>".toByteArray()
    private val image = ByteArray(100_000) { it.toByte() }
    private val server = MockWebServer()
    private val archives = mutableMapOf<String, ByteArray>()
    private var gate: Pair<Int, CountDownLatch>? = null
    private val progress = mutableListOf<Int>()

    @After
    fun stopServer() = server.shutdown()

    private fun startPackage(vararg files: Pair<String, ByteArray>, checksum: (ByteArray) -> String = ::sha1): ContentPackage = runBlocking {
        archives["/issue-1/7.pkar"] = xar(files.toList(), checksum)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val data = archives[request.path] ?: return MockResponse().setResponseCode(403)
                val range = request.getHeader("Range") ?: return MockResponse().setBody(Buffer().write(data))
                val (start, end) = range.removePrefix("bytes=").split("-").map { it.toInt() }
                gate?.let { (length, latch) -> if (end - start + 1 == length) latch.await() }
                return MockResponse().setResponseCode(206).setBody(Buffer().write(data, start, end - start + 1))
            }
        }
        manager.setStateListener(ContentStateListener(server.url("/").toString()))
        manager.addPackageListener(object : ContentPackageDownloadListener {
            override fun onDownloadProgress(contentPackage: ContentPackage, percentage: Int, bytesPerSecond: Long, remainingSeconds: Long) {
                progress += percentage
            }
        })
        manager.initialize()
        manager.insertPackageInStorage("internal", ContentPackage("issue-1", 3), listOf(PackageBundle("issue-1", "7", "7.pkar")))
    }

    @Test
    fun downloadsThePkarFilesUnderTheirLocalNamesAndReadsThem() = runBlocking<Unit> {
        startPackage("pages.xml" to pages, "images/a.jpg" to image)

        manager.getDownloader("issue-1").start()

        assertEquals(IndexingState.Completed, manager.getPackageState("issue-1", 3))
        assertEquals(100, progress.last())
        val store = manager.getContentProvider("issue-1")
        assertEquals(listOf("images/a.jpg", "pages-7.xml"), store.listFiles().sortedBy { it })
        assertArrayEquals(image, store.openFile("images/a.jpg").use { it.readBytes() })
        assertEquals(String(pages), store.readFileText("pages-7.xml"))
        assertTrue(store.exists("pages-7.xml") && !store.exists("pages.xml"))
        assertThrows(FileNotFoundException::class.java) { store.openFile("TOC-7.xml") }
        assertEquals("issue", DefaultBundleProvider().provideBundle(store)!!.pages.single().entryBean)
    }

    @Test
    fun revalidatingALostFileMarksThePackageIncomplete() = runBlocking<Unit> {
        startPackage("pages.xml" to pages)
        manager.getDownloader("issue-1").start()
        manager.getContentProvider("issue-1").getRootDirectory().resolve("pages-7.xml").delete()

        manager.revalidatePackage("issue-1", 3)

        assertEquals(DownloadState.NONE, (manager.getPackageState("issue-1", 3) as IndexingState.Incomplete).downloadState)
        assertEquals(listOf(FileState.MISSING), database.contentDao().listFiles("issue-1").map { it.state })
    }

    @Test
    fun aBadChecksumFailsTheDownload() = runBlocking<Unit> {
        startPackage("pages.xml" to pages) { "0".repeat(40) }

        assertThrows(IOException::class.java) { runBlocking { manager.getDownloader("issue-1").start() } }

        assertEquals(DownloadFailureCause.NETWORK, (manager.getPackageState("issue-1", 3) as IndexingState.Incomplete).failureCause)
        assertFalse(manager.getContentProvider("issue-1").exists("pages-7.xml"))
    }

    @Test
    fun forbiddenGivesForbiddenExceptionAndStoresTheCause() = runBlocking<Unit> {
        startPackage("pages.xml" to pages)
        archives.clear()

        assertThrows(ForbiddenException::class.java) { runBlocking { manager.getDownloader("issue-1").start() } }

        val state = manager.getPackageState("issue-1", 3)
        assertEquals(IndexingState.Incomplete(DownloadState.FAILED, failureCause = DownloadFailureCause.PAYMENT_REQUIRED), state)
    }

    @Test
    fun responseCodesMapToExceptionsAndFailureCauses() {
        assertTrue(createIOException(402, "") is PaymentRequiredException)
        assertTrue(createIOException(404, "") is InvalidRequestException)
        assertEquals(DownloadFailureCause.NETWORK, createIOException(500, "").toDownloadFailureCause())
        assertEquals(DownloadFailureCause.UNKNOWN, IllegalStateException().toDownloadFailureCause())
    }

    @Test
    fun cancelPausesTheDownloadAndStartResumesItToFullProgress() = runBlocking<Unit> {
        val latch = CountDownLatch(1)
        gate = image.size to latch
        startPackage("pages.xml" to pages, "images/a.jpg" to image)
        val downloader = manager.getDownloader("issue-1")
        val download = async(Dispatchers.IO) { downloader.start() }
        while (server.requestCount < 5) Thread.sleep(10)
        val cancel = async(Dispatchers.IO) { downloader.cancel() }
        Thread.sleep(200)
        latch.countDown()
        cancel.await()
        download.await()

        assertEquals(IndexingState.Incomplete(DownloadState.PAUSED, paused = true, progress = progress.last()), manager.getPackageState("issue-1", 3))
        assertEquals(listOf(FileState.MISSING, FileState.DOWNLOADED), database.contentDao().listFiles("issue-1").map { it.state })
        progress.clear()

        downloader.start()

        assertEquals(IndexingState.Completed, manager.getPackageState("issue-1", 3))
        assertEquals(100, progress.last())
    }

    private fun sha1(data: ByteArray) = MessageDigest.getInstance("SHA-1").digest(data).joinToString("") { "%02x".format(it) }

    /**
     * A XAR archive: header, zlib-compressed table of contents, heap; files in a folder are nested.
     */
    private fun xar(files: List<Pair<String, ByteArray>>, checksum: (ByteArray) -> String): ByteArray {
        val heap = ByteArrayOutputStream()
        val toc = StringBuilder("<?xml version=\"1.0\"?><xar><toc>")
        files.forEach { (path, data) ->
            val folder = path.substringBeforeLast('/', "")
            if (folder.isNotEmpty()) toc.append("<file><name>$folder</name><type>directory</type>")
            toc.append(
                "<file><name>${path.substringAfterLast('/')}</name><type>file</type><data><offset>${heap.size()}</offset>" +
                    "<length>${data.size}</length><size>${data.size}</size><encoding style=\"application/octet-stream\"/>" +
                    "<extracted-checksum style=\"sha1\">${checksum(data)}</extracted-checksum></data></file>"
            )
            if (folder.isNotEmpty()) toc.append("</file>")
            heap.write(data)
        }
        val tocBytes = toc.append("</toc></xar>").toString().toByteArray()
        val compressed = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(tocBytes) } }.toByteArray()
        val header = ByteBuffer.allocate(28).putInt(0x78617221).putShort(28).putShort(1)
            .putLong(compressed.size.toLong()).putLong(tocBytes.size.toLong()).putInt(1).array()
        return header + compressed + heap.toByteArray()
    }
}
