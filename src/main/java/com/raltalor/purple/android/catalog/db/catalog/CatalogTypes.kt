package com.raltalor.purple.android.catalog.db.catalog

/** How the content of a bundle or an issue can be had, or was had. */
enum class CatalogPurchaseOption {
    PURCHASE,
    SUBSCRIPTION,
    FREE
}

/** The style of a publication's table of contents; listed in the order of the reader's TocStyle. */
enum class CatalogPublicationTocStyle {
    /**
     * The order matches the reader's TocStyle; keep the two aligned when adding or moving values.
     */
    SMALL,
    LARGE
}

/** A kiosk publication holds issues; a channel holds articles. */
enum class PublicationType {
    KIOSK,
    CHANNEL
}

/** Whether a file of an issue is part of its contents or an attachment. */
enum class CatalogIssueContentType {
    CONTENT,
    ATTACHMENT
}
