package com.raltalor.purple.android.presenter.storytelling

import java.util.regex.Pattern

/**
 * The action URLs the reader handles. A jump to an element names its issue ("current", the issue
 * key or "alias:<alias>") and optionally its page ("current", "alias:<alias>", "index:<n>" or the
 * page id), with the element as the fragment and its alignment as `?align=`.
 */
object ActionUrlPatterns {
    /**
     * Groups are bounded by [^/?#]+, so each captures one path segment. With matches() the whole
     * URL must fit; with find() SHARE would also hit share/issue and share/page URLs.
     */
    val PAGE_ID: Pattern = Pattern.compile("purple://content/pages/id/([^/?#]+)")
    val PAGE_ALIAS: Pattern = Pattern.compile("purple://content/pages/alias/([^/?#]+)")
    val PAGE_INDEX: Pattern = Pattern.compile("purple://content/pages/index/([^/?#]+)")
    val BOOKMARK_ADD: Pattern = Pattern.compile("purple://content/bookmarks/add")
    val SHARE_PAGE: Pattern = Pattern.compile("purple://content/share/page/([^/?#]+)")
    val SHARE_ISSUE: Pattern = Pattern.compile("purple://content/share/issue")
    val SHARE: Pattern = Pattern.compile("purple://content/share")
    val TOC: Pattern = Pattern.compile("purple://content/toc/open")
    /**
     * Group 1 is the issue, group 2 the page. The optional tail allows the ?align= query and the
     * element fragment.
     */
    val JUMP_TO_ELEMENT_PAGE: Pattern = Pattern.compile("purple://issues/([^/?#]+)/pages/([^/?#]+)/element(?:[?#].*)?")
    val JUMP_TO_ELEMENT: Pattern = Pattern.compile("purple://issues/([^/?#]+)/element(?:[?#].*)?")
    /**
     * Captures everything after the prefix, which may be empty.
     */
    val TARGET_ALIAS: Pattern = Pattern.compile("alias:(.*)")
    val TARGET_PAGE_INDEX: Pattern = Pattern.compile("index:(.*)")
}
