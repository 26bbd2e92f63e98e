package presenter

import android.content.Context
import android.util.Base64
import androidx.fragment.app.Fragment
import com.raltalor.purple.android.R
import com.raltalor.purple.android.commons.bundle.ContentBundle
import com.raltalor.purple.android.kiosk.OpenContentParams
import com.raltalor.purple.android.presenter.ContentPresenter
import com.raltalor.purple.android.presenter.storytelling.StorytellingFragment
import com.raltalor.purple.storytellingengine.android.BaseStorytellingFragment
import com.raltalor.purple.storytellingengine.android.widget.action.WidgetAction
import kotlinx.coroutines.flow.MutableSharedFlow
import legacycatalog.Issue

/** Makes the fragments that show a content: one page, or a whole issue. */
interface ContentFragmentFactory {
    fun createFragment(arguments: BaseStorytellingFragment.ConfigArguments): StorytellingFragment

    fun createIssueFragment(issue: Issue, contentBundle: ContentBundle, initialPage: OpenContentParams.InitialPageInfo?): Fragment?
}

/** A fragment whose parameters are added to the events tracked below it. */
interface TrackingParametersFragment {
    val trackingParameters: Map<String, String>
}

/** Told when a page's content has loaded. */
interface ContentLoadedListener {
    fun onContentLoaded(fragment: StorytellingFragment)
}

/** What a page tells its parent. */
interface StorytellingCallback {
    fun onPreviewAction(purchased: Boolean)
    fun onEngineReady() {}
    fun onContentLoadError() {}
    fun onContentFileLoaded() {}
    fun onWidgetAction(action: WidgetAction)
}

/**
 * What the reader shares across an opened content: its presenter, the screens it posts, the last
 * reading position of each content and the purchase info pages.
 */
class PresenterContext(context: Context, val contentPresenter: ContentPresenter) {

    /**
     * One bus per opened content; an event reaches only the collectors that are subscribed when it
     * is posted.
     */
    val eventBus = EventBus()

    val storytellingStateStore = StorytellingStateStore(context)

    val config = Config(context.getString(R.string.purchased_url), context.getString(R.string.not_purchased_url))

    class Config(val purchasedUrl: String, val notPurchasedUrl: String)

    /** The events posted to it, for whoever collects them. */
    class EventBus {
        // With no replay, events posted before a collector subscribes are not kept; the 16 extra
        // slots let tryEmit buffer that many events for a slow collector instead of suspending.
        val events = MutableSharedFlow<Any>(extraBufferCapacity = 16)

        fun post(event: Any) {
            // tryEmit's result is not checked, so an event that finds all 16 slots full is dropped
            // without notice.
            events.tryEmit(event)
        }
    }

    /** The saved reading state of each content, by content id. */
    class StorytellingStateStore(context: Context) {
        private val preferences = context.getSharedPreferences("storytelling_states", Context.MODE_PRIVATE)

        /**
         * Null when nothing is saved under the id. The same NO_WRAP flag as in save lets the
         * string decode back to the saved bytes.
         */
        fun load(contentId: String): ByteArray? = preferences.getString(contentId, null)?.let { Base64.decode(it, Base64.NO_WRAP) }

        fun save(contentId: String, state: ByteArray) {
            // apply writes to disk in the background, so a load right after a save still sees the
            // new value.
            preferences.edit().putString(contentId, Base64.encodeToString(state, Base64.NO_WRAP)).apply()
        }
    }
}
