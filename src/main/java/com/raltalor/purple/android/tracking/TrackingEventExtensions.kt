/*
 * Extension helpers that copy page content and issue metadata into an event's optional parameters
 * under fixed upper-case keys, using addParameter.
 */
package com.raltalor.purple.android.tracking

import com.raltalor.purple.android.commons.bundle.Content
import com.raltalor.purple.android.commons.bundle.ContentBundleUtils
import legacycatalog.Issue
import java.util.Locale

fun BaseTrackingEvent.addContentParameters(content: Content) {
    addParameter("PAGE_ID", content.id)
    addParameter("PAGE_ALIAS", content.alias)
    addParameter("PAGE_LABEL", content.pageLabel)
    addParameter("PAGE_INDEX", content.pageIndex.toString())
    addParameter("PAGE_NUMBER", content.pageNumber.toString())
    // A null display string becomes an empty string, so the title and section keys are always
    // present.
    addParameter("PAGE_TITLE", ContentBundleUtils.toDisplayString(content.titles) ?: "")
    addParameter("PAGE_SECTION", ContentBundleUtils.toDisplayString(content.sections) ?: "")
}

fun BaseTrackingEvent.addIssueParameters(issue: Issue) {
    addParameter("ISSUE_ID", issue.id)
    addParameter("ISSUE_NAME", issue.title)
    addParameter("PUBLICATION_ID", issue.publication.id)
    addParameter("PUBLICATION_NAME", issue.publication.name)
    // Publication properties are added before issue properties, so an issue property whose
    // upper-cased key matches a publication one overwrites it; for example, publication "color"
    // and issue "Color" both map to PROPERTY_COLOR, which keeps the issue's value. Locale.ROOT
    // keeps the upper-casing the same on every device language.
    for ((key, value) in issue.publication.properties) {
        addParameter("PROPERTY_${key.uppercase(Locale.ROOT)}", value)
    }
    for ((key, value) in issue.properties) {
        addParameter("PROPERTY_${key.uppercase(Locale.ROOT)}", value)
    }
}
