/*
 * Writes bean-style XML files into a temporary folder that a PackageContentFileStore serves.
 * ContentBundleUtils then loads from them a content index built from the pages-N chunks and a
 * navigation tree from the TOC-N file. The tests check lookups by id, alias and page index, how a
 * later chunk overrides a page, and which inputs give no bundle or a parser error.
 */
package com.raltalor.purple.android.commons.bundle

import com.raltalor.purple.android.content.manager.PackageContentFileStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xmlpull.v1.XmlPullParserException

@RunWith(RobolectricTestRunner::class)
class ContentBundleTest {

    @get:Rule
    val folder = TemporaryFolder()
    /**
     * The store serves the temporary folder's root, which is where write puts the files.
     */
    private val store = PackageContentFileStore { folder.root }

    /**
     * write overwrites a file of the same name, so later writes in a test replace earlier text.
     */
    private fun write(vararg files: Pair<String, String>) = files.forEach { (name, text) -> folder.root.resolve(name).writeText(text) }

    /**
     * Wraps the properties in a single bean that the beans element's entryBean attribute names as
     * "entry".
     */
    private fun beans(vararg properties: String) =
        "<beans entryBean=\"entry\"><bean id=\"entry\">${properties.joinToString("")}</bean></beans>"

    private fun array(name: String, vararg beans: String) = "<property name=\"$name\"><array>${beans.joinToString("")}</array></property>"

    private fun value(name: String, value: String) = "<property name=\"$name\" value=\"$value\"/>"

    @Test
    fun readsThePagesOfAllChunksAndTheTableOfContents() {
        write(
            "pages-7.xml" to beans(
                array(
                    "contents",
                    "<bean id=\"p2\">${value("alias", "story")}${value("pageIndex", "1")}</bean>",
                    "<bean id=\"p1\">${value("alias", "cover")}${value("pageIndex", "0")}${value("pageNumber", "1")}" +
                        "${value("targetUrl", "p1.html")}${value("excludeFromPaging", "true")}${value("customData", "{}")}" +
                        "<property name=\"titles\"><bean>${value("de", "Titel")}${value("en", "Title")}</bean></property>" +
                        "<property name=\"sharing\"><bean>${value("url", "http://share/p1")}</bean></property></bean>",
                ),
            ),
            "pages-8.xml" to beans(array("contents", "<bean id=\"p2\">${value("alias", "story-2")}${value("pageIndex", "1")}</bean>")),
            "TOC-7.xml" to beans(
                array(
                    "navigationNodes",
                    "<bean><property name=\"content\" ref=\"p1\"/>${array("children", "<bean>${value("content", "p2")}</bean>")}</bean>",
                ),
            ),
        )

        val bundle = ContentBundleUtils.loadContentBundle(store)!!

        val index = bundle.index
        // p1 comes first although the file lists p2 first, so the index does not keep file order.
        assertEquals(listOf("p1", "p2"), index.contents.map { it.id })
        val cover = index.findContentById("p1")!!
        assertEquals(cover, index.findContentByAlias("cover"))
        assertEquals(cover, index.findContentByPageIndex(0))
        // Properties that are not given become "", an empty map or null, as with the first Sharing
        // field.
        assertEquals(Content("p1", "cover", "", 0, 1, mapOf("de" to "Titel", "en" to "Title"), emptyMap(), "p1.html",
            Content.Sharing(null, "http://share/p1"), "{}", isExcludeFromPaging = true), cover)
        // Of the German and English titles, the English one is shown here.
        assertEquals("Title", ContentBundleUtils.toDisplayString(cover.titles))
        assertEquals("p2", index.findContentByAlias("story-2")!!.id)
        // pages-8 defines p2 again with alias "story-2", which replaces "story", so the old alias
        // finds nothing.
        assertNull(index.findContentByAlias("story"))
        val navigation = ContentBundleUtils.getNavigation(bundle)!!
        // The TOC refers to pages either with a ref attribute or with a value, and both give the
        // page id. Nodes without titles get empty maps.
        assertEquals(listOf(NavigationNode(emptyMap(), "p1", listOf(NavigationNode(emptyMap(), "p2", emptyList())))), navigation.navigationNodes)
    }

    @Test
    fun aPackageWithoutPagesHasNoBundleAndAMalformedFileFailsAsTheParserSays() {
        write("text-7.css" to "body {}")
        // A package without any pages file has no bundle.
        assertNull(ContentBundleUtils.loadContentBundle(store))

        write("pages-7.xml" to "<beans><bean id=\"p1\">")
        // Unclosed XML passes the parser's exception through unchanged.
        assertThrows(XmlPullParserException::class.java) { ContentBundleUtils.loadContentBundle(store) }

        // The pages file is now well formed, but the TOC root is not beans. The error message
        // names "beans".
        write("pages-7.xml" to beans(), "TOC-7.xml" to "<toc/>")
        val error = assertThrows(XmlPullParserException::class.java) { ContentBundleUtils.loadContentBundle(store) }
        assertTrue(error.message!!.contains("beans"))
    }
}
