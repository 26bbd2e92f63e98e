package com.raltalor.purple.android.content

import java.io.InputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

fun <T> XmlPullParser.parseDocument(inputStream: InputStream, block: XmlPullParser.() -> T): T {
    // With namespaces off, tag and attribute names are read with any prefix included.
    setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
    // A null encoding lets the parser detect it from the document.
    setInput(inputStream, null)
    return block()
}

/**
 * Requires the parser to stand on the start tag [name].
 */
fun <T> XmlPullParser.readElement(name: String, block: XmlPullParser.() -> T): T {
    // Throws XmlPullParserException on any other event or name.
    require(XmlPullParser.START_TAG, null, name)
    return block()
}

fun XmlPullParser.attribute(name: String): String? = getAttributeValue(null, name)

/**
 * Calls [block] on each child start tag of the current element and stops at its end tag; what the
 * block leaves unread of a child is skipped. A document that ends inside the element is malformed.
 */
fun XmlPullParser.forEachChildTag(block: XmlPullParser.(tag: String) -> Unit) {
    val parentDepth = depth
    while (nextInElement() != XmlPullParser.END_TAG || depth != parentDepth) {
        // Only direct children reach the block. Text and deeper tags are passed over.
        if (eventType != XmlPullParser.START_TAG || depth != parentDepth + 1) continue
        block(name)
        // Moves on to the child's end tag whatever the block consumed, so the next pass starts
        // after it.
        while (!(eventType == XmlPullParser.END_TAG && depth == parentDepth + 1)) nextInElement()
    }
}

private fun XmlPullParser.nextInElement() = next().also {
    if (it == XmlPullParser.END_DOCUMENT) throw XmlPullParserException("Unexpected end of document", this, null)
}
