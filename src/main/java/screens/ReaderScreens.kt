/*
 * Defines the reader's view events. Each is a BaseTrackingEvent with a fixed key, and its init
 * block fills in its parameters. The base class adds two helpers: issue for the id and name pair,
 * and properties for free-form extra values. The subclasses combine these with addIssueParameters
 * and addContentParameters, each in its own order.
 */
package screens

import com.raltalor.purple.android.commons.bundle.Content
import com.raltalor.purple.android.tracking.BaseTrackingEvent
import com.raltalor.purple.android.tracking.addContentParameters
import com.raltalor.purple.android.tracking.addIssueParameters
import legacycatalog.Issue
import viewevent.ViewEvent

/** The reader's screens: the issue, its pages, where they were opened from, and the contents. */
abstract class ReaderViewEvent(eventKey: String) : BaseTrackingEvent(eventKey), ViewEvent {
    protected fun issue(contentId: String, contentName: String) {
        addParameter("ISSUE_ID", contentId)
        addParameter("ISSUE_NAME", contentName)
    }

    /**
     * Keys are uppercased and prefixed, so {"color": "red"} becomes PROPERTY_COLOR=red; two keys
     * that differ only in case map to the same parameter name.
     */
    protected fun properties(properties: Map<String, String>) = properties.forEach { (key, value) -> addParameter("PROPERTY_${key.uppercase()}", value) }
}

class IssueView(contentId: String, contentName: String, properties: Map<String, String>) : ReaderViewEvent("ISSUE") {
    init {
        issue(contentId, contentName)
        properties(properties)
    }
}

class PageView(contentId: String, contentName: String, content: Content) : ReaderViewEvent("PAGE") {
    init {
        issue(contentId, contentName)
        addContentParameters(content)
    }
}

class IssueOriginView(origin: String, issue: Issue, properties: Map<String, String>) : ReaderViewEvent("ISSUE_ORIGIN") {
    init {
        addIssueParameters(issue)
        addParameter("ORIGIN", origin)
        properties(properties)
    }
}

class IssuePageOriginView(origin: String, issue: Issue, content: Content, properties: Map<String, String>) : ReaderViewEvent("ISSUE_PAGE_ORIGIN") {
    init {
        addIssueParameters(issue)
        addContentParameters(content)
        addParameter("ORIGIN", origin)
        properties(properties)
    }
}

/**
 * Adds the issue's own parameters first and then the explicit id and name, so those two are added
 * last.
 */
class TocView(contentId: String, contentName: String, issue: Issue) : ReaderViewEvent("TOC") {
    init {
        addIssueParameters(issue)
        issue(contentId, contentName)
    }
}
