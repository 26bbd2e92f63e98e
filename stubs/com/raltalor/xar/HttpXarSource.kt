// Stand-in for the XAR client library (com.raltalor.xar): reads a XAR archive (28-byte header,
// zlib-compressed XML table of contents, heap) over HTTP with range requests.
package com.raltalor.xar

import java.io.DataInputStream
import java.io.InputStream
import java.util.zip.InflaterInputStream
import okhttp3.OkHttpClient
import okhttp3.Request

class HttpXarSource(private val url: String, private val client: OkHttpClient) : XarSource {

    lateinit var customParser: XarTocParser

    private var heapStart = 0L

    override val entries: List<XarEntry> by lazy {
        val header = DataInputStream(read(0, HEADER_SIZE))
        val tocStart = header.use {
            require(it.readInt() == MAGIC) { "Not a XAR archive: $url" }
            val headerSize = it.readUnsignedShort().toLong()
            it.readUnsignedShort()
            val tocLength = it.readLong()
            heapStart = headerSize + tocLength
            headerSize
        }
        InflaterInputStream(read(tocStart, heapStart - tocStart)).use { customParser.parse(it) }
    }

    override fun openEntry(entry: XarEntry): InputStream {
        entries
        val data = read(heapStart + entry.offset, entry.length)
        return if (entry.encoding == "application/x-gzip") InflaterInputStream(data) else data
    }

    private fun read(start: Long, length: Long): InputStream {
        val request = Request.Builder().url(url).header("Range", "bytes=$start-${start + length - 1}").build()
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            throw HttpException(response)
        }
        return response.body!!.byteStream().apply { if (response.code == 200) skip(start) }
    }

    private companion object {
        const val MAGIC = 0x78617221
        const val HEADER_SIZE = 28L
    }
}
