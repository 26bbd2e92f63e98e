package com.raltalor.purple.android.kiosk.purple.model

/** How the reader's table of contents is laid out; the same order as CatalogPublicationTocStyle. */
enum class TocStyle {
    SMALL,
    LARGE
}
