// Stand-in for the XAR client library (com.raltalor.xar): one file or directory of an archive's table of contents.
package com.raltalor.xar

import com.raltalor.xar.toc.model.ChecksumAlgorithm

class XarEntry(
    val name: String,
    private val directory: Boolean,
    val size: Long,
    val checksum: String?,
    val checksumAlgorithm: ChecksumAlgorithm?,
    /** Offset of the stored data in the heap, its stored length and its encoding (MIME type). */
    val offset: Long,
    val length: Long,
    val encoding: String?,
) {
    fun isDirectory() = directory

    override fun toString() = "XarEntry($name)"
}
