/*
 * Defines the reader's tracking events. Each subclass passes its event key up and fills its
 * parameters in its init block. It can draw on ReaderActionEvent's helpers for the issue id and
 * name and for custom properties, and on the tracking extensions for content and issue-model
 * parameters. Events differ only in which of these sources they combine and in the order they add
 * them.
 */
package events

import actionevent.ActionEvent
import com.raltalor.purple.android.commons.bundle.Content
import com.raltalor.purple.android.tracking.BaseTrackingEvent
import com.raltalor.purple.android.tracking.addContentParameters
import com.raltalor.purple.android.tracking.addIssueParameters
import legacycatalog.Issue
import pager.PublicationInfo

/** The reader's action events, with the page and issue parameters they concern. */
abstract class ReaderActionEvent(eventKey: String) : BaseTrackingEvent(eventKey), ActionEvent {
    /**
     * IssueSharedEvent and the toc events call this after addIssueParameters, so the ISSUE_ID and
     * ISSUE_NAME given here are added last.
     */
    protected fun issue(issueId: String, issueName: String) {
        addParameter("ISSUE_ID", issueId)
        addParameter("ISSUE_NAME", issueName)
    }

    /**
     * Each property becomes a parameter named PROPERTY_ plus its key in upper case, using the
     * invariant locale, so the key page becomes PROPERTY_PAGE.
     */
    protected fun properties(properties: Map<String, String>) = properties.forEach { (key, value) -> addParameter("PROPERTY_${key.uppercase()}", value) }
}

/**
 * The content is optional; without it, only the issue and URL parameters are added.
 */
class ActionUrlOpenedEvent(url: String, issueId: String, issueName: String, content: Content?) : ReaderActionEvent("ACTION_URL_OPENED") {
    init {
        issue(issueId, issueName)
        content?.let { addContentParameters(it) }
        addParameter("URL", url)
    }
}

/**
 * VALUE is the Double's toString, so 2.5 gives "2.5" and 3.0 gives "3.0".
 */
class CustomPageValueEvent(contentId: String, contentName: String, content: Content, key: String, value: Double) : ReaderActionEvent("CUSTOM_PAGE_VALUE") {
    init {
        issue(contentId, contentName)
        addContentParameters(content)
        addParameter("KEY", key)
        addParameter("VALUE", value.toString())
    }
}

class PageViewedEvent(contentId: String, contentName: String, content: Content) : ReaderActionEvent("PAGE_VIEWED") {
    init {
        issue(contentId, contentName)
        addContentParameters(content)
    }
}

/**
 * The issue parameters here come only from the Issue model, plus ORIGIN and the custom properties.
 */
class IssuePageViewedEvent(origin: String, issue: Issue, content: Content, properties: Map<String, String>) : ReaderActionEvent("ISSUE_PAGE_VIEWED") {
    init {
        addIssueParameters(issue)
        addContentParameters(content)
        addParameter("ORIGIN", origin)
        properties(properties)
    }
}

class IssueSharedEvent(issueId: String, issueName: String, issue: Issue, properties: Map<String, String>) : ReaderActionEvent("ISSUE_SHARED") {
    init {
        addIssueParameters(issue)
        issue(issueId, issueName)
        properties(properties)
    }
}

class TocOpenedEvent(issueId: String, issueName: String, issue: Issue, properties: Map<String, String>) : ReaderActionEvent("TOC_OPENED") {
    init {
        addIssueParameters(issue)
        issue(issueId, issueName)
        properties(properties)
    }
}

class PreviewTocOpenedEvent(issueId: String, issueName: String, issue: Issue, properties: Map<String, String>) : ReaderActionEvent("PREVIEW_TOC_OPENED") {
    init {
        addIssueParameters(issue)
        issue(issueId, issueName)
        properties(properties)
    }
}

/**
 * It carries only the issue id and name, with no content parameters.
 */
class PreviewEndEvent(contentId: String, contentName: String) : ReaderActionEvent("PREVIEW_END") {
    init {
        issue(contentId, contentName)
    }
}

class PublicationInfoEvent(publicationInfo: PublicationInfo) : ReaderActionEvent("PUBLICATION_INFO") {
    init {
        issue(publicationInfo.issueId, publicationInfo.issueName)
    }
}
