/*
 * Parses a XAR table of contents XML into one flat list of XarEntry. parse goes through xar and
 * toc, and reads each file element there with readFile. readFile recurses into nested file
 * elements and prefixes their names with its own name. Data fields are the child tags of data,
 * keyed by tag name.
 */
package com.raltalor.purple.android.content.manager

import android.util.Xml
import com.raltalor.purple.android.content.attribute
import com.raltalor.purple.android.content.forEachChildTag
import com.raltalor.purple.android.content.parseDocument
import com.raltalor.purple.android.content.readElement
import com.raltalor.xar.XarEntry
import com.raltalor.xar.XarTocParser
import com.raltalor.xar.toc.model.ChecksumAlgorithm
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser

/**
 * Reads the entries of a pkar's table of contents; files in directories are named by their path.
 */
class PurpleXarTocParser : XarTocParser {

    override fun parse(toc: InputStream): List<XarEntry> {
        return Xml.newPullParser().parseDocument(toc) {
            // Moves the parser onto the first start tag before readElement takes the xar element.
            nextTag()
            val entries = mutableListOf<XarEntry>()
            readElement("xar") {
                // Only file elements inside toc add entries; other tags under xar or toc add none.
                forEachChildTag { tag ->
                    if (tag == "toc") forEachChildTag { if (it == "file") entries.addAll(readFile()) }
                }
            }
            entries
        }
    }

    private fun XmlPullParser.readFile(): List<XarEntry> {
        var name = ""
        var directory = false
        val data = mutableMapOf<String, String>()
        var checksumAlgorithm: String? = null
        val children = mutableListOf<XarEntry>()
        forEachChildTag { tag ->
            when (tag) {
                "name" -> name = nextText()
                "type" -> directory = nextText() == "directory"
                "file" -> children.addAll(readFile())
                "data" -> forEachChildTag {
                    // encoding keeps its style attribute. extracted-checksum keeps its text, and
                    // its style becomes the algorithm name. Every other tag keeps its text.
                    when (it) {
                        "encoding" -> data[it] = attribute("style").orEmpty()
                        "extracted-checksum" -> {
                            checksumAlgorithm = attribute("style")
                            data[it] = nextText()
                        }
                        else -> data[it] = nextText()
                    }
                }
            }
        }
        // A missing size, offset or length becomes 0, and a non-numeric one throws. find gives
        // null when the algorithm is absent or matches no enum name, ignoring case.
        val entry = XarEntry(
            name,
            directory,
            data["size"]?.toLong() ?: 0,
            data["extracted-checksum"],
            ChecksumAlgorithm.values().find { it.name.equals(checksumAlgorithm, ignoreCase = true) },
            data["offset"]?.toLong() ?: 0,
            data["length"]?.toLong() ?: 0,
            data["encoding"],
        )
        // The parent comes first, then its descendants with the name prefixed at every level, e.g.
        // a, a/b, a/b/c.xml.
        return listOf(entry) + children.map {
            XarEntry("$name/${it.name}", it.isDirectory(), it.size, it.checksum, it.checksumAlgorithm, it.offset, it.length, it.encoding)
        }
    }
}
