package com.raltalor.purple.android.content.manager

import android.os.Environment
import androidx.room.Room
import com.raltalor.purple.android.content.manager.database.ContentDatabase
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.zip.DeflaterOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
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
 * and a server of XAR archives by path.
 */
open class ContentFixture {
    protected val context = RuntimeEnvironment.getApplication()
    protected val database = Room.inMemoryDatabaseBuilder(context, ContentDatabase::class.java).build()
    protected val manager = ContentManager(database, AndroidStorageManager(context), OkHttpClient(), CoroutineScope(Dispatchers.Unconfined))
    protected val sdCard = context.getExternalFilesDir(null)!!.also { ShadowEnvironment.setExternalStorageState(it, Environment.MEDIA_MOUNTED) }
    protected val server = MockWebServer()
    protected val archives = mutableMapOf<String, ByteArray>()

    /** A range request of this length waits for the latch. */
    protected var gate: Pair<Int, CountDownLatch>? = null

    @After
    fun stopServer() = server.shutdown()

    protected fun serveArchives() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val data = archives[request.path] ?: return MockResponse().setResponseCode(403)
                val range = request.getHeader("Range") ?: return MockResponse().setBody(Buffer().write(data))
                val (start, end) = range.removePrefix("bytes=").split("-").map { it.toInt() }
                gate?.let { (length, latch) -> if (end - start + 1 == length) latch.await() }
                return MockResponse().setResponseCode(206).setBody(Buffer().write(data, start, end - start + 1))
            }
        }
    }

    protected fun sha1(data: ByteArray) = MessageDigest.getInstance("SHA-1").digest(data).joinToString("") { "%02x".format(it) }

    /**
     * A XAR archive: header, zlib-compressed table of contents, heap; files in a folder are nested.
     */
    protected fun xar(files: List<Pair<String, ByteArray>>, checksum: (ByteArray) -> String = ::sha1): ByteArray {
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
