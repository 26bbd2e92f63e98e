/*
 * Buffers an input stream and reports the byte count of each array read to a ProgressTracker, so
 * progress advances as the data is consumed.
 */
package com.raltalor.purple.android.content.manager

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Extension to the usual buffered input stream reporting progress.
 */
internal class ProgressInputStream(
        input: InputStream,
        private val tachometer: ProgressTracker
) : BufferedInputStream(input) {

    @Synchronized
    @Throws(IOException::class)
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val read = super.read(b, off, len)
        reportProgress(read)
        return read
    }

    /**
     * A count of -1 marks end of stream and is not reported. The single-byte read() is not
     * overridden, so bytes read that way are not counted.
     */
    private fun reportProgress(byteCount: Int) {
        if (byteCount != -1) {
            tachometer.addBytes(byteCount.toLong())
        }
    }
}
