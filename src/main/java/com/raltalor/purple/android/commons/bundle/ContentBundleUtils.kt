package com.raltalor.purple.android.commons.bundle

import app.content.ContentFileStore
import com.raltalor.purple.android.commons.bundle.bean.BeansXmlParser
import com.raltalor.purple.android.commons.bundle.bean.model.Bean
import com.raltalor.purple.android.content.manager.isPagesChunk
import com.raltalor.purple.android.content.manager.isPagesXml
import com.raltalor.purple.android.content.manager.isTocChunk
import com.raltalor.purple.android.content.manager.isTocXml
import java.util.Locale

/**
 * Reads a package's bundle description. Its pages file (pages.xml, or pages-<bundleId>.xml for
 * each pkar of the package: the base and its updates) is a beans document whose entry bean holds
 * the pages as an array property `contents`; each page is a bean whose id is the page id, with the
 * value properties `alias`, `pageLabel`, `pageIndex`, `pageNumber`, `targetUrl`, `customData`,
 * `excludeFromPaging`, `contentsFitStrategy`, `previewContent`, and the nested beans `titles` and
 * `sections` (one property a language) and `sharing` (`text`, `url`). Its TOC file (TOC.xml or
 * TOC-<bundleId>.xml) is a beans document whose entry bean holds the array `navigationNodes`; each
 * node has `titles`, `content` (the page it opens, as value or ref) and the array `children`.
 */
object ContentBundleUtils {

    /**
     * Null when the package holds no pages file. The files are read in name order; a page of a
     * later file replaces the one with its id, and the pages are sorted by page index. A file that
     * can't be parsed fails the whole read with the parser's exception.
     */
    fun loadContentBundle(contentProvider: ContentFileStore): ContentBundle? {
        // Sorting by name puts "pages-a.xml" before "pages.xml", because '-' sorts before '.'.
        // Later files then override earlier ones.
        val names = contentProvider.listFiles().filterNotNull().sorted()
        val pageFiles = names.filter { isPagesXml(it) || isPagesChunk(it) }
        if (pageFiles.isEmpty()) return null
        // Keyed by page id, so a page from a later file replaces an earlier one. Pages without an
        // id share the empty key and replace each other.
        val contents = LinkedHashMap<String, Content>()
        // A file without an entry bean or a contents property adds no pages, but it does not fail
        // the read.
        pageFiles.flatMap { readEntryBean(contentProvider, it)?.list("contents").orEmpty() }
            .forEach { contents[it.id.orEmpty()] = it.toContent() }
        // Nodes from all TOC files are concatenated, not merged. No TOC file or no nodes gives a
        // null Navigation.
        val nodes = names.filter { isTocXml(it) || isTocChunk(it) }
            .flatMap { readEntryBean(contentProvider, it)?.list("navigationNodes").orEmpty() }
            .map { it.toNavigationNode() }
        // sortedBy is stable, so equal page indices keep map order. Pages lacking a pageIndex get
        // 0 and sort before index 1.
        return ContentBundle(ContentIndex(contents.values.sortedBy { it.pageIndex }), nodes.takeIf { it.isNotEmpty() }?.let(::Navigation))
    }

    fun getNavigation(bundle: ContentBundle): Navigation? = bundle.navigation

    /** The text for the device's language, else the first one; null when there is none. */
    fun toDisplayString(texts: Map<String, String>): String? =
        texts[Locale.getDefault().language] ?: texts.values.firstOrNull()

    private fun readEntryBean(contentProvider: ContentFileStore, name: String): Bean? {
        // use closes the stream even when parsing throws.
        val beans = contentProvider.openFile(name).use { BeansXmlParser().parse(it) }
        // Returns null when no bean has the entry bean's id.
        return beans.beans.firstOrNull { it.id == beans.entryBean }
    }

    /**
     * A missing or non-numeric pageIndex or pageNumber becomes 0. The flags are true only for
     * "true" in any case.
     */
    private fun Bean.toContent() = Content(
        id = id.orEmpty(),
        alias = value("alias").orEmpty(),
        pageLabel = value("pageLabel").orEmpty(),
        pageIndex = value("pageIndex")?.toIntOrNull() ?: 0,
        pageNumber = value("pageNumber")?.toIntOrNull() ?: 0,
        titles = texts("titles"),
        sections = texts("sections"),
        targetUrl = value("targetUrl").orEmpty(),
        sharing = property("sharing")?.bean?.let { Content.Sharing(it.value("text"), it.value("url")) },
        customData = value("customData"),
        isExcludeFromPaging = value("excludeFromPaging").orEmpty().toBoolean(),
        contentsFitStrategy = value("contentsFitStrategy"),
        isPreviewContent = value("previewContent").orEmpty().toBoolean(),
    )

    private fun Bean.toNavigationNode(): NavigationNode =
        NavigationNode(texts("titles"), value("content"), list("children").map { it.toNavigationNode() })

    private fun Bean.property(name: String) = properties.firstOrNull { it.name == name }

    /**
     * The literal value wins over a ref, so content given as a ref still reads as the page id.
     */
    private fun Bean.value(name: String) = property(name)?.let { it.value ?: it.ref }

    private fun Bean.list(name: String) = property(name)?.array.orEmpty()

    /**
     * Entries without a literal value are dropped; a repeated language keeps its last value.
     */
    private fun Bean.texts(name: String): Map<String, String> =
        property(name)?.bean?.properties.orEmpty().mapNotNull { text -> text.value?.let { text.name to it } }.toMap()
}
