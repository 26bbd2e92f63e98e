// Stand-in for the XAR client library (com.raltalor.xar): reads the uncompressed XML table of contents.
package com.raltalor.xar

import java.io.InputStream

interface XarTocParser {
    fun parse(toc: InputStream): List<XarEntry>
}
