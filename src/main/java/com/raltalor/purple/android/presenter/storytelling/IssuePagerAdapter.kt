/*
 * Feeds the reader's pager with one storytelling fragment per pageable content of the issue.
 * setIssue replaces the content list and asks the pager to rebuild, and getItemPosition keeps only
 * fragments whose content is still listed. A jump stored with setPendingJump waits per position
 * until that page's fragment is created or becomes primary, and it is applied once. While
 * setStateSaved(true) is in force, finishUpdate holds back the base class's fragment transaction.
 */
package com.raltalor.purple.android.presenter.storytelling

import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import com.raltalor.purple.android.R
import com.raltalor.purple.android.commons.bundle.Content
import com.raltalor.purple.android.commons.bundle.ContentIndex
import legacycatalog.Issue
import pager.JumpToElementInfo

/**
 * The pageable pages of the issue; the page that becomes primary gets its pending jump, is tracked
 * as viewed and refreshes the reader's menu.
 */
@Suppress("DEPRECATION")
class IssuePagerAdapter(
    private val issuePagerFragment: IssuePagerFragment,
    private val storytellingFragmentFactory: StorytellingFragmentFactory,
) : FragmentStatePagerAdapter(issuePagerFragment.childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    var issue: Issue? = null
        private set

    var contents: List<Content> = emptyList()
        private set

    var primaryItem: Pair<Fragment?, Int?>? = null
        private set

    private val pendingJumps = HashMap<Int, JumpToElementInfo>()
    private var stateSaved = false

    fun setIssue(issue: Issue, index: ContentIndex) {
        this.issue = issue
        // Excluded contents get no page, so pager positions index this filtered list.
        contents = index.contents.filter { !it.isExcludeFromPaging }
        notifyDataSetChanged()
    }

    fun setPendingJump(position: Int, jumpToElementInfo: JumpToElementInfo) {
        pendingJumps[position] = jumpToElementInfo
    }

    fun setStateSaved(stateSaved: Boolean) {
        this.stateSaved = stateSaved
    }

    override fun getCount() = contents.size

    /**
     * The pending jump is removed as it is applied, so setPrimaryItem does not apply it again.
     */
    override fun getItem(position: Int): Fragment = storytellingFragmentFactory.createFragment(
        StorytellingFragment.Arguments().withContent(contents[position]).apply {
            setBackgroundColor(ContextCompat.getColor(issuePagerFragment.requireContext(), R.color.storytelling_background))
            setPreviewContent(issue?.isPreview == true)
            setPurchasedContent(issue?.isPurchased == true)
        }
    ).also { fragment -> pendingJumps.remove(position)?.let { fragment.jumpToElement(it.elementId, it.alignment) } }

    override fun getItemPosition(item: Any): Int {
        val content = (item as? StorytellingFragment)?.getContent()
        // A content that has left the list gives -1, which maps to POSITION_NONE so the pager
        // drops the fragment.
        return contents.indexOf(content).takeIf { it >= 0 } ?: POSITION_NONE
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
        super.setPrimaryItem(container, position, item)
        // The pager repeats setPrimaryItem on layout passes; tracking and the menu refresh run
        // only when the page or its fragment changes.
        if (primaryItem?.second == position && primaryItem?.first === item) return
        primaryItem = (item as Fragment) to position
        val fragment = item as StorytellingFragment
        pendingJumps.remove(position)?.let { fragment.jumpToElement(it.elementId, it.alignment) }
        issuePagerFragment.trackPageView(contents[position])
        issuePagerFragment.refreshMenuIfCurrent(fragment)
    }

    override fun finishUpdate(container: ViewGroup) {
        if (!stateSaved) super.finishUpdate(container)
    }
}
