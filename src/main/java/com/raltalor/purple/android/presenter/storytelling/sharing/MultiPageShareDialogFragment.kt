/*
 * Lists the issue's pages that have a sharing entry and, on a tap, starts a share intent with that
 * page's sharing text. Its fields come from the parent fragment's component in onAttach, so it
 * must be a child of a ComponentHolder fragment. newInstance stores the page id that
 * onCreateDialog reads back.
 */
package com.raltalor.purple.android.presenter.storytelling.sharing

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.raltalor.purple.android.R
import com.raltalor.purple.android.commons.bundle.ContentBundleUtils
import javax.inject.Inject
import pager.ComponentHolder
import pager.IssuePagerConfiguration
import sharing.createShareIntent

/** Lets the reader pick which of the issue's pages with sharing to share; the given page first. */
class MultiPageShareDialogFragment : DialogFragment() {

    @Inject
    lateinit var configuration: IssuePagerConfiguration

    @Inject
    lateinit var sharingManager: SharingManager

    override fun onAttach(context: Context) {
        (parentFragment as ComponentHolder).getComponent().injectShareDialog(this)
        super.onAttach(context)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val pageId = requireArguments().getString(ARG_PAGE_ID)
        // sortedBy is stable and false sorts before true, so only the page with the given id moves
        // up. Example: ids a, b, c with pageId b give b, a, c.
        val pages = configuration.contentBundle.index.contents.filter { it.sharing != null }.sortedBy { it.id != pageId }
        // A page's title falls back to its page label.
        val titles = pages.map { ContentBundleUtils.toDisplayString(it.titles) ?: it.pageLabel }.toTypedArray()
        return AlertDialog.Builder(requireContext(), R.style.AppTheme_Dialog_Alert)
            .setTitle(R.string.share)
            .setItems(titles) { _, which ->
                val page = pages[which]
                // A null sharing text starts nothing.
                sharingManager.getPageSharingText(page.id, page.alias, page.sharing!!, configuration.publicationInfo)
                    ?.let { startActivity(createShareIntent(it, requireContext())) }
            }
            .create()
    }

    companion object {
        const val TAG = "MultiPageShareDialog"
        private const val ARG_PAGE_ID = "pageId"

        fun newInstance(pageId: String) = MultiPageShareDialogFragment().apply { arguments = Bundle().apply { putString(ARG_PAGE_ID, pageId) } }
    }
}
