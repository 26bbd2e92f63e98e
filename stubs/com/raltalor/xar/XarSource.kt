// Stand-in for the XAR client library (com.raltalor.xar): an opened archive.
package com.raltalor.xar

import java.io.InputStream

interface XarSource {

    val entries: List<XarEntry>

    /** The extracted data of a file entry. */
    fun openEntry(entry: XarEntry): InputStream
}
