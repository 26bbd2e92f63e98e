package pager

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.raltalor.purple.android.commons.bundle.Content
import com.raltalor.purple.android.commons.bundle.ContentBundle
import com.raltalor.purple.android.presenter.ContentPresenter
import com.raltalor.purple.android.presenter.storytelling.StorytellingFragment
import com.raltalor.purple.android.presenter.storytelling.StorytellingInjector
import com.raltalor.purple.storytellingengine.android.widget.action.STAction
import com.raltalor.purple.storytellingengine.android.widget.action.WidgetAction
import com.raltalor.purple.storytellingengine.android.widget.stage.JumpToElementAlignment
import javax.inject.Provider
import legacycatalog.Issue
import presenter.StorytellingCallback

/** A fragment whose children are injected by its component. */
interface ComponentHolder {
    fun getComponent(): StorytellingInjector
}

/** What the pages of an issue ask the reader for. */
interface IssueProvider {
    suspend fun getIssue(): Issue?
    suspend fun getCurrentPage(): Content?
    suspend fun getScreenshotOfCurrentPage(): Bitmap?
    fun getContentPresenter(): ContentPresenter
}

/** Hears the widget actions and removals of the reader's pages. */
interface StorytellingFragmentListener {
    fun onStorytellingAction(storytellingAction: STAction)
    fun onStorytellingFragmentRemoved(fragment: StorytellingFragment)
}

/**
 * The reader as its pages' parent: a preview banner's action opens the purchase info, and the
 * pages' widget actions go to the reader.
 */
interface IssuePagerHost : StorytellingCallback, StorytellingFragmentListener {
    fun onPurchaseClicked()
    fun onRestoreClicked()
    fun onPreviewEnd()
    fun openPurchaseInfo(purchased: Boolean)

    /**
     * A preview action always opens the purchase info, passing on whether the item was bought.
     */
    override fun onPreviewAction(purchased: Boolean) = openPurchaseInfo(purchased)

    override fun onWidgetAction(action: WidgetAction) {
        // Only an STAction reaches the reader; other widget actions are dropped here.
        if (action is STAction) onStorytellingAction(action)
    }
}

/** The issue that sharing and tracking name. */
data class PublicationInfo(val issueId: String, val issueName: String)

/** How the reader shows an issue, from its arguments and the app's settings. */
data class IssuePagerConfiguration(
    val issueId: String,
    val issueName: String,
    val contentBundle: ContentBundle,
    val isPreview: Boolean,
    val isSharingEnabled: Boolean,
    val isPageSharingEnabled: Boolean,
    val isShareIconEnabled: Boolean,
    val isBookmarksEnabled: Boolean,
) {
    /**
     * Built anew on each read; two are equal when the issue's id and name match.
     */
    val publicationInfo: PublicationInfo
        get() = PublicationInfo(issueId, issueName)
}

/** A page's customData: the PDF it prints and the values tracked when it is shown. */
data class CustomPageData(val printUrl: String?, val trackingValues: Map<String, Double>?)

/** An element to scroll to, and where it ends up on screen. */
data class JumpToElementInfo(val elementId: String?, val alignment: JumpToElementAlignment) {
    companion object {
        fun create(elementId: String?, alignment: JumpToElementAlignment) = JumpToElementInfo(elementId, alignment)
    }
}

/** Creates the view models of one type through their injected provider. */
class ViewModelFactory<T : ViewModel>(private val provider: Provider<T>) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <V : ViewModel> create(modelClass: Class<V>): V = provider.get() as V
}
