/*
 * Shows an issue's navigation tree as a flat, single-choice list in a focusable popup. The init
 * block walks the bundle's navigation nodes depth-first and pairs each display line with the
 * Content it resolves to, so list positions and entries stay aligned. A tap hands that content's
 * page index back to the IssuePagerFragment through onActivityResult and then dismisses the popup.
 * update lets the caller move and resize the shown popup using the same Position and Dimensions
 * types.
 */
package toc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.PopupWindow
import app.content.ContentFileStore
import com.raltalor.purple.android.commons.bundle.Content
import com.raltalor.purple.android.commons.bundle.ContentBundle
import com.raltalor.purple.android.commons.bundle.ContentBundleUtils
import com.raltalor.purple.android.commons.bundle.NavigationNode
import com.raltalor.purple.android.kiosk.purple.model.TocStyle
import com.raltalor.purple.android.presenter.storytelling.IssuePagerFragment

/** What the reader's table of contents shows, and whether it has one. */
data class TocConfiguration(
    val isEnabled: Boolean,
    val style: TocStyle,
    val isPortraitCompact: Boolean,
    val isLandscapeCompact: Boolean,
    val isPageLabelsEnabled: Boolean,
)

/**
 * The issue's table of contents as a list of its entries (nested ones indented); a tap opens the
 * entry's page in the reader and closes the popup. The current page's entry is checked.
 */
class TocPopupWindow(
    context: Context?,
    private val fragment: IssuePagerFragment,
    contentBundle: ContentBundle,
    contentFileStore: ContentFileStore,
    tocConfiguration: TocConfiguration?,
    currentContent: Content?,
    dimensions: Dimensions,
) : PopupWindow(context) {

    data class Dimensions(val width: Int, val height: Int)

    data class Position(val x: Int, val y: Int)

    init {
        val index = contentBundle.index
        val entries = ArrayList<Pair<String, Content?>>()
        /**
         * Walks depth-first with each parent before its children, so children follow their parent
         * directly in the list; each level adds two spaces of indent.
         */
        fun add(nodes: List<NavigationNode>, depth: Int) {
            for (node in nodes) {
                val content = index.findContentById(node.contentId)
                // The label is shown only when page labels are enabled and the label is non-empty;
                // a null configuration counts as disabled.
                val label = content?.pageLabel?.takeIf { tocConfiguration?.isPageLabelsEnabled == true && it.isNotEmpty() }
                val title = ContentBundleUtils.toDisplayString(node.titles).orEmpty()
                // For example, a depth-1 node with label "12" and title "Sport" becomes "  12
                // Sport". An empty title is still joined, so such a line ends in the two-space
                // separator.
                entries.add("  ".repeat(depth) + listOfNotNull(label, title).joinToString("  ") to content)
                add(node.children, depth + 1)
            }
        }
        add(ContentBundleUtils.getNavigation(contentBundle)?.navigationNodes.orEmpty(), 0)
        val list = ListView(context)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_single_choice, entries.map { it.first })
        /**
         * Checks the first entry whose content equals currentContent. Nodes whose content was not
         * found never match, and when nothing matches, no entry is checked.
         */
        entries.indexOfFirst { it.second != null && it.second == currentContent }.takeIf { it >= 0 }?.let { list.setItemChecked(it, true) }
        /**
         * A tap on an entry with no resolved content only dismisses the popup.
         */
        list.setOnItemClickListener { _, _, position, _ ->
            entries[position].second?.let { openPage(it) }
            dismiss()
        }
        contentView = list
        width = dimensions.width
        height = dimensions.height
        isFocusable = true
        isOutsideTouchable = true
    }

    /** The reader opens the page that a contents screen returns. */
    @Suppress("DEPRECATION")
    private fun openPage(content: Content) {
        // The page index travels in the "index" extra, under request code 1 with RESULT_OK.
        fragment.onActivityResult(1, Activity.RESULT_OK, Intent().putExtra("index", content.pageIndex))
    }

    fun update(position: Position, dimensions: Dimensions) {
        update(position.x, position.y, dimensions.width, dimensions.height)
    }
}
