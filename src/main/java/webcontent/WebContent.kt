package webcontent

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.raltalor.purple.android.ui.web.IssueContentRequestHandler
import legacycatalog.Issue

/** What a web page opened from an issue knows of it. */
fun createWebFragmentBundle(issue: Issue): Bundle = Bundle().apply {
    // Whatever reads this bundle looks values up by these exact key strings, so keep them in step.
    putString("issueId", issue.id)
    putString("contentId", issue.contentId)
    putString("issueName", issue.title)
}

/**
 * Other apps get a URI built from the content key and file name, never a raw file path.
 */
object LocalFileUriProvider {
    /** The URI that other apps are given for a file of a content package. */
    fun getFileUri(context: Context, contentKey: String, filename: String): Uri =
        IssueContentRequestHandler.createUri(contentKey, filename)
}
