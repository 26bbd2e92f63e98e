package com.raltalor.purple.android.commons.bundle

/**
 * A page of a content bundle, with only the members tracking reads so far; the bundle reading
 * (kiosk-core issue) completes it.
 */
data class Content(
    val id: String,
    val alias: String,
    val pageLabel: String,
    val pageIndex: Int,
    val pageNumber: Int,
    /** Titles by language. */
    val titles: Map<String, String>,
    /** Section names by language. */
    val sections: Map<String, String>
)
