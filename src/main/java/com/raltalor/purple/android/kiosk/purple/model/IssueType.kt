package com.raltalor.purple.android.kiosk.purple.model

/**
 * The kind of an issue: a whole issue of a publication, or a single article of a channel.
 */
enum class IssueType {
    ISSUE,
    ARTICLE
}
