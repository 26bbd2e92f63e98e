/*
 * Creates the storytelling fragments: a single piece of content gets a
 * PresenterStorytellingFragment built from config arguments. A whole issue gets an
 * IssuePagerFragment configured with the TOC style, the TOC page-labels flag and the share-icon
 * flag read from the catalog issue.
 */
package com.raltalor.purple.android.presenter.storytelling

import androidx.fragment.app.Fragment
import app.catalog.db.DatabaseCatalogIssue
import app.catalog.db.DatabaseCatalogPreviewIssue
import com.raltalor.purple.android.catalog.db.catalog.CatalogPublicationTocStyle
import com.raltalor.purple.android.commons.bundle.ContentBundle
import com.raltalor.purple.android.kiosk.OpenContentParams
import com.raltalor.purple.android.kiosk.purple.model.TocStyle
import com.raltalor.purple.storytellingengine.android.BaseStorytellingFragment
import legacycatalog.Issue
import presenter.ContentFragmentFactory

/**
 * Open, so a subclass can override either factory method.
 */
public open class StorytellingFragmentFactory : ContentFragmentFactory {
    override fun createFragment(arguments: BaseStorytellingFragment.ConfigArguments): StorytellingFragment {
        return PresenterStorytellingFragment.newInstance(arguments)
    }

    override fun createIssueFragment(
        issue: Issue,
        contentBundle: ContentBundle,
        initialPage: OpenContentParams.InitialPageInfo?
    ): Fragment? {
        val tocStyle: CatalogPublicationTocStyle
        val tocPageLabelsEnabled: Boolean
        val contentShareIconDisabled: Boolean
        // Only the two catalog issue types have a publication with a TOC style and a TOC
        // page-labels flag; any other type throws IllegalArgumentException.
        when (issue) {
            is DatabaseCatalogIssue -> {
                tocStyle = issue.publication.tocStyle
                tocPageLabelsEnabled = issue.publication.tocPageLabelsEnabled
                contentShareIconDisabled = issue.contentShareIconDisabled
            }

            is DatabaseCatalogPreviewIssue -> {
                tocStyle = issue.publication.tocStyle
                tocPageLabelsEnabled = issue.publication.tocPageLabelsEnabled
                // A preview issue wraps the full issue, and the share-icon flag is read from that
                // wrapped issue rather than from the preview itself.
                contentShareIconDisabled = issue.issue.contentShareIconDisabled
            }

            else -> {
                throw IllegalArgumentException(
                    String.format("Only DatabaseCatalogIssue and DatabaseCatalogPreviewIssue are supported, got %s", issue)
                )
            }
        }
        // TocStyle is chosen by the catalog style's ordinal, so both enums must declare their
        // constants in the same order. For example, ordinal 2 becomes TocStyle's third constant,
        // and an ordinal past TocStyle's last constant throws ArrayIndexOutOfBoundsException.
        return IssuePagerFragment.createFragment(
            issue,
            contentBundle,
            false,
            TocStyle.values()[tocStyle.ordinal],
            tocPageLabelsEnabled,
            contentShareIconDisabled,
            initialPage
        )
    }
}
