package com.raltalor.purple.android.presenter.storytelling.sharing

import com.raltalor.purple.android.commons.bundle.Content
import javax.inject.Inject
import pager.PublicationInfo

/** The texts that pages and issues are shared with. */
class SharingManager @Inject constructor() {

    /** The page's sharing text and link; null when it has neither. */
    fun getPageSharingText(pageId: String?, pageAlias: String?, sharing: Content.Sharing, publicationInfo: PublicationInfo): String? =
        listOfNotNull(sharing.text, sharing.url).filter { it.isNotBlank() }.joinToString("\n").ifEmpty { null }

    /**
     * Returns null for a blank or empty title, otherwise the title unchanged.
     */
    fun getIssueSharingText(publicationInfo: PublicationInfo, title: String): String? = title.ifBlank { null }
}
