package com.raltalor.purple.android.ui.web.content

/**
 * Each one represents the alignment of an embedded element (e.g. image) in the WebView.
 *
 *
 * | TOP_LEFT      | TOP_CENTER    | TOP_RIGHT    |
 * | ------------- | ------------- | ------------ |
 * | CENTER_LEFT   | CENTER_CENTER | CENTER_RIGHT |
 * | BOTTOM_LEFT   | BOTTOM_CENTER | BOTTOM_RIGHT |
 */
enum class ElementAlignment {
    /**
     * The top-left alignment of an embedded element.
     */
    TOP_LEFT,

    /**
     * The top-center alignment of an embedded element.
     */
    TOP_CENTER,

    /**
     * The top-right alignment of an embedded element.
     */
    TOP_RIGHT,

    /**
     * The center-left alignment of an embedded element.
     */
    CENTER_LEFT,

    /**
     * The center-center alignment of an embedded element.
     */
    CENTER_CENTER,

    /**
     * The center-right alignment of an embedded element.
     */
    CENTER_RIGHT,

    /**
     * The bottom-left alignment of an embedded element.
     */
    BOTTOM_LEFT,

    /**
     * The bottom-center alignment of an embedded element.
     */
    BOTTOM_CENTER,

    /**
     * The bottom-right alignment of an embedded element.
     */
    BOTTOM_RIGHT
}
