/*
 * Provides the Dagger bindings for the content reader. ContentPresenterModule supplies what an
 * opened content's screens share: a named ContentPresenter, a PresenterContext whose view events
 * are tracked, one StorytellingFragmentFactory that also serves as the ContentFragmentFactory, and
 * a view-model factory. FragmentModule reads the reader fragment's argument Bundle to build the
 * IssuePagerConfiguration, then derives the TocConfiguration from it and picks the content's file
 * store. Missing required arguments (content id, issue id, content bundle) throw only when a
 * binding that reads them is requested.
 */
package presenter

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.content.ContentFileStore
import app.content.ContentRepository
import com.raltalor.purple.android.R
import com.raltalor.purple.android.commons.bundle.ContentBundle
import com.raltalor.purple.android.commons.bundle.ContentBundleUtils
import com.raltalor.purple.android.kiosk.purple.model.TocStyle
import com.raltalor.purple.android.presenter.ContentPresenter
import com.raltalor.purple.android.presenter.storytelling.ContentLoaderFragmentViewModel
import com.raltalor.purple.android.presenter.storytelling.IssuePagerFragment
import com.raltalor.purple.android.presenter.storytelling.IssuePagerFragmentViewModel
import com.raltalor.purple.android.presenter.storytelling.StorytellingFragmentFactory
import com.raltalor.purple.android.tracking.TrackingManager
import dagger.Module
import dagger.Provides
import javax.inject.Named
import javax.inject.Provider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import pager.IssuePagerConfiguration
import pager.ViewModelFactory
import toc.TocConfiguration
import viewevent.ViewEvent

/** What an opened content's screens share: its presenter, context and fragment factory. */
@Module
class ContentPresenterModule {

    /**
     * The method has no scope annotation, so each injection gets a new presenter under the
     * contentPresenterName string.
     */
    @Provides
    fun contentPresenter(@Named("contentPresenterName") name: String) = ContentPresenter(name)

    /** The view events that the reader posts to the context's bus are tracked. */
    @Provides
    fun presenterContext(application: Application, contentPresenter: ContentPresenter, trackingManager: TrackingManager) =
        PresenterContext(application, contentPresenter).apply {
            // Events that are not ViewEvents are dropped by filterIsInstance. Collection runs on
            // Dispatchers.Unconfined, so each view event is tracked on the thread that emits it.
            eventBus.events.filterIsInstance<ViewEvent>().onEach(trackingManager::trackViewEvent).launchIn(CoroutineScope(Dispatchers.Unconfined))
        }

    @Provides
    fun storytellingFragmentFactory() = StorytellingFragmentFactory()

    /**
     * This binds the ContentFragmentFactory type to the storytelling factory, so code asking for
     * either type gets a StorytellingFragmentFactory.
     */
    @Provides
    fun contentFragmentFactory(factory: StorytellingFragmentFactory): ContentFragmentFactory = factory

    /**
     * The factory calls provider.get() on each create, so every time ViewModelProvider finds no
     * stored instance, it builds a fresh ContentLoaderFragmentViewModel.
     */
    @Provides
    fun contentLoaderViewModelFactory(provider: Provider<ContentLoaderFragmentViewModel>) = ViewModelFactory(provider)
}

/** What the reader of one issue is made with, from the reader's arguments. */
@Module
class FragmentModule(private val arguments: Bundle) {

    /**
     * This is read again on every access, and requireNotNull throws IllegalArgumentException if
     * ARG_CONTENT_ID is absent.
     */
    private val contentId get() = requireNotNull(arguments.getString("ARG_CONTENT_ID"))

    /**
     * A missing issue name becomes empty, and missing boolean arguments read false. The share icon
     * therefore shows unless ARG_CONTENT_SHARE_ICON_DISABLED is true. Sharing, page sharing and
     * bookmarks come from app resources rather than from the arguments.
     */
    @Provides
    fun issuePagerConfiguration(application: Application): IssuePagerConfiguration {
        val resources = application.resources
        // The untyped getParcelable is deprecated on newer Android versions, and the !! throws if
        // no content bundle was passed.
        @Suppress("DEPRECATION")
        return IssuePagerConfiguration(
            issueId = requireNotNull(arguments.getString("ARG_ISSUE_ID")),
            issueName = arguments.getString("ARG_CONTENT_NAME").orEmpty(),
            contentBundle = arguments.getParcelable<ContentBundle>("ARG_CONTENT_BUNDLE")!!,
            isPreview = arguments.getBoolean("ARG_PREVIEW"),
            isSharingEnabled = resources.getBoolean(R.bool.sharingEnabled),
            isPageSharingEnabled = resources.getBoolean(R.bool.page_sharing_enabled),
            isShareIconEnabled = !arguments.getBoolean("ARG_CONTENT_SHARE_ICON_DISABLED"),
            isBookmarksEnabled = resources.getBoolean(R.bool.bookmarks_enabled),
        )
    }

    /** The contents button shows when not disabled and the issue has more than one entry. */
    @Provides
    fun tocConfiguration(configuration: IssuePagerConfiguration) = TocConfiguration(
        isEnabled = !arguments.getBoolean("ARG_DISABLE_TOC_BUTTON") &&
            (ContentBundleUtils.getNavigation(configuration.contentBundle)?.navigationNodes?.size ?: 0) > 1,
        style = TocStyle.values()[arguments.getInt("ARG_TOC_STYLE")],
        isPortraitCompact = false,
        isLandscapeCompact = false,
        isPageLabelsEnabled = arguments.getBoolean("ARG_TOC_PAGE_LABELS_ENABLED"),
    )

    /**
     * The file store is looked up in the repository by this reader's content id.
     */
    @Provides
    fun contentFileStore(contentRepository: ContentRepository): ContentFileStore = contentRepository.getContentProvider(contentId)

    /**
     * requireActivity throws IllegalStateException if the fragment is not attached when this
     * binding is resolved.
     */
    @Provides
    fun activity(fragment: IssuePagerFragment): Activity = fragment.requireActivity()

    /**
     * Like the loader factory, this builds a new IssuePagerFragmentViewModel through the provider
     * whenever ViewModelProvider has none stored.
     */
    @Provides
    fun issuePagerViewModelFactory(provider: Provider<IssuePagerFragmentViewModel>) = ViewModelFactory(provider)
}
