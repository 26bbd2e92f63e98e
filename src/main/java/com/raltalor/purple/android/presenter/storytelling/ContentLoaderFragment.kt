package com.raltalor.purple.android.presenter.storytelling

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavArgs
import androidx.navigation.NavArgsLazy
import app.logging.LoggerHolder
import com.raltalor.purple.android.HasPurpleActivityComponent
import com.raltalor.purple.android.R
import com.raltalor.purple.android.kiosk.OpenContentParams
import com.raltalor.purple.android.lifecycle.launchOnViewLifecycle
import databinding.StorytellingErrorBinding
import javax.inject.Inject
import pager.ViewModelFactory
import presenter.ContentFragmentFactory
import presenter.ContentPresenterModule

/**
 * The destination that opens a content: it loads the issue and its bundle, then hosts the fragment
 * that shows them; a loading error shows the error view, whose retry loads again. Web pages opened
 * from the content are shown over it.
 */
class ContentLoaderFragment : Fragment(R.layout.fragment_content_loader) {

    companion object : LoggerHolder()

    @Inject
    lateinit var contentFragmentFactory: ContentFragmentFactory

    @Inject
    lateinit var viewModelFactory: ViewModelFactory<ContentLoaderFragmentViewModel>

    /**
     * Read from the fragment's arguments at first access; FragmentArgumentsProducer throws when
     * none were set.
     */
    private val args by NavArgsLazy(ContentLoaderFragmentArgs::class, FragmentArgumentsProducer(this))

    private lateinit var contentComponent: StorytellingComponent

    /**
     * Lazy because viewModelFactory is only injected in onAttach; touching this earlier fails on
     * the uninitialized lateinit.
     */
    val contentLoaderFragmentViewModel: ContentLoaderFragmentViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(ContentLoaderFragmentViewModel::class.java)
    }

    fun getContentComponent(): StorytellingComponent = contentComponent

    /**
     * The component is built and the fields injected before super.onAttach, so they are set for
     * every later callback. Until then getContentComponent throws on the lateinit.
     */
    override fun onAttach(context: Context) {
        contentComponent = (requireActivity() as HasPurpleActivityComponent).purpleActivityComponent
            .storytellingComponentBuilder()
            .setModule(ContentPresenterModule())
            .setOpenContentParams(args.openContentParams)
            .setIssueId(args.issueId)
            .setContentPresenterName(args.contentPresenterName)
            .build()
        contentComponent.inject(this)
        super.onAttach(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val progress = view.findViewById<View>(R.id.progress_content_loading)!!
        val errorBinding = StorytellingErrorBinding.bind(view)
        launchOnViewLifecycle {
            // A StateFlow gives each new collection its current state, so a recreated view renders
            // the state it missed.
            contentLoaderFragmentViewModel.viewState.collect { state ->
                progress.visibility = if (state is ContentLoaderFragmentViewModel.ViewState.Loading) View.VISIBLE else View.GONE
                when (state) {
                    is ContentLoaderFragmentViewModel.ViewState.LoadingError -> {
                        // The message is built only if the logger invokes LoadingErrorMessage.
                        logger.logErrorWithThrowable(state.error, LoadingErrorMessage(state))
                        errorBinding.containerStorytellingError.visibility = View.VISIBLE
                        // Each error state sets a new listener, replacing the one from an earlier
                        // error.
                        val retry = RetryLoadAction(errorBinding, this@ContentLoaderFragment)
                        errorBinding.buttonStorytellingRetry.setOnClickListener { retry() }
                    }
                    is ContentLoaderFragmentViewModel.ViewState.Loaded -> showContent(state)
                    ContentLoaderFragmentViewModel.ViewState.Loading -> Unit
                }
            }
        }
    }

    private fun showContent(state: ContentLoaderFragmentViewModel.ViewState.Loaded) {
        // A re-emitted Loaded, such as after the view is recreated while the child survives, keeps
        // the open content instead of replacing it.
        if (childFragmentManager.findFragmentById(R.id.content_container) != null) return
        // The factory may return null; nothing is shown then, and the progress view stays gone.
        val fragment = contentFragmentFactory.createIssueFragment(state.issue, state.contentBundle, args.openContentParams.initialPage)
            ?: return
        // commitNow makes the fragment findable at once, so the check above sees it. As primary
        // navigation fragment its child manager gets Back first.
        childFragmentManager.beginTransaction().replace(R.id.content_container, fragment).setPrimaryNavigationFragment(fragment).commitNow()
    }

    /** Shows the fragment over the content, Back closes it. */
    fun showOverlayFragment(fragment: Fragment) {
        // Every overlay adds one back stack entry named OVERLAY, so Back removes the newest
        // overlay.
        childFragmentManager.beginTransaction().replace(R.id.overlay_container, fragment).addToBackStack("OVERLAY").commit()
    }

    fun closeOverlays() {
        // Without an overlay there is nothing to pop. Otherwise the OVERLAY entries are popped,
        // the named entry included.
        childFragmentManager.findFragmentById(R.id.overlay_container) ?: return
        childFragmentManager.popBackStack("OVERLAY", FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }
}

/** The content loader's navigation arguments (written by hand in the form Safe Args gives them). */
data class ContentLoaderFragmentArgs(
    val issueId: String,
    val contentPresenterName: String,
    val openContentParams: OpenContentParams,
) : NavArgs {

    /**
     * The keys must match those fromBundle reads.
     */
    fun toBundle() = Bundle().apply {
        putString("issueId", issueId)
        putString("contentPresenterName", contentPresenterName)
        putSerializable("openContentParams", openContentParams)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ContentLoaderFragmentArgs {
            // Set so the serialized OpenContentParams is read with the app's class loader.
            bundle.classLoader = ContentLoaderFragmentArgs::class.java.classLoader
            // getSerializable(String) is deprecated on newer API levels.
            @Suppress("DEPRECATION")
            return ContentLoaderFragmentArgs(
                requireNotNull(bundle.getString("issueId")) { "Argument \"issueId\" is missing" },
                bundle.getString("contentPresenterName") ?: "KioskContentPresenter",
                requireNotNull(bundle.getSerializable("openContentParams") as OpenContentParams?) { "Argument \"openContentParams\" is missing" },
            )
        }
    }
}
