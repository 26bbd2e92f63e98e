package kioskcore

import app.content.IndexingState

/**
 * Told when the content status of an issue changes.
 */
fun interface IssueStateListener {
    /**
     * A fun interface, so a lambda can serve as the listener.
     */
    fun onIssueStateChanged(contentId: String, status: IndexingState)
}

/**
 * The kiosk as the app describes it to its screens.
 */
interface KioskContextSpec
