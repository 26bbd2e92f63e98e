package com.raltalor.purple.android.kiosk

/**
 * What to open: the issues, where the request came from for tracking, and the page (and element)
 * to show first.
 */
data class OpenContentParams(
    val issueIds: List<String>,
    val trackingConfig: TrackingConfig,
    val initialPage: InitialPageInfo? = null
) {
    data class TrackingConfig(val origin: String, val trackingProperties: Map<String, String>)

    /**
     * The page to show first, by id, else alias, else page index.
     */
    data class InitialPageInfo(val id: String?, val alias: String?, val pageIndex: Int?, val elementInfo: InitialElementInfo?) {
        data class InitialElementInfo(val elementId: String, val alignment: ContentElementAlignment) {
            enum class ContentElementAlignment {
                TOP_LEFT, TOP_CENTER, TOP_RIGHT, CENTER_LEFT, CENTER_CENTER, CENTER_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
            }
        }
    }
}
