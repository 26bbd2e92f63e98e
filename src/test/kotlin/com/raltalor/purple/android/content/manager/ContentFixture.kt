/*
 * Builds the content stack the app uses and serves XAR archives from a MockWebServer. The stack
 * runs on an in-memory Room database, Robolectric's internal and external storage and a plain
 * OkHttpClient. The server listens on the port of the config's managerBaseUrl, so the repository's
 * requests reach it without other setup. Tests fill archives by path, call serveArchives, and may
 * set gate to hold one range request until they release it. xar builds archives with per-file
 * checksums, and the checksum function can be replaced to make a download fail.
 */
package com.raltalor.purple.android.content.manager

import android.os.Environment
import androidx.room.Room
import com.raltalor.purple.android.ApplicationModule
import com.raltalor.purple.android.config.AppConfigProvider
import com.raltalor.purple.android.content.manager.database.ContentDatabase
import device.LocaleProvider
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.zip.DeflaterOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import metadata.MetadataManager
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment

/**
 * A content repository as the app joins it, on an in-memory database and Robolectric's storages,
 * and a server of XAR archives by path at the app's content server address.
 */
open class ContentFixture {
    protected val context = RuntimeEnvironment.getApplication()
    protected val database = Room.inMemoryDatabaseBuilder(context, ContentDatabase::class.java).build()
    private val config = AppConfigProvider(context, LocaleProvider(context), MetadataManager())
    /**
     * With the Unconfined dispatcher, coroutines the manager launches start on the caller's
     * thread.
     */
    protected val manager = ApplicationModule.contentManager(database, AndroidStorageManager(context), OkHttpClient(), config, CoroutineScope(Dispatchers.Unconfined))
    /**
     * Marks the app's external files folder as mounted, so the manager sees it as a second
     * storage.
     */
    protected val sdCard = context.getExternalFilesDir(null)!!.also { ShadowEnvironment.setExternalStorageState(it, Environment.MEDIA_MOUNTED) }
    /**
     * Each test gets one server. stopServer shuts it down afterwards so the fixed port is free
     * again.
     */
    protected val server = MockWebServer()
    /**
     * Keys are paths after the base URL's path, with a leading slash, such as "/issue-1/7.pkar".
     */
    protected val archives = mutableMapOf<String, ByteArray>()

    /** A range request of this length waits for the latch. */
    protected var gate: Pair<Int, CountDownLatch>? = null

    @After
    fun stopServer() = server.shutdown()

    /** Serves the archives by their paths under the content server's address in the app's config. */
    protected fun serveArchives() {
        val baseUrl = config.managerBaseUrl.toHttpUrl()
        // Uses the port from the config rather than a random one, because the repository builds
        // its URLs from managerBaseUrl.
        server.start(baseUrl.port)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // For example, with the base path "/manager/", the request
                // "/manager/issue-1/7.pkar" looks up "/issue-1/7.pkar". A path with no archive
                // answers 403.
                val data = archives["/" + request.path!!.removePrefix(baseUrl.encodedPath)] ?: return MockResponse().setResponseCode(403)
                // Without a Range header the whole archive is sent with the default status.
                val range = request.getHeader("Range") ?: return MockResponse().setBody(Buffer().write(data))
                val (start, end) = range.removePrefix("bytes=").split("-").map { it.toInt() }
                // The length is end - start + 1, so "bytes=0-99999" is 100000 bytes. A matching
                // request blocks this server thread until the latch is counted down.
                gate?.let { (length, latch) -> if (end - start + 1 == length) latch.await() }
                // Answers 206 with just the requested slice of the archive.
                return MockResponse().setResponseCode(206).setBody(Buffer().write(data, start, end - start + 1))
            }
        }
    }

    /**
     * Gives the lowercase hex of the SHA-1 digest, 40 characters, used by default as each file's
     * extracted-checksum.
     */
    protected fun sha1(data: ByteArray) = MessageDigest.getInstance("SHA-1").digest(data).joinToString("") { "%02x".format(it) }

    /**
     * A XAR archive: header, zlib-compressed table of contents, heap; files in a folder are nested.
     */
    protected fun xar(files: List<Pair<String, ByteArray>>, checksum: (ByteArray) -> String = ::sha1): ByteArray {
        // heap.size() before each write is that file's offset, so the first file sits at 0 and the
        // next one at the first file's length.
        val heap = ByteArrayOutputStream()
        val toc = StringBuilder("<?xml version=\"1.0\"?><xar><toc>")
        files.forEach { (path, data) ->
            val folder = path.substringBeforeLast('/', "")
            // A file in a folder gets a directory element that wraps its own file element. Only
            // the part before the last slash names the folder, so a deeper path gets one directory
            // whose name contains a slash.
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
        // The table of contents is zlib-compressed with DeflaterOutputStream. use closes the
        // stream, which finishes the compressed data before toByteArray reads it.
        val compressed = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(tocBytes) } }.toByteArray()
        // The header is 28 bytes: a magic number, its own size 28, version 1, the compressed and
        // the uncompressed TOC lengths, and checksum algorithm 1.
        val header = ByteBuffer.allocate(28).putInt(0x78617221).putShort(28).putShort(1)
            .putLong(compressed.size.toLong()).putLong(tocBytes.size.toLong()).putInt(1).array()
        // The heap follows the compressed TOC, so the offsets in the TOC count from the TOC's end.
        return header + compressed + heap.toByteArray()
    }
}
