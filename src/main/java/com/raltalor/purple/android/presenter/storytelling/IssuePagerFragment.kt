/*
 * Presents one issue: pageable pages run through IssuePagerAdapter in a ViewPager, and a page
 * excluded from paging is committed as a StorytellingFragment above it, holding this fragment at
 * STARTED until that page is popped. onInject builds the component from the parent
 * ContentLoaderFragment and injects the fields that onCreate needs for the adapter. Once the view
 * exists, the view model's TOC and issue flows feed setTocConfiguration and setIssue, which picks
 * the starting page, partly from the position onStop saves. Storytelling actions and action URLs
 * converge on showPage, the web and file openers, sharing and bookmarks, and the cached menu items
 * are refreshed on page, back stack and menu changes.
 */
package com.raltalor.purple.android.presenter.storytelling

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Parcelable
import android.print.PrintAttributes
import android.print.PrintManager
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.BoolRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.viewpager.widget.ViewPager

import base.BaseFragment

import com.raltalor.purple.android.PurpleActivity
import com.raltalor.purple.android.actionurls.ActionUrl
import com.raltalor.purple.android.actionurls.ActionUrlHandler
import com.raltalor.purple.android.actionurls.ActionUrlManager
import com.raltalor.purple.android.actionurls.DynamicResourcesActionUrlParser
import com.raltalor.purple.android.commons.bundle.Content
import com.raltalor.purple.android.commons.bundle.ContentBundle
import com.raltalor.purple.android.commons.bundle.ContentBundleUtils
import com.raltalor.purple.android.commons.ktx.contextOf
import com.raltalor.purple.android.commons.ktx.namedScope
import com.raltalor.purple.android.commons.utils.ActivityUtils
import com.raltalor.purple.android.kiosk.OpenContentParams
import com.raltalor.purple.android.kiosk.OpenContentParams.InitialPageInfo.InitialElementInfo
import com.raltalor.purple.android.kiosk.purchases.PurchaseController
import com.raltalor.purple.android.kiosk.purple.model.TocStyle
import com.raltalor.purple.android.lifecycle.launchOnViewLifecycle
import com.raltalor.purple.android.presenter.ContentPresenter
import com.raltalor.purple.android.presenter.storytelling.sharing.MultiPageShareDialogFragment
import com.raltalor.purple.android.presenter.storytelling.sharing.SharingManager
import com.raltalor.purple.android.tracking.TrackingManager
import com.raltalor.purple.android.ui.web.DisplayMode
import com.raltalor.purple.android.ui.web.IssueContentRequestHandler
import com.raltalor.purple.android.ui.web.JavaScriptApiUtil
import com.raltalor.purple.android.ui.web.WebFragment
import com.raltalor.purple.android.ui.web.WebFragmentArgs
import com.raltalor.purple.android.web.WebFragmentContext
import com.raltalor.purple.storytellingengine.android.StorytellingState
import com.raltalor.purple.storytellingengine.android.widget.action.STAction
import com.raltalor.purple.storytellingengine.android.widget.action.STActionUrlAction
import com.raltalor.purple.storytellingengine.android.widget.action.STJumpToPageAction
import com.raltalor.purple.storytellingengine.android.widget.action.STOpenActionUrlAction
import com.raltalor.purple.storytellingengine.android.widget.action.STOpenFileAction
import com.raltalor.purple.storytellingengine.android.widget.action.STOpenWebUrlAction
import com.raltalor.purple.storytellingengine.android.widget.stage.JumpToElementAlignment

import databinding.FragmentIssuePagerBinding

import events.ActionUrlOpenedEvent
import events.CustomPageValueEvent
import events.IssuePageViewedEvent
import events.IssueSharedEvent
import events.PageViewedEvent
import events.PreviewEndEvent
import events.PreviewTocOpenedEvent
import events.PublicationInfoEvent
import events.TocOpenedEvent

import graphics.tintDrawable

import legacycatalog.Issue
import issue.contentKeyOf
import issue.issueKeyOf

import java.io.IOException
import java.util.regex.Pattern

import javax.inject.Inject
import javax.inject.Provider

import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.logging.LoggerHolder

import net.isWebUri

import pager.ComponentHolder
import pager.CustomPageData
import pager.IssuePagerConfiguration
import pager.IssuePagerHost
import pager.IssueProvider
import pager.JumpToElementInfo
import pager.StorytellingFragmentListener
import pager.ViewModelFactory

import presenter.FragmentModule
import presenter.PresenterContext
import presenter.TrackingParametersFragment

import app.content.ContentFileStore

import resources.NavGraphDirections
import com.raltalor.purple.android.R


import screens.IssueOriginView
import screens.IssuePageOriginView
import screens.IssueView
import screens.PageView
import screens.TocView

import sharing.createShareIntent

import toc.TocConfiguration
import toc.TocPopupWindow

import utils.clearBackStack
import utils.dpToPx
import utils.hasActionBarOverlay
import utils.isFragmentOnTop
import utils.isSmallScreen
import utils.showDialogOnce

import webcontent.LocalFileUriProvider
import webcontent.createWebFragmentBundle

import widgets.setProgressColor

/**
 * Shows the pages of an issue in a view pager; pages excluded from paging are shown as
 * [StorytellingFragment]s on top of the pager.
 */
class IssuePagerFragment :
    BaseFragment(R.layout.fragment_issue_pager),
    IssuePagerHost,
    ViewPager.OnPageChangeListener,
    StorytellingFragmentListener,
    FragmentManager.OnBackStackChangedListener,
    ActionUrlHandler,
    ComponentHolder,
    IssueProvider {

    /**
     * Supplies the logger used by every method below and the factory whose argument keys are read
     * back by the lazy properties and by setIssue.
     */
    companion object : LoggerHolder() {

        private val EXTERNAL_FRAGMENT_TAG: String = "EXTERNAL_FRAGMENT"

        /**
         * A computed getter over the same private constant, so TAG always equals
         * EXTERNAL_FRAGMENT_TAG.
         */
        val TAG: String
            get() {
                return EXTERNAL_FRAGMENT_TAG
            }

        /**
         * Creates a new instance of [IssuePagerFragment] for the given [baseIssue].
         *
         * @param baseIssue the [Issue]
         * @return The created fragment instance.
         */
        fun createFragment(
            baseIssue: Issue,
            bundle: ContentBundle,
            disableTocMenuButton: Boolean,
            tocStyle: TocStyle,
            tocPageLabelsEnabled: Boolean,
            contentShareIconDisabled: Boolean,
            initialPage: OpenContentParams.InitialPageInfo?,
        ): IssuePagerFragment {
            // The keys written here must match the readers: ARG_CONTENT_ID, ARG_CONTENT_NAME and
            // ARG_CONTENT_BUNDLE feed the lazy properties, and "initial_page" is read in setIssue.
            // The whole bundle is also handed to FragmentModule in onInject.
            return IssuePagerFragment().apply {
                arguments = Bundle().apply {
                    putString("ARG_ISSUE_ID", baseIssue.id)
                    putString("ARG_CONTENT_ID", baseIssue.contentId)
                    putString("ARG_CONTENT_NAME", baseIssue.title)
                    putInt("ARG_CONTENT_VERSION", baseIssue.version)
                    putParcelable("ARG_CONTENT_BUNDLE", bundle)
                    putBoolean("ARG_DISABLE_TOC_BUTTON", disableTocMenuButton)
                    // Only the enum position is stored, so reordering TocStyle constants changes
                    // which style a stored argument bundle maps back to.
                    putInt("ARG_TOC_STYLE", tocStyle.ordinal)
                    putBoolean("ARG_TOC_PAGE_LABELS_ENABLED", tocPageLabelsEnabled)
                    putBoolean("ARG_PREVIEW", baseIssue.isPreview)
                    putBoolean("ARG_CONTENT_SHARE_ICON_DISABLED", contentShareIconDisabled)
                    // The key is written only when an initial page was requested, so setIssue
                    // reads null and falls back to a stored or default position.
                    initialPage?.let {
                        putParcelable("initial_page", initialPage)
                    }
                }
            }
        }
    }

    /**
     * All injected fields are filled by getComponent().injectIssuePager(this) in onInject;
     * onCreate already uses this factory to build the adapter, so injection has to be complete by
     * then.
     */
    @Inject
    lateinit var storytellingFragmentFactory: StorytellingFragmentFactory

    @Inject
    lateinit var presenterContext: PresenterContext

    /**
     * A Provider, so showTocPopup obtains the store through get() each time a popup is built
     * rather than holding one instance.
     */
    @Inject
    lateinit var contentFileStoreProvider: Provider<ContentFileStore>

    @Inject
    lateinit var trackingManager: TrackingManager

    /**
     * Read for flags such as preview, sharing and bookmarks and for the content bundle index used
     * to resolve action URL targets; some sharing paths read viewModel.configuration instead.
     */
    @Inject
    lateinit var issuePagerConfiguration: IssuePagerConfiguration

    @Inject
    lateinit var viewModelFactory: ViewModelFactory<IssuePagerFragmentViewModel>

    @Inject
    lateinit var actionUrlManager: ActionUrlManager

    @Inject
    lateinit var sharingManager: SharingManager

    @Inject
    lateinit var purchases: PurchaseController

    @Inject
    lateinit var openContentParams: OpenContentParams

    /**
     * The four menu item fields are captured in onCreateOptionsMenu and stay null until the menu
     * is first created; every update method skips a null item.
     */
    private var tocMenuItem: MenuItem? = null

    private var bookmarkMenuItem: MenuItem? = null

    private var shareMenuItem: MenuItem? = null

    private var customMenuItem: MenuItem? = null

    /**
     * Created in onCreate and kept across view recreation; onCustomViewCreated attaches it to each
     * new pager, and most navigation code uses checkNotNull on it.
     */
    private var pagerAdapter: IssuePagerAdapter? = null

    /**
     * The Bundle passed to onCreate, non-null only when the fragment is recreated; setIssue uses
     * it to tell a first start from a restore.
     */
    private var savedState: Bundle? = null

    /** Set once the first issue is shown; a later one (the view made again) keeps the place. */
    private var isIssueSet = false

    /**
     * At most one popup is held: showTocPopup dismisses the previous one, the dismiss listener
     * clears the field, and onCustomViewDestroyed dismisses it with the view.
     */
    private var tocPopupWindow: TocPopupWindow? = null

    /**
     * Null until the view model's TOC configuration flow emits; the menu item stays hidden until
     * then, and getPopupDimensions fails with checkNotNull if a popup is opened earlier.
     */
    private var tocConfiguration: TocConfiguration? = null

    /**
     * Assigned in onInject and returned by getComponent, which throws if called before injection.
     */
    private lateinit var issuePagerFragmentComponent: StorytellingInjector

    /**
     * Non-null only between onCustomViewCreated and onCustomViewDestroyed; getBinding throws
     * outside that window, while null-safe readers fall back or return early.
     */
    private var binding: FragmentIssuePagerBinding? = null

    /**
     * Resolved on first use from the arguments and cached; a missing key throws
     * IllegalArgumentException. The id also keys the view model and the storytelling state store.
     */
    private val contentId: String by lazy {
        requireNotNull(requireArguments().getString("ARG_CONTENT_ID")) { "No content id" }
    }

    private val contentName: String by lazy {
        requireNotNull(requireArguments().getString("ARG_CONTENT_NAME")) { "No content name" }
    }

    private val contentBundle: ContentBundle by lazy {
        // Read as a plain Parcelable and then cast, so a value of another type fails with
        // ClassCastException on first access.
        requireNotNull(requireArguments().getParcelable<Parcelable>("ARG_CONTENT_BUNDLE")) {
            "No content bundle"
        } as ContentBundle
    }

    /**
     * Keyed by contentId, so each issue gets its own view model instance within the same owner.
     * The lazy delegate postpones creation until viewModelFactory has been injected.
     */
    private val viewModel: IssuePagerFragmentViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(
            contentId,
            IssuePagerFragmentViewModel::class.java
        )
    }
    /**
     * Parent of the menu scope; cancelChildren stops the running bookmark-state collection without
     * ending the scope, while onDestroy cancels the whole scope for good.
     */
    private val job = SupervisorJob()
    private val scope = namedScope(
        contextOf(job, Dispatchers.Main),
        "IssuePagerFragmentMenu"
    )

    /**
     * Patterns advertised to ActionUrlManager while this handler is registered between onStart and
     * onStop; handleActionUrl and handleJumpToElementAction match incoming URLs against the same
     * patterns.
     */
    override val supportedActionUrls: MutableStateFlow<List<Pattern>> = MutableStateFlow(
        listOf(
            ActionUrlPatterns.PAGE_ID,
            ActionUrlPatterns.PAGE_ALIAS,
            ActionUrlPatterns.PAGE_INDEX,
            ActionUrlPatterns.BOOKMARK_ADD,
            ActionUrlPatterns.SHARE_PAGE,
            ActionUrlPatterns.SHARE_ISSUE,
            ActionUrlPatterns.SHARE,
            ActionUrlPatterns.TOC,
            ActionUrlPatterns.JUMP_TO_ELEMENT_PAGE,
            ActionUrlPatterns.JUMP_TO_ELEMENT,
        )
    )

    /**
     * Recomputes visibility on the cached items and then invalidates the activity menu, which
     * rebuilds it through onCreateOptionsMenu and onPrepareOptionsMenu.
     */
    private fun updateMenuItems() {
        updateTocMenuItemVisibility()
        updateShareMenuItemVisibility()
        updateCustomMenuItemVisibility()
        requireActivity().invalidateOptionsMenu()
    }

    /**
     * Shown only when the current page's customData parses to a CustomPageData with a printUrl,
     * the same value the menu_custom handler downloads and prints.
     */
    private fun updateCustomMenuItemVisibility() {
        customMenuItem?.let { customMenuItem ->
            val urlDefinition = getCurrentContent()?.customData?.let {
                JavaScriptApiUtil.parseAs<CustomPageData>(it)
            }
            customMenuItem.isVisible = urlDefinition?.printUrl != null
        }
    }

    /**
     * Requires sharing and the share icon to be enabled in the configuration, no preview, and a
     * free menu as reported by isMenuAvailable.
     */
    private fun updateShareMenuItemVisibility() {
        shareMenuItem?.let { shareMenuItem ->
            val isShareIconConfiguredAndNotHiddenInStrings =
                issuePagerConfiguration.isSharingEnabled && issuePagerConfiguration.isShareIconEnabled
            val shouldBeVisible =
                isShareIconConfiguredAndNotHiddenInStrings && !issuePagerConfiguration.isPreview
            shareMenuItem.isVisible = shouldBeVisible && isMenuAvailable()
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; an identifier of 0 means not
     * found, and the height then counts as 0 px.
     */
    private fun getStatusBarHeight(): Int {
        val identifier = resources.getIdentifier(
            "status_bar_height",
            "dimen",
            "android"
        )
        return if (identifier > 0) {
            resources.getDimensionPixelSize(identifier)
        } else {
            0
        }
    }

    /**
     * False while no TOC configuration has arrived, because the null configuration counts as
     * disabled.
     */
    private fun updateTocMenuItemVisibility() {
        tocMenuItem?.let {
            it.isVisible = (tocConfiguration?.isEnabled ?: false) && isMenuAvailable()
        }
    }

    /**
     * Derives the TOC popup size from the display. overlayBottomY starts as the action bar's top y
     * on screen; when there is no action bar and the window is fullscreen, the status bar height
     * is used instead. Small screens get the full remaining height, the full width in portrait;
     * larger screens subtract the action bar height too and, in portrait, are capped at 65
     * percent. Example: display height 2000, overlayBottomY 80, action bar 150 gives min(1300,
     * 1770) = 1300 in portrait and 1770 in landscape.
     */
    @Suppress("DEPRECATION")
    private fun getPopupDimensions(): TocPopupWindow.Dimensions {
        val res = resources
        val displayMetrics: DisplayMetrics = res.displayMetrics
        val displayWidth = displayMetrics.widthPixels
        val displayHeight = displayMetrics.heightPixels

        var actionBarHeight = 0
        var overlayBottomY = 0f

        val currentActivity = activity
        if (currentActivity is PurpleActivity) {
            currentActivity.actionBarView?.let {
                val array = IntArray(2)
                it.getLocationOnScreen(array)
                overlayBottomY = array[1].toFloat()
                actionBarHeight = it.height
            }
        }

        // Only reached when no PurpleActivity action bar supplied a position, so the status bar
        // height becomes the top offset.
        if (overlayBottomY == 0f && (requireActivity().window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == View.SYSTEM_UI_FLAG_FULLSCREEN
        ) {
            overlayBottomY = getStatusBarHeight().toFloat()
        }

        val orientation = res.configuration.orientation

        val tocConfig = checkNotNull(tocConfiguration)
        val tocStyle = tocConfig.style
        val tocPortrait = !tocConfig.isPortraitCompact
        val tocLandscape = !tocConfig.isLandscapeCompact

        // The letter width applies only when landscape is not compact and the style is SMALL, or
        // LARGE with a non-compact portrait. Any other style, a compact LARGE portrait, or a
        // compact landscape uses toc_width. Both are capped at the display width.
        val width =
            if (tocStyle != TocStyle.SMALL && (tocStyle != TocStyle.LARGE || !tocPortrait) || !tocLandscape) {
                min(displayWidth, res.getDimensionPixelSize(R.dimen.toc_width))
            } else {
                min(displayWidth, res.getDimensionPixelSize(R.dimen.toc_width_letter))
            }
        return isSmallScreen(context)
            .let {
                if (it) {
                    if (orientation == ORIENTATION_PORTRAIT) {
                        TocPopupWindow.Dimensions(
                            displayWidth,
                            (displayHeight - overlayBottomY).toInt()
                        )
                    } else {
                        TocPopupWindow.Dimensions(
                            width,
                            (displayHeight - overlayBottomY).toInt()
                        )
                    }
                } else {
                    if (orientation == ORIENTATION_PORTRAIT) {
                        TocPopupWindow.Dimensions(
                            width,
                            min(
                                displayHeight * 65 / 100,
                                (displayHeight - overlayBottomY - actionBarHeight).toInt()
                            )
                        )
                    } else {
                        TocPopupWindow.Dimensions(
                            width,
                            (displayHeight - overlayBottomY - actionBarHeight).toInt()
                        )
                    }
                }
            }
    }

    /**
     * Right-aligns the popup: x is the display width minus the popup width, so 1080 and 400 give
     * 680. With an action bar overlay, y is the action bar's window top plus its height, placing
     * the popup just under it; otherwise y is 0. The overlay branch casts the activity to
     * PurpleActivity.
     */
    private fun getPopupPosition(dimensions: TocPopupWindow.Dimensions): TocPopupWindow.Position {
        val activity = this.requireActivity()
        val displayWidth = resources.displayMetrics.widthPixels
        return if (hasActionBarOverlay(activity)) {
            val actionBar = (activity as PurpleActivity).actionBarView
            val actionBarLocation = intArrayOf(0, 0)
            var actionBarHeight = 0
            actionBar?.let {
                it.getLocationInWindow(actionBarLocation)
                actionBarHeight = it.height
            }
            TocPopupWindow.Position(
                displayWidth - dimensions.width,
                actionBarLocation[1] + actionBarHeight
            )
        } else {
            TocPopupWindow.Position(displayWidth - dimensions.width, 0)
        }
    }

    /**
     * Handles the two jump-to-element URL forms: group 1 names the target issue and, for the page
     * form, group 2 the page. The element id comes from the URI fragment and the alignment from
     * the "align" query parameter. It returns false whenever the URL is not for this issue or
     * nothing can be opened, so callers fall through to other handlers.
     */
    private fun handleJumpToElementAction(actionUri: Uri): Boolean {
        val url = actionUri.toString()
        val jumpToElementPage = ActionUrlPatterns.JUMP_TO_ELEMENT_PAGE.matcher(url)
        val jumpToElementCurrentPage = ActionUrlPatterns.JUMP_TO_ELEMENT.matcher(url)

        val target: String
        var targetPage: String? = null
        when {
            jumpToElementPage.matches() -> {
                target = jumpToElementPage.group(1) ?: ""
                targetPage = jumpToElementPage.group(2)
            }

            jumpToElementCurrentPage.matches() -> {
                target = jumpToElementCurrentPage.group(1) ?: ""
            }

            else -> return false
        }
        // An alias target must equal the loaded issue's alias; a different alias means the URL
        // addresses another issue, so it is left to another handler.
        val targetAliasMatcher = ActionUrlPatterns.TARGET_ALIAS.matcher(target)
        if (targetAliasMatcher.matches()) {
            if (targetAliasMatcher.group(1) != (pagerAdapter?.issue?.alias ?: "")) {
                // the action is not for this issue
                return false
            }
        } else {
            // Without an alias, only "current" or this issue's key, derived from its issue id, is
            // accepted.
            if ("current" != target &&
                target != issueKeyOf(issuePagerConfiguration.issueId)
            ) {
                return false
            }
        }

        logger.logDebug { "Handling jump to element action: $actionUri" }

        val elementId = actionUri.fragment
        val alignment = JumpToElementAlignment.parse(
            actionUri.getQueryParameter("align")
        )

        val pageReference = targetPage
        if (!pageReference.isNullOrBlank()) {
            // A page of "current" acts on the visible page only and reports the URL as handled
            // even when there is no element id.
            if ("current" == pageReference) {
                if (!elementId.isNullOrBlank()) {
                    jumpToElementInStorytelling(elementId, alignment)
                }
                return true
            }
            val index = issuePagerConfiguration.contentBundle.index
            val targetPageAliasMatcher = ActionUrlPatterns.TARGET_ALIAS.matcher(pageReference)
            val targetPageIndexMatcher = ActionUrlPatterns.TARGET_PAGE_INDEX.matcher(pageReference)
            // The page reference is tried as an alias (URI-decoded), then as a numeric page index,
            // and otherwise as a raw page id.
            val content = when {
                targetPageAliasMatcher.matches() -> {
                    val targetPageAlias = targetPageAliasMatcher.group(1)
                    index.findContentByAlias(Uri.decode(targetPageAlias ?: ""))
                }

                targetPageIndexMatcher.matches() -> {
                    val pageIndex = targetPageIndexMatcher.group(1)
                    index.findContentByPageIndex(Integer.parseInt(pageIndex ?: ""))
                }

                else -> index.findContentById(pageReference)
            }
            if (content != null) {
                openPageWithJump(
                    content,
                    JumpToElementInfo.create(elementId, alignment)
                )
                return true
            }
            logger.logInfo { "Could not find target page for jump to element action: $targetPage" }
        } else {
            // With no page part, a target of "current" is not handled here; any other matching
            // target jumps on the bundle's page with page index 0, and only when an element id is
            // present.
            if ("current" == target) {
                return false
            }
            if (!elementId.isNullOrBlank()) {
                // manipulate the first page
                val index = issuePagerConfiguration.contentBundle.index
                val content = index.findContentByPageIndex(0)
                if (content != null) {
                    openPageWithJump(
                        content,
                        JumpToElementInfo.create(elementId, alignment)
                    )
                    return true
                }
                logger.logInfo { "Could not find first page for jump to element action: $targetPage" }
            }
        }
        return false
    }

    /**
     * Picks a sharing path. Without custom sharing, the issue is shared. With sharing but no page
     * sharing, the current page's own sharing is tried first and the issue is the fallback. With
     * page sharing, the pages that carry sharing are counted: a single-page bundle with sharing
     * shares that page directly, any other positive count opens the multi-page dialog, and zero
     * shares the issue. Example: 10 pages, 3 with sharing, opens the dialog.
     */
    private fun shareContent(
        issue: Issue,
        currentContent: Content
    ) {
        val configuration = viewModel.configuration
        val hasCustomSharing = configuration.isSharingEnabled
        if (!hasCustomSharing || !configuration.isPageSharingEnabled) {
            if (!hasCustomSharing || !shareByAlias(currentContent, ".")) {
                shareIssue(issue)
            }
            return
        }
        val contentBundle = configuration.contentBundle
        val pageCount = contentBundle.index.contents.size
        val pagesWithSharing = contentBundle.index.contents.filter {
            it.sharing != null
        }.size
        if (pageCount == 1 && pagesWithSharing == 1) {
            shareByAlias(currentContent, ".")
        } else if (pagesWithSharing > 0) {
            sharePage(currentContent)
        } else {
            shareIssue(issue)
        }
    }

    /**
     * Prefers an excluded page shown in the storytelling container; only without one does it
     * target the pager's primary item.
     */
    private fun jumpToElementInStorytelling(elementId: String, alignment: JumpToElementAlignment) {
        val storytellingFragment =
            childFragmentManager.findFragmentById(R.id.storytelling_container)
        if (storytellingFragment is StorytellingFragment) {
            storytellingFragment.jumpToElement(elementId, alignment)
        } else {
            (pagerAdapter?.primaryItem?.first as StorytellingFragment?)
                ?.jumpToElement(elementId, alignment)
        }
    }

    /**
     * Resolves by page id only; an unknown id is logged and nothing moves.
     */
    private fun jumpToPage(pageId: String) {
        val index = issuePagerConfiguration.contentBundle.index
        val content = index.findContentById(pageId)
        if (content == null) {
            logger.logInfo { "Could not find page with id: $pageId" }
            return
        }
        openPage(content)
    }

    private fun showPagesHideProgress() {
        getBinding().progressPagesLoading.visibility = View.GONE
        getBinding().pagerStorytellingPages.visibility = View.VISIBLE
    }

    /**
     * Records the content id and the current page under STATE_CURRENT_PAGE. The stored value is
     * the content's own pageIndex, not the pager position. An excluded page on top wins, and its
     * missing content stores 0; otherwise the pager position is mapped through the adapter's
     * contents, and nothing is stored when the adapter, binding or a matching entry is missing.
     */
    private fun saveStorytellingState(storytellingState: StorytellingState) {
        storytellingState.putString(
            "STATE_CONTENT_ID",
            contentId
        )
        val storytellingFragment =
            childFragmentManager.findFragmentById(R.id.storytelling_container)
        if (storytellingFragment is StorytellingFragment) {
            storytellingState.putLong(
                "STATE_CURRENT_PAGE",
                storytellingFragment.getContent()?.pageIndex?.toLong() ?: 0L
            )
        } else {
            val contents = pagerAdapter?.contents ?: return
            val pageIndex = binding?.pagerStorytellingPages?.currentItem ?: return

            if (contents.size > pageIndex) {
                storytellingState.putLong(
                    "STATE_CURRENT_PAGE",
                    contents[pageIndex].pageIndex.toLong()
                )
            }
        }
    }

    /**
     * Caps this fragment's lifecycle in its parent manager: RESUMED while the pager is visible,
     * STARTED while an excluded page covers it. Going back to RESUMED runs onResume again, which
     * re-tracks the current page. It throws IllegalStateException off the main thread, and the
     * commit is asynchronous.
     */
    private fun setFragmentResumed(pagerVisible: Boolean) {
        val fm = parentFragmentManager
        if (Looper.getMainLooper().thread != Thread.currentThread()) {
            throw IllegalStateException("Invalid usage: Can only be called from main thread")
        }
        val ft = fm.beginTransaction()
        ft.setMaxLifecycle(
            this,
            if (pagerVisible) Lifecycle.State.RESUMED else Lifecycle.State.STARTED
        )
        ft.commit()
    }

    /**
     * Both wrappers add excluded pages to the back stack, so back returns to the pager; setIssue
     * calls showPage directly without that entry.
     */
    private fun openPage(page: Content) {
        showPage(page, true)
    }

    private fun openPageWithJump(page: Content, jumpToElementInfo: JumpToElementInfo) {
        showPage(page, true, jumpToElementInfo)
    }

    /**
     * Central page switch. An excluded page is replaced into the storytelling container above the
     * pager; a pageable page clears that layer and moves the pager. An optional jump is applied to
     * the target page's fragment.
     */
    private fun showPage(
        page: Content,
        addToBackStack: Boolean,
        jumpToElementInfo: JumpToElementInfo? = null
    ) {
        val fragmentManager = childFragmentManager
        val adapter = checkNotNull(this.pagerAdapter)
        if (page.isExcludeFromPaging) {
            val currentFragment =
                fragmentManager.findFragmentById(R.id.storytelling_container)
            // If the same excluded page is already shown, only the jump is applied, so no
            // duplicate fragment or back stack entry is created.
            if (currentFragment is StorytellingFragment) {
                val currentPage = currentFragment.getContent()
                if (currentPage?.id == page.id) {
                    jumpToElementInfo?.let {
                        currentFragment.jumpToElement(it.elementId, it.alignment)
                    }
                    return
                }
            }
            // `page` is excluded from paging, so show it on top of the pager
            val storytellingFragment =
                storytellingFragmentFactory.createFragment(
                    StorytellingFragment.Arguments().apply {
                        withContent(page)
                        setBackgroundColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.storytelling_background
                            )
                        )
                        setPreviewContent(issuePagerConfiguration.isPreview)
                        setPurchasedContent(adapter.issue?.isPurchased == true)
                    }
                )
            // The jump is requested on the new fragment before it is committed.
            jumpToElementInfo?.let {
                storytellingFragment.jumpToElement(it.elementId, it.alignment)
            }
            if (Looper.getMainLooper().thread != Thread.currentThread()) {
                throw IllegalStateException("Invalid usage: Can only be called from main thread")
            }
            val transaction = fragmentManager.beginTransaction()
            transaction.replace(R.id.storytelling_container, storytellingFragment)
            if (addToBackStack) {
                transaction.addToBackStack("EXCLUDED_PAGE")
            }
            // executePendingTransactions makes the replacement visible to findFragmentById at
            // once, before the lifecycle cap is lowered.
            transaction.commit()
            fragmentManager.executePendingTransactions()

            // Set fragment resumed (pager fragment inactive)
            setFragmentResumed(false)
        } else {
            // The adapter's position for the page; pager positions count pageable pages only.
            val newContentIndex =
                adapter.contents.indexOf(page)

            // Clear back stack (like a click on the back button)
            val backStackEntryCount = fragmentManager.backStackEntryCount
            if (backStackEntryCount > 0) {
                clearBackStack(fragmentManager)
            }
            // Remove currently visible fragment (displayed on top of the view pager)
            var fragment: Fragment? =
                fragmentManager.findFragmentById(R.id.storytelling_container)
            // commitNow removes the overlay synchronously so later lookups of the container see no
            // fragment.
            if (fragment != null) {
                fragmentManager.beginTransaction().remove(fragment).commitNow()
            }

            val viewPager = getBinding().pagerStorytellingPages

            // Walks up to the nearest ContentLoaderFragment ancestor and closes its overlays;
            // nothing happens when there is none.
            fragment = parentFragment
            while (fragment != null && fragment !is ContentLoaderFragment) {
                fragment = fragment.parentFragment
            }
            (fragment as ContentLoaderFragment?)?.closeOverlays()

            // The pager will not report a page change when the position is unchanged, so the jump
            // goes straight to the primary fragment.
            if (viewPager.currentItem == newContentIndex) {
                jumpToElementInfo?.let {
                    // already on the correct page; manipulate the page in storytelling fragment directly
                    (adapter.primaryItem?.first as StorytellingFragment?)
                        ?.jumpToElement(it.elementId, it.alignment)
                }
                // Set fragment resumed (pager fragment active)
                setFragmentResumed(true)
            } else {
                // The jump is handed to the adapter for the page at newContentIndex, since its
                // fragment may not be ready before the pager moves.
                jumpToElementInfo?.let {
                    adapter.setPendingJump(
                        newContentIndex,
                        it
                    )
                }
                // Switch to given page
                viewPager.currentItem = newContentIndex
                setFragmentResumed(true)
            }
        }
    }

    /**
     * The read grant lets the receiving app open content URIs such as those from
     * LocalFileUriProvider; when no app handles the intent the error is only logged.
     */
    private fun openExternalUrl(uri: Uri) {
        try {
            val i = Intent(Intent.ACTION_VIEW, uri)
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(i)
        } catch (e: ActivityNotFoundException) {
            logger.logErrorWithThrowable(e) { "Could not open external url: $uri" }
        }
    }

    /**
     * Navigates to the web fragment through the global action and does nothing before an issue is
     * loaded. The directions take positional arguments in the order url, null, empty title, title
     * bar, logo, status bar, navigation, allowOpenExternally, disableAppMenu and context, so the
     * last two flags are swapped relative to this method's parameters.
     */
    private fun openWebPage(
        uri: Uri,
        showTitleBar: Boolean,
        showAppLogo: Boolean,
        showStatusBar: Boolean,
        showNavigation: Boolean,
        disableAppMenu: Boolean,
        allowOpenExternally: Boolean
    ) {
        val uriString = uri.toString()
        val issue = pagerAdapter?.issue ?: return
        val bundle = createWebFragmentBundle(issue)
        val webFragmentContext = WebFragmentContext(bundle)
        val directions =
            NavGraphDirections.actionGlobalWebFragment(
                uriString,
                null,
                "",
                showTitleBar,
                showAppLogo,
                showStatusBar,
                showNavigation,
                allowOpenExternally,
                disableAppMenu,
                webFragmentContext,
            )
        findNavController().navigate(directions)
    }

    /**
     * Starts the share sheet first, then tracks an IssueSharedEvent carrying the parameters of the
     * nearest TrackingParametersFragment ancestor, with keys upper-cased. Any exception, including
     * a missing issue, is only logged, so the sheet can open without the event being sent.
     */
    private fun openIssueShareDialog(sharingText: String, issueId: String, issueName: String) {
        try {
            val activity = requireActivity()
            startActivity(createShareIntent(sharingText, activity))
            val trackingParameters = HashMap<String, String>()
            var parent: Fragment? = parentFragment
            while (parent !is TrackingParametersFragment && parent != null) {
                parent = parent.parentFragment
            }
            parent?.let {
                trackingParameters.putAll((parent as TrackingParametersFragment).trackingParameters)
            }
            val trackingConfig = openContentParams.trackingConfig
            val issue = pagerAdapter?.issue
            val trackingProperties = trackingConfig.trackingProperties
            val shareEvent = IssueSharedEvent(
                issueId,
                issueName,
                issue!!,
                trackingProperties,
            )
            for ((key, value) in trackingParameters) {
                shareEvent.addParameter(key.uppercase(), value)
            }
            trackingManager.trackActionEvent(shareEvent)
        } catch (e: Exception) {
            logger.logInfo { "Could not open issue share dialog" }
        }
    }

    /**
     * The dialog is built only inside showDialogOnce's factory lambda, under the dialog's TAG in
     * the child fragment manager.
     */
    private fun showPageShareDialog(pageId: String) {
        showDialogOnce(
            childFragmentManager,
            MultiPageShareDialogFragment.TAG
        ) {
            MultiPageShareDialogFragment.newInstance(pageId)
        }
    }

    /**
     * Unlike issue sharing, page sharing sends no tracking event here; failures are only logged.
     */
    private fun openPageShareDialog(sharingText: String) {
        try {
            val activity = requireActivity()
            startActivity(createShareIntent(sharingText, activity))
        } catch (e: Exception) {
            logger.logInfo { "Could not open page share dialog" }
        }
    }

    /**
     * Rebuilds the TOC popup from scratch. It requires a loaded issue and a TOC configuration. It
     * posts a TocView on the event bus, sizes and places the popup, shows it at absolute
     * coordinates over the activity content, and tracks a preview or normal TOC-opened event.
     */
    @Suppress("DEPRECATION")
    private fun showTocPopup() {
        tocPopupWindow?.dismiss()
        tocPopupWindow = null
        val issue = pagerAdapter?.issue!!
        val trackingProperties = openContentParams.trackingConfig.trackingProperties

        presenterContext.eventBus.post(
            TocView(
                contentId,
                contentName,
                issue
            )
        )

        val activity: Activity = requireActivity()
        val dimensions = getPopupDimensions()
        val position = getPopupPosition(dimensions)
        val popupWindow = TocPopupWindow(
            context,
            this,
            contentBundle,
            contentFileStoreProvider.get(),
            tocConfiguration,
            getCurrentContent(),
            dimensions,
        )

        popupWindow.showAtLocation(
            activity.findViewById<View>(android.R.id.content),
            Gravity.NO_GRAVITY,
            position.x,
            position.y
        )
        // Copies the activity's system UI flags to the popup's view so showing it requests the
        // same system bar state as the activity.
        popupWindow.contentView.systemUiVisibility = activity.window.decorView.systemUiVisibility
        popupWindow.setOnDismissListener {
            tocPopupWindow = null
        }
        val issueId = issuePagerConfiguration.issueId
        val issueName = issuePagerConfiguration.issueName
        if (issuePagerConfiguration.isPreview) {
            trackingManager.trackActionEvent(
                PreviewTocOpenedEvent(issueId, issueName, issue, trackingProperties)
            )
        } else {
            trackingManager.trackActionEvent(
                TocOpenedEvent(issueId, issueName, issue, trackingProperties)
            )
        }
        tocPopupWindow = popupWindow
    }

    /**
     * Handles URLs opened from page content. A scheme-less URL is reduced to its last path segment
     * and served from the issue's own content, for example "media/video.html" becomes
     * "video.html"; web URIs open as given. Immersive mode hides the title bar, status bar and
     * navigation, and both cases disable the app menu. Other schemes return false so the caller
     * passes them to the action URL manager.
     */
    private fun handleUri(
        uri: Uri,
        allowOpenExternally: Boolean,
        immersiveMode: Boolean
    ): Boolean {
        val scheme = uri.scheme
        if (scheme.isNullOrEmpty()) {
            val rawUrl = IssueContentRequestHandler.createUri(
                contentKeyOf(contentId),
                uri
                    .toString()
                    .substringAfterLast('/')
            )
            openWebPage(
                rawUrl,
                !immersiveMode,
                false,
                !immersiveMode,
                !immersiveMode,
                true,
                allowOpenExternally
            )
            return true
        } else if (isWebUri(uri)) {
            openWebPage(
                uri,
                !immersiveMode,
                false,
                !immersiveMode,
                !immersiveMode,
                true,
                allowOpenExternally
            )
            return true
        }
        return false
    }

    /**
     * Blank URLs are ignored; otherwise the activity helper opens the URL.
     */
    private fun openUrlInActivity(url: String) {
        if (url.isNotBlank()) {
            ActivityUtils.openUrl(activity, url)
        }
    }

    /**
     * Never visible in preview. Enabling here undoes the disable done while a bookmark toggle is
     * pending and the disabled state a freshly inflated menu starts in.
     */
    private fun setBookmarkItemVisible(visible: Boolean) {
        bookmarkMenuItem?.let {
            it.isVisible = visible && !issuePagerConfiguration.isPreview
            it.isEnabled = true
        }
    }

    /**
     * A custom icon is used as it is. The default icon is set first so menuItem.icon returns that
     * drawable, which is then replaced by a copy tinted with menu_icon_tint.
     */
    private fun setMenuItemIcon(
        menuItem: MenuItem,
        @BoolRes customEnabled: Int,
        @DrawableRes defaultIcon: Int,
        @DrawableRes customIcon: Int
    ) {
        if (resources.getBoolean(customEnabled)) {
            menuItem.setIcon(customIcon)
        } else {
            menuItem.setIcon(defaultIcon)
            menuItem.setIcon(
                tintDrawable(
                    context,
                    menuItem.icon,
                    R.color.menu_icon_tint
                )
            )
        }
    }

    /**
     * Runs for each issue the view model emits and chooses the starting page in order: the page
     * from the arguments on the first call, then a position loaded from the storytelling state
     * store, then the saved instance state, and finally the first page when no issue was set yet.
     * It then tracks an IssueView and marks the issue as set.
     */
    private fun setIssue(baseIssue: Issue) {
        val adapter = checkNotNull(pagerAdapter)

        val arguments = requireArguments()
        val initialPage =
            arguments.getParcelable<Parcelable>("initial_page") as OpenContentParams.InitialPageInfo?
        var jumpToElementInfo: JumpToElementInfo? = null
        val initialElementInfo = initialPage?.elementInfo

        showPagesHideProgress()

        // savedState is non-null only after recreation; the stored position and the initial page
        // from the arguments apply only to the first issue after the first creation.
        val previousState = savedState
        val isFirstTimeSetIssueCalled = previousState == null && !isIssueSet
        // The stored position is read only on the first call, when the arguments name neither a
        // page index nor an element, and never for a preview. Bytes that fail to decode are logged
        // and treated as no state.
        val storytellingState: StorytellingState? =
            if (initialPage?.pageIndex == null && initialElementInfo == null &&
                isFirstTimeSetIssueCalled && !issuePagerConfiguration.isPreview
            ) {
                // Restore last position (if possible)
                presenterContext.storytellingStateStore.load(contentId)?.let { bundle ->
                    try {
                        StorytellingState.fromBytes(bundle)
                    } catch (mappingException: IOException) {
                        logger.logInfo { "Could not restore storytelling state: ${mappingException.message}" }
                        null
                    }
                }
            } else {
                null
            }

        val index = contentBundle.index

        adapter.setIssue(baseIssue, index)
        getBinding().pagerStorytellingPages.requestLayout()
        val contents = index.contents
        val hasPages = contents.isNotEmpty()
        if (isFirstTimeSetIssueCalled && initialPage != null) {
            val pageId = initialPage.id
            val pageAlias = initialPage.alias
            val pageIndex = initialPage.pageIndex
            // An initial page is resolved by id, then alias, then page index; if none resolves, no
            // page is shown from it.
            val content = if (pageId != null) {
                index.findContentById(pageId)
            } else if (pageAlias != null) {
                index.findContentByAlias(pageAlias)
            } else if (pageIndex != null) {
                index.findContentByPageIndex(pageIndex)
            } else {
                null
            }

            content?.let {
                initialPage.elementInfo?.let {
                    val elementId = it.elementId
                    // A one-to-one mapping from the argument alignment enum to the storytelling
                    // alignment enum; a new constant on either side needs a matching branch.
                    val alignment = when (it.alignment) {
                        InitialElementInfo.ContentElementAlignment.TOP_LEFT -> JumpToElementAlignment.TOP_LEFT
                        InitialElementInfo.ContentElementAlignment.TOP_CENTER -> JumpToElementAlignment.TOP_CENTER
                        InitialElementInfo.ContentElementAlignment.TOP_RIGHT -> JumpToElementAlignment.TOP_RIGHT
                        InitialElementInfo.ContentElementAlignment.CENTER_LEFT -> JumpToElementAlignment.CENTER_LEFT
                        InitialElementInfo.ContentElementAlignment.CENTER_CENTER -> JumpToElementAlignment.CENTER_CENTER
                        InitialElementInfo.ContentElementAlignment.CENTER_RIGHT -> JumpToElementAlignment.CENTER_RIGHT
                        InitialElementInfo.ContentElementAlignment.BOTTOM_LEFT -> JumpToElementAlignment.BOTTOM_LEFT
                        InitialElementInfo.ContentElementAlignment.BOTTOM_CENTER -> JumpToElementAlignment.BOTTOM_CENTER
                        InitialElementInfo.ContentElementAlignment.BOTTOM_RIGHT -> JumpToElementAlignment.BOTTOM_RIGHT
                    }
                    jumpToElementInfo = JumpToElementInfo.create(
                        elementId,
                        alignment
                    )
                }
                // No back stack entry is recorded, so an excluded starting page cannot be popped
                // back to the pager.
                showPage(
                    content,
                    false,
                    jumpToElementInfo,
                )
            }
        } else if (storytellingState != null && storytellingState.containsKey("STATE_CURRENT_PAGE")) {
            val page = index
                .findContentByPageIndex(
                    storytellingState.getLong(
                        "STATE_CURRENT_PAGE",
                        -1L
                    )
                        .toInt()
                )
            if (page != null) {
                showPage(
                    page,
                    false
                )
                // A pageable page at position 0 does not move the pager, so no selection callback
                // fires and the menu refresh is triggered here.
                if (!page.isExcludeFromPaging && adapter.contents
                        .indexOf(page) == 0
                ) {
                    onPageSelected(0)
                }
            }
        } else if (previousState != null && previousState.containsKey("STATE_CURRENT_PAGE")) {
            val pageIndex = previousState.getLong(
                "STATE_CURRENT_PAGE",
                -1L
            )
                .toInt()
            index.findContentByPageIndex(pageIndex)
        } else if (!isIssueSet) {
            // An excluded first page is shown over the pager without a back stack entry; otherwise
            // position 0 is selected by hand, since the pager does not report its initial page.
            if (hasPages && contents[0].isExcludeFromPaging) {
                // show page excluded from paging
                val firstPage = contents[0]
                showPage(firstPage, false)
            } else {
                if (hasPages) {
                    onPageSelected(0)
                }
            }
        }
        val publicationTrackingProperties = baseIssue.publication.properties
        val thirdPartyProperties = baseIssue.properties

        // Map addition lets the issue's own properties override publication properties with the
        // same key.
        val trackingProperties = publicationTrackingProperties + thirdPartyProperties
        trackingManager.trackViewEvent(IssueView(contentId, contentName, trackingProperties))
        isIssueSet = true

        requireActivity().invalidateOptionsMenu()
    }

    /**
     * Stores the configuration emitted by the view model and refreshes only the TOC item.
     */
    private fun setTocConfiguration(tocConfiguration: TocConfiguration) {
        this.tocConfiguration = tocConfiguration
        updateTocMenuItemVisibility()
    }

    /**
     * A pageAlias of "." shares the given content; any other alias is looked up in the bundle. It
     * returns true once the page has a sharing definition, even if no text results and no sheet
     * opens. False for a blank alias, an unknown page or a page without sharing lets shareContent
     * fall back to the issue and handleActionUrl report the URL as unhandled.
     */
    private fun shareByAlias(content: Content?, pageAlias: String): Boolean {
        val configuration = viewModel.configuration
        if (pageAlias.isNotBlank()) {
            var currentPage = content
            if ("." != pageAlias) {
                currentPage =
                    configuration.contentBundle.index.findContentByAlias(pageAlias)
            }
            if (currentPage != null) {
                val sharing = currentPage.sharing
                if (sharing != null) {
                    val pageSharingText = sharingManager.getPageSharingText(
                        currentPage.id,
                        currentPage.alias,
                        sharing,
                        configuration.publicationInfo
                    )
                    if (pageSharingText != null) {
                        openPageShareDialog(pageSharingText)
                    }
                    return true
                }
            }
        }
        return false
    }

    /**
     * Uses ADD_ALWAYS, unlike the TOGGLE used by the menu item, so the bookmark action URL always
     * adds. The screenshot, page and state are captured before the issue check; without an issue
     * nothing is stored.
     */
    private fun addBookmark() {
        val screenShot = createScreenshot()
        val currentContent = getCurrentContent()
        val storytellingState = createStorytellingState()
        pagerAdapter?.issue?.let {
            viewModel.updateBookmark(
                it,
                currentContent,
                screenShot,
                IssuePagerFragmentViewModel.BookmarkAction.ADD_ALWAYS,
                storytellingState,
            )
        }
    }

    /**
     * When the sharing manager yields no text, no share sheet opens.
     */
    private fun shareIssue(issue: Issue) {
        val configuration = viewModel.configuration
        val title = issue.title
        sharingManager.getIssueSharingText(
            configuration.publicationInfo,
            title
        )?.let { sharingText ->
            openIssueShareDialog(sharingText, configuration.issueId, title)
        }
    }

    /**
     * Draws the fragment's visible area into a new ARGB_8888 bitmap. Landscape keeps the full
     * visible height; other orientations use a 4:3 crop from the top, so 1080 wide gives 810 tall,
     * about 3.5 MB. A missing view or an empty visible area is logged and yields null. It draws
     * views, so it belongs on the main thread.
     */
    private fun createScreenshot(): Bitmap? {
        val contentRect = Rect()
        val screenShotView = view
        if (screenShotView != null) {
            screenShotView.getLocalVisibleRect(contentRect)
            val screenShotWidth = contentRect.width()
            val screenShotHeight = contentRect.height()
            if (screenShotWidth > 0 && screenShotHeight > 0) {
                val screenShotHeightForCurrentOrientation: Int =
                    when (screenShotView.resources.configuration.orientation) {
                        ORIENTATION_LANDSCAPE -> screenShotHeight
                        else -> (screenShotWidth * 0.75f).roundToInt()
                    }
                val screenShot = Bitmap.createBitmap(
                    /* width = */ screenShotWidth,
                    /* height = */ screenShotHeightForCurrentOrientation,
                    /* config = */ Bitmap.Config.ARGB_8888,
                )
                screenShotView.draw(
                    /* canvas = */
                    Canvas(screenShot)
                )
                return screenShot
            } else {
                logger.logInfo {
                    "Could not create screenshot with size ${screenShotWidth}x$screenShotHeight"
                }
                return null
            }
        } else {
            logger.logInfo { "Could not create screenshot without view" }
            return null
        }
    }

    /**
     * Pages without an id cannot be shared through the dialog and are skipped silently.
     */
    private fun sharePage(content: Content) {
        val pageId = content.id
        if (pageId != null) {
            showPageShareDialog(pageId)
        }
    }

    /**
     * Throws NullPointerException when called outside the view's lifetime.
     */
    private fun getBinding(): FragmentIssuePagerBinding = binding!!

    private fun showBookmarkAddState() {
        bookmarkMenuItem?.apply {
            setMenuItemIcon(
                this,
                R.bool.bookmark_custom_icon_enabled,
                R.drawable.ic_bookmark_add,
                R.drawable.ic_bookmark_add_custom
            )
            setTitle(R.string.bookmark_add)
        }
    }

    private fun showFirstToast() {
        showToast(R.string.toast_first)
    }

    private fun showSecondToast() {
        showToast(R.string.toast_second)
    }

    /**
     * Inflates the custom toast layout and places it at the top of the screen, 105 dp down,
     * converted to pixels for the current density.
     */
    @Suppress("DEPRECATION")
    private fun showToast(@StringRes text: Int) {
        val layout = layoutInflater.inflate(
            R.layout.toast,
            null
        )

        layout.findViewById<TextView>(R.id.toast_text)!!.setText(text)

        val toast = Toast(requireContext())
        toast.view = layout
        toast.setGravity(
            /* gravity = */ Gravity.TOP,
            /* xOffset = */ 0,
            /* yOffset = */ dpToPx(requireContext(), 105f)
        )
        toast.duration = Toast.LENGTH_SHORT
        toast.show()
    }

    /**
     * Logs the error and navigates up only while a view exists; the issue collection has ended by
     * then.
     */
    private fun showError(throwable: Throwable) {
        logger.logErrorWithThrowable(throwable) { "Could not load issue" }
        if (view != null) {
            findNavController().navigateUp()
        }
    }

    /**
     * An excluded page in the storytelling container takes precedence. Otherwise the pager
     * position indexes the bundle contents filtered to pageable pages: with contents [A excluded,
     * B, C], position 0 is B. Returns null when there is no binding or the position is out of
     * range.
     */
    private fun getCurrentContent(): Content? {
        val fragment =
            childFragmentManager.findFragmentById(R.id.storytelling_container)
        return if (fragment is StorytellingFragment) {
            fragment.getContent()
        } else {
            binding?.pagerStorytellingPages?.let { pager ->
                // fragment is no StorytellingFragment
                val position = pager.currentItem
                val index = contentBundle.index
                val contents = index.contents.filter { it.isExcludeFromPaging.not() }

                if (position in contents.indices) {
                    contents[position]
                } else {
                    null
                }
            }
        }
    }

    private fun showLoading() {
        getBinding().progressPagesLoading.visibility = View.VISIBLE
    }

    private fun showBookmarkRemoveState() {
        bookmarkMenuItem?.apply {
            setMenuItemIcon(
                this,
                R.bool.bookmark_custom_icon_enabled,
                R.drawable.ic_bookmark_remove,
                R.drawable.ic_bookmark_remove_custom
            )
            setTitle(R.string.bookmark_remove)
        }
    }

    /**
     * The current page may be null, for example before any page is shown, and is passed to the
     * event as is.
     */
    private fun trackOpenedActionUrl(openedActionUrl: String) {
        val content = getCurrentContent()
        val issueId = issuePagerConfiguration.issueId
        val issueName = issuePagerConfiguration.issueName
        trackingManager.trackActionEvent(
            ActionUrlOpenedEvent(
                openedActionUrl,
                issueId,
                issueName,
                content
            )
        )
    }

    /**
     * Once scrolling settles, every child StorytellingFragment gets updateVisibleArea with a fresh
     * Rect, the same call onPageScrolled makes on each scroll step.
     */
    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            val rect = Rect()
            childFragmentManager.fragments
                .forEach { f ->
                    (f as? StorytellingFragment)?.updateVisibleArea(rect)
                }
        }
    }

    /**
     * Null until setIssue has passed an issue to the adapter.
     */
    override suspend fun getIssue(): Issue? {
        return pagerAdapter?.issue
    }

    /**
     * Builds a fresh state for bookmarks and for the store write in onStop.
     */
    fun createStorytellingState(): StorytellingState {
        val storytellingState = StorytellingState()
        saveStorytellingState(storytellingState)
        return storytellingState
    }

    /**
     * Page changes only refresh the menu here; page view tracking is done by trackPageView.
     */
    override fun onPageSelected(position: Int) {
        // Invalidate options menu in case page turn triggered change in visibility of toc or share menu items
        requireActivity().invalidateOptionsMenu()
    }

    /**
     * Home navigates up. Bookmark disables its item until the bookmark state is collected again
     * and toggles the bookmark. TOC opens the popup. Share needs both an issue and a current page.
     * Custom downloads the page's print URL off the main thread and sends it to the system print
     * service, stopping when no PrintManager is available. Other ids go to the superclass; handled
     * ones return true.
     */
    @Suppress("DEPRECATION")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                findNavController().navigateUp()
            }

            R.id.menu_bookmark -> {
                val screenShot = createScreenshot()
                val currentContent = getCurrentContent()
                val storytellingState = createStorytellingState()
                pagerAdapter?.issue?.let { issue ->
                    item.isEnabled = false
                    viewModel.updateBookmark(
                        issue,
                        currentContent,
                        screenShot,
                        IssuePagerFragmentViewModel.BookmarkAction.TOGGLE,
                        storytellingState,
                    )
                }
            }

            R.id.menu_toc -> {
                showTocPopup()
            }

            R.id.menu_share -> {
                val issue = pagerAdapter?.issue
                val content = getCurrentContent()
                if (issue != null && content != null) {
                    shareContent(
                        issue,
                        content
                    )
                }
            }

            R.id.menu_custom -> {
                getCurrentContent()?.customData?.let { customData ->
                    JavaScriptApiUtil.parseAs<CustomPageData>(customData)
                }?.printUrl?.let { printUrl ->
                    lifecycleScope.launch {
                        val activity = requireActivity()
                        val printManager = ContextCompat.getSystemService(activity, PrintManager::class.java)
                            ?: return@launch
                        val file = withContext(Dispatchers.IO) {
                            viewModel.downloadFile(printUrl)
                        }
                        val adapter = PdfPrintDocumentAdapter(
                            contentName,
                            file,
                        )
                        val attributes = PrintAttributes.Builder().build()

                        printManager.print(
                            contentName,
                            adapter,
                            attributes
                        )
                    }
                }
            }

            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    /**
     * The pager position counts pageable pages only, so the lookup uses the filtered list; the map
     * holds at most the page title.
     */
    fun getPageTrackingProperties(): Map<String, String> {
        val map: MutableMap<String, String> = HashMap(1)
        val contents = contentBundle.index.contents.filter { !it.isExcludeFromPaging }
        val currentItem = getBinding().pagerStorytellingPages.currentItem
        // The pager position counts the pageable pages only.
        if (currentItem < contents.size) {
            val content = contents[currentItem]
            if (content != null) {
                map["CONTENT_PAGE_TITLE"] = ContentBundleUtils.toDisplayString(content.titles) ?: ""
            }
        }
        return map
    }

    /**
     * Cancels the previous bookmark collection so only the current page is observed, then collects
     * its bookmarked state in the menu scope. Each emission makes the item visible and sets the
     * add or remove icon and title; an error is logged and ends the collection. The other items'
     * visibility is recomputed synchronously.
     */
    @Suppress("DEPRECATION")
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val currentContent = getCurrentContent()
        if (currentContent != null) {
            job.cancelChildren()
            scope.launch {
                viewModel.isBookmarked(currentContent)
                    .catch { logger.logErrorWithThrowable(it) { "Could not load bookmark state" } }
                    .collect { bookmarked ->
                        setBookmarkItemVisible(true)
                        if (bookmarked) {
                            showBookmarkRemoveState()
                        } else {
                            showBookmarkAddState()
                        }
                    }
            }
        }
        updateTocMenuItemVisibility()
        updateShareMenuItemVisibility()
        updateCustomMenuItemVisibility()
    }

    /**
     * The pager counts as visible only when the child back stack is empty, that is after the last
     * excluded page has been popped.
     */
    override fun onBackStackChanged() {
        if (pagerAdapter != null) {
            val fragmentManager = childFragmentManager
            // Set fragment resumed if no other fragment is on top of this fragment
            setFragmentResumed(fragmentManager.backStackEntryCount == 0)
        }
        updateMenuItems()
    }

    /**
     * Runs on each return to RESUMED, including after setFragmentResumed restores it, and tracks a
     * page view, one CustomPageValueEvent per custom tracking value, and the issue origin view for
     * the current page. The adapter's saved-state mark is cleared afterwards.
     */
    override fun onResume() {
        super.onResume()
        getCurrentContent()?.let { currentContent ->
            trackingManager.trackViewEvent(
                PageView(contentId, contentName, currentContent)
            )

            JavaScriptApiUtil.parseAs<CustomPageData>(currentContent.customData)
                ?.trackingValues
                ?.entries
                ?.forEach {
                    trackingManager.trackActionEvent(
                        CustomPageValueEvent(
                            contentId,
                            contentName,
                            currentContent,
                            it.key,
                            it.value.toDouble()
                        )
                    )
                }
            pagerAdapter?.issue?.let { issue ->
                val trackingConfig = openContentParams.trackingConfig

                trackingManager.trackViewEvent(
                    IssueOriginView(
                        trackingConfig.origin,
                        issue,
                        trackingConfig.trackingProperties
                    )
                )
            }
        }

        pagerAdapter?.setStateSaved(false)
    }

    /**
     * Marks the adapter before the superclass saves state; onResume clears the mark again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        pagerAdapter?.setStateSaved(true)

        super.onSaveInstanceState(outState)
    }

    /**
     * The menu counts as available only while attached, on top according to isFragmentOnTop, and
     * with nothing in the child overlay container.
     */
    fun isMenuAvailable(): Boolean {
        if (!isAdded) {
            return false
        }
        return isFragmentOnTop(this) &&
            childFragmentManager.findFragmentById(R.id.overlay_container) == null
    }

    override fun onPurchaseClicked() {
        viewModel.purchase()
    }

    /**
     * Registered while started, so action URLs reach this fragment only when it is at least
     * STARTED.
     */
    override fun onStart() {
        super.onStart()
        actionUrlManager.addActionUrlHandler(this)
    }

    /**
     * After unregistering, the position is written to the store keyed by contentId, which setIssue
     * reads on a later first start.
     */
    override fun onStop() {
        actionUrlManager.removeActionUrlHandler(this)
        presenterContext.storytellingStateStore.save(contentId, createStorytellingState().toBytes())
        super.onStop()
    }

    /**
     * The adapter outlives views, so each new pager gets the same one. The back stack listener is
     * removed again in onCustomViewDestroyed. Both flows are collected for the view's lifetime:
     * TOC configuration first, then issues, with errors going to showError.
     */
    override fun onCustomViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onCustomViewCreated(view, savedInstanceState)
        logger.logInfo { "onCustomViewCreated" }

        binding = FragmentIssuePagerBinding.bind(view)
        getBinding().apply {
            val pager = this.pagerStorytellingPages
            pager.setAdapter(pagerAdapter)
            pager.setOverScrollMode(View.OVER_SCROLL_NEVER)
            pager.setAnimationCacheEnabled(false)
            pager.addOnPageChangeListener(this@IssuePagerFragment)

            setProgressColor(this.progressPagesLoading, R.color.progress_tint)
        }

        childFragmentManager.addOnBackStackChangedListener(this)

        launchOnViewLifecycle {
            viewModel.tocConfigurationFlow.collect {
                setTocConfiguration(it)
            }
        }
        launchOnViewLifecycle {
            viewModel.issueFlow.catch { showError(it) }.collect {
                setIssue(it)
            }
        }
    }

    /**
     * The popup is dismissed because it would otherwise stay attached to the activity after the
     * view is gone; clearing the binding makes later getBinding calls fail.
     */
    override fun onCustomViewDestroyed() {
        super.onCustomViewDestroyed()
        childFragmentManager.removeOnBackStackChangedListener(this)

        job.cancelChildren()

        tocPopupWindow?.dismiss()
        tocPopupWindow = null

        binding = null
    }

    /**
     * Converts the pager position into the content's pageIndex before storing it, so the saved
     * value refers to the bundle page rather than the pager slot.
     */
    override fun onCustomSaveInstanceState(outState: Bundle) {
        super.onCustomSaveInstanceState(outState)
        val pageIndex = binding?.pagerStorytellingPages?.currentItem
        val contents = pagerAdapter?.contents
        if (pageIndex != null && !contents.isNullOrEmpty()) {
            val content = contents[pageIndex]
            content?.let {
                outState.putLong(
                    "STATE_CURRENT_PAGE",
                    it.pageIndex.toLong()
                )
            }
        }
    }

    /**
     * Sends a page-viewed action and a page view, one CustomPageValueEvent per custom tracking
     * value, and, once an issue is loaded, the origin page view and issue-page-viewed events.
     */
    fun trackPageView(content: Content) {
        trackingManager.trackActionEvent(
            PageViewedEvent(contentId, contentName, content)
        )
        trackingManager.trackViewEvent(
            PageView(contentId, contentName, content)
        )

        JavaScriptApiUtil.parseAs<CustomPageData>(content.customData)
            ?.trackingValues
            ?.entries
            ?.forEach {
                val event = CustomPageValueEvent(
                    contentId,
                    contentName,
                    content,
                    it.key,
                    it.value.toDouble(),
                )
                trackingManager.trackActionEvent(event)
            }
        pagerAdapter?.issue?.let { issue ->
            val trackingConfig = openContentParams.trackingConfig

            trackingManager.trackViewEvent(
                IssuePageOriginView(
                    trackingConfig.origin,
                    issue,
                    content,
                    trackingConfig.trackingProperties
                )
            )
            trackingManager.trackActionEvent(
                IssuePageViewedEvent(
                    trackingConfig.origin,
                    issue,
                    content,
                    trackingConfig.trackingProperties,
                )
            )
        }
    }

    /**
     * Same result as getCurrentContent, exposed through the suspend interface.
     */
    override suspend fun getCurrentPage(): Content? {
        return getCurrentContent()
    }

    /**
     * Requires the direct parent to be a ContentLoaderFragment and throws IllegalStateException
     * otherwise. The storytelling component is built from that parent's content component with
     * this fragment's arguments and this pager, and then injects the fields.
     */
    override fun onInject(
        context: Context
    ) {
        val parent = parentFragment
        if (parent !is ContentLoaderFragment) {
            throw IllegalStateException("parentFragment is not ContentLoaderFragment")
        }

        val componentBuilder = parent.getContentComponent().storytellingInjectorBuilder()
        val arguments = requireArguments()
        issuePagerFragmentComponent =
            componentBuilder
                .setFragmentModule(FragmentModule(arguments))
                .setIssuePager(this)
                .build()
        getComponent().injectIssuePager(this)
    }

    /**
     * A null primary item, before the pager has a page, skips the refresh.
     */
    fun refreshMenuIfCurrent(fragment: StorytellingFragment) {
        val primaryItem = pagerAdapter?.primaryItem
        if (primaryItem != null) {
            // The menu refreshes only when the primary item's index is the pager's current page.
            val fragmentInIndex = primaryItem.second
            val pagerIndex = getBinding().pagerStorytellingPages.currentItem

            if (fragmentInIndex != null && fragmentInIndex == pagerIndex) {
                updateMenuItems()
            }
        }
    }

    /**
     * Dispatches actions raised inside pages; unmatched action types are ignored.
     */
    override fun onStorytellingAction(storytellingAction: STAction) {
        logger.logDebug { "Storytelling action: $storytellingAction" }
        when (storytellingAction) {
            is STJumpToPageAction -> {
                jumpToPage(storytellingAction.pageId)
            }

            is STOpenActionUrlAction -> {
                // Tried in order: a jump-to-element match, then, for non-global actions only, the
                // local handling in handleUri, and finally the action URL manager, asynchronously.
                // The URL is tracked only once something handled it, and an unhandled one is
                // logged.
                val openActionUrl = storytellingAction.actionUrl
                val targetUri = Uri.parse(openActionUrl)
                val didHandleJumpToElementAction: Boolean =
                    handleJumpToElementAction(targetUri)
                if (didHandleJumpToElementAction) {
                    trackOpenedActionUrl(openActionUrl)
                } else {
                    if (!storytellingAction.isGlobalAction && handleUri(
                            targetUri,
                            storytellingAction.isAllowOpenExternally,
                            storytellingAction.isImmersiveMode
                        )
                    ) {
                        trackOpenedActionUrl(openActionUrl)
                        return
                    }
                    lifecycleScope.launch {
                        val handled = actionUrlManager.handleActionUrl(
                            ActionUrl(targetUri)
                        )
                        if (!handled) {
                            logger.logInfo { "Could not handle storytelling action: $storytellingAction" }
                        } else {
                            trackOpenedActionUrl(openActionUrl)
                        }
                    }
                }
            }

            is STOpenWebUrlAction -> {
                // The URL is tracked before it opens. The status bar shows whenever the title bar
                // does, MODAL mode disables the app menu, and opening externally from the web
                // fragment is not allowed. Targets other than INTERNAL and EXTERNAL do nothing.
                val action = storytellingAction
                val url = action.url
                trackOpenedActionUrl(url)
                when (action.target) {
                    STOpenWebUrlAction.Target.INTERNAL -> {
                        val disableAppMenu = action.mode == STOpenWebUrlAction.Mode.MODAL
                        val showTitleBar = action.isShowTitleBar
                        val showStatusBar = showTitleBar || action.isShowStatusBar
                        val showNavigation = action.isShowNavigation
                        val showAppLogo = action.isShowAppLogo
                        openWebPage(
                            Uri.parse(action.url),
                            showTitleBar,
                            showAppLogo,
                            showStatusBar,
                            showNavigation,
                            disableAppMenu,
                            false
                        )
                    }

                    STOpenWebUrlAction.Target.EXTERNAL -> {
                        openUrlInActivity(action.url)
                    }

                    else -> {}
                }
            }

            is STActionUrlAction -> {
                // Goes straight to the action URL manager without the local jump or URI handling,
                // and is tracked only when handled.
                val url = storytellingAction.url
                lifecycleScope.launch {
                    if (actionUrlManager.handleActionUrl(ActionUrl(Uri.parse(url)))) {
                        trackOpenedActionUrl(url)
                    }
                }
            }

            is STOpenFileAction -> {
                // Returns early when detached. INTERNAL files are resolved against the issue
                // content when scheme-less, wrapped in a WebFragment and shown as an overlay of
                // the nearest ContentLoaderFragment rather than by navigation. EXTERNAL
                // scheme-less files get a local file URI and open in another app with a read
                // grant. Other targets do nothing.
                val context = context
                    ?: return
                val action = storytellingAction
                val fileUrl = action.url
                var uri = Uri.parse(fileUrl)
                trackOpenedActionUrl(fileUrl)
                when (action.target) {
                    STOpenFileAction.Target.INTERNAL -> {
                        if (uri.scheme.isNullOrBlank()) {
                            uri = IssueContentRequestHandler.createUri(
                                contentKeyOf(contentId),
                                fileUrl.substringAfterLast('/')
                            )
                        }
                        val disableAppMenu = action.mode == STOpenFileAction.Mode.MODAL
                        val showTitleBar = action.isShowTitleBar
                        val showStatusBar = showTitleBar || action.isShowStatusBar
                        val showNavigation = action.isShowNavigation
                        val showAppLogo = action.isShowAppLogo
                        val issue = pagerAdapter?.issue
                            ?: return
                        val bundle = createWebFragmentBundle(issue)
                        val webFragmentContext = WebFragmentContext(bundle)
                        val fragment: Fragment = WebFragment()
                        fragment.arguments = WebFragmentArgs(
                            uri.toString(),
                            null,
                            "",
                            showTitleBar,
                            showAppLogo,
                            showStatusBar,
                            showNavigation,
                            false,
                            disableAppMenu,
                            webFragmentContext
                        ).toBundle()
                        var parent: Fragment? = parentFragment
                        while (parent != null && parent !is ContentLoaderFragment) {
                            parent = parent.parentFragment
                        }
                        (parent as ContentLoaderFragment?)?.showOverlayFragment(fragment)
                    }

                    STOpenFileAction.Target.EXTERNAL -> {
                        if (uri.scheme.isNullOrBlank()) {
                            val localUri =
                                LocalFileUriProvider.getFileUri(
                                    context,
                                    contentKeyOf(contentId),
                                    fileUrl.substringAfterLast('/')
                                )
                            openExternalUrl(localUri)
                        } else {
                            openExternalUrl(uri)
                        }
                    }

                    else -> {}
                }
            }
        }
    }

    override fun getContentPresenter(): ContentPresenter {
        return presenterContext.contentPresenter
    }

    /**
     * Switches to the main thread because drawing the view must happen there.
     */
    override suspend fun getScreenshotOfCurrentPage(): Bitmap? {
        return withContext(Dispatchers.Main) {
            createScreenshot()
        }
    }

    /**
     * Checks patterns in a fixed order and returns whether the URL was consumed. Share and issue
     * share apply only while the menu is available; otherwise the URL falls through to the later
     * checks. Page id, alias and index URLs count as handled even if the page is missing, while a
     * non-numeric index returns false. The TOC opens only with more than one navigation node. Page
     * share returns the shareByAlias result. Anything else goes to handleJumpToElementAction.
     */
    override suspend fun handleActionUrl(actionUrl: ActionUrl): Boolean {
        val uri = actionUrl.uri
        val actionUrlString = uri.toString()
        val pageIdMatcher = ActionUrlPatterns.PAGE_ID.matcher(actionUrlString)
        val pageAliasMatcher = ActionUrlPatterns.PAGE_ALIAS.matcher(actionUrlString)
        val pageIndexMatcher = ActionUrlPatterns.PAGE_INDEX.matcher(actionUrlString)
        val bookmarkMatcher = ActionUrlPatterns.BOOKMARK_ADD.matcher(actionUrlString)
        val pageShareMatcher = ActionUrlPatterns.SHARE_PAGE.matcher(actionUrlString)
        val issueShareMatcher = ActionUrlPatterns.SHARE_ISSUE.matcher(uri.toString())
        val shareMatcher = ActionUrlPatterns.SHARE.matcher(uri.toString())
        val contentBundle = issuePagerConfiguration.contentBundle
        val contentIndex = contentBundle.index
        return if (shareMatcher.matches() && isMenuAvailable()) {
            val issue = pagerAdapter?.issue
            val content = getCurrentContent()
            if (issue != null && content != null) {
                shareContent(
                    issue,
                    content
                )
            }
            true
        } else if (issueShareMatcher.matches() && issuePagerConfiguration.isSharingEnabled && isMenuAvailable()) {
            val issue = pagerAdapter?.issue
            issue?.let {
                shareIssue(it)
            }

            true
        } else if (pageAliasMatcher.matches()) {
            val alias = pageAliasMatcher.group(1)
            val page = contentIndex.findContentByAlias(alias)
            if (page != null) {
                openPage(page)
            }
            true
        } else if (pageIndexMatcher.matches()) {
            pageIndexMatcher
                .group(1)
                ?.toIntOrNull()
                ?.let { position ->

                    val page = contentIndex.findContentByPageIndex(position)
                    if (page != null) {
                        openPage(page)
                    }
                    true
                } ?: false
        } else if (pageIdMatcher.matches()) {
            val pageId = pageIdMatcher.group(1)
            val page = contentIndex.findContentById(pageId)
            if (page != null) {
                openPage(page)
            }
            true
        } else if (ActionUrlPatterns.TOC.matcher(actionUrlString).matches()) {
            val navigation = ContentBundleUtils.getNavigation(contentBundle)
            if (navigation != null && navigation.navigationNodes.size > 1) {
                showTocPopup()
            } else {
                logger.logInfo { "No ToC available for: " + issuePagerConfiguration.issueName }
            }
            true
        } else if (pageShareMatcher.matches()) {
            val alias = pageShareMatcher.group(1)
            alias != null && shareByAlias(
                getCurrentContent(),
                alias
            )
        } else if (bookmarkMatcher.matches()) {
            addBookmark()
            true
        } else {
            handleJumpToElementAction(uri)
        }
    }

    override fun onRestoreClicked() {
        viewModel.restorePurchases()
    }

    /**
     * Notifies the view model, then tracks the preview end and the publication info.
     */
    override fun onPreviewEnd() {
        viewModel.onPreviewEnd()
        trackingManager.trackActionEvent(PreviewEndEvent(contentId, contentName))
        trackingManager.trackActionEvent(PublicationInfoEvent(issuePagerConfiguration.publicationInfo))
    }

    /**
     * The index extra is a bundle page index, not a pager position; a missing extra, a negative
     * value or an unknown page is ignored.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            data?.apply {
                if (hasExtra("index")) {
                    val contentIndex = getIntExtra("index", -1)
                    if (contentIndex > -1) {
                        val content = contentBundle.index
                            .findContentByPageIndex(contentIndex)
                        if (content != null) {
                            openPage(content)
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-derives the size and position of an open TOC popup from the new display metrics.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val currentWindow = tocPopupWindow
        if (currentWindow != null) {
            val popupDimensions = getPopupDimensions()
            currentWindow.update(
                getPopupPosition(popupDimensions),
                popupDimensions
            )
        }
    }

    /**
     * Picks the purchased or not-purchased URL from the configuration, reads its display options
     * from the URL itself, and disables the app menu for embedded display.
     */
    override fun openPurchaseInfo(purchased: Boolean) {
        val config = presenterContext.config
        val targetUri = Uri.parse(
            if (purchased) {
                config.purchasedUrl
            } else {
                config.notPurchasedUrl
            }
        )
        val options = DynamicResourcesActionUrlParser.parse(
            ActionUrl(targetUri),
            false,
            true
        )
        val disableAppMenu = options.displayMode == DisplayMode.EMBEDDED
        openWebPage(
            targetUri,
            options.isShowTitleBar,
            options.isShowAppLogo,
            options.isShowStatusBar,
            options.isShowNavigation,
            disableAppMenu,
            false
        )
    }

    /**
     * Keeps the saved Bundle for setIssue and builds the adapter before any view exists, using the
     * injected factory.
     */
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedState = savedInstanceState
        setHasOptionsMenu(true)
        pagerAdapter = IssuePagerAdapter(
            this,
            storytellingFragmentFactory
        )
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val rect = Rect()
        childFragmentManager.fragments
            .forEach { f ->
                (f as? StorytellingFragment)?.updateVisibleArea(rect)
            }
    }

    /**
     * Invalidating the activity menu recreates it, so the previous items' state is carried over
     * before the fields are replaced: the custom item keeps its visibility, and the bookmark item
     * keeps its visibility and icon. Share and TOC start hidden until onPrepareOptionsMenu shows
     * them. The bookmark item starts disabled until its state is collected. When
     * custom_menu_item_enabled is false, customMenuItem is not set and its updates are skipped.
     */
    @Suppress("DEPRECATION")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(
            /* menuRes = */ R.menu.issue_pager,
            /* menu = */ menu
        )

        if (resources.getBoolean(R.bool.custom_menu_item_enabled)) {
            val currentCustomMenuItem = customMenuItem
            menu.findItem(R.id.menu_custom).let { item ->
                item.isVisible = currentCustomMenuItem?.isVisible ?: false
                setMenuItemIcon(
                    item,
                    R.bool.custom_action_custom_icon_enabled,
                    R.drawable.ic_custom_action,
                    R.drawable.ic_custom_action_custom
                )
                customMenuItem = item
            }
        }

        menu.findItem(R.id.menu_share).let { item ->
            item.isVisible = false
            setMenuItemIcon(
                item,
                R.bool.share_custom_icon_enabled,
                R.drawable.ic_share,
                R.drawable.ic_share_custom
            )
            shareMenuItem = item
        }

        val currentBookmarkMenuItem = bookmarkMenuItem
        menu.findItem(R.id.menu_bookmark).let { item ->
            item.isEnabled = false
            item.isVisible = currentBookmarkMenuItem?.isVisible
                ?: (issuePagerConfiguration.isBookmarksEnabled && !issuePagerConfiguration.isPreview)
            if (currentBookmarkMenuItem != null) {
                item.setIcon(currentBookmarkMenuItem.icon)
            } else {
                setMenuItemIcon(
                    item,
                    R.bool.bookmark_custom_icon_enabled,
                    R.drawable.ic_bookmark_add,
                    R.drawable.ic_bookmark_add_custom
                )
            }
            bookmarkMenuItem = item
        }
        menu.findItem(R.id.menu_toc).let { item ->
            item.isVisible = false
            setMenuItemIcon(
                item,
                R.bool.toc_custom_icon_enabled,
                R.drawable.ic_toc,
                R.drawable.ic_toc_custom
            )
            tocMenuItem = item
        }
    }

    override fun getComponent(): StorytellingInjector {
        return issuePagerFragmentComponent
    }

    override fun onStorytellingFragmentRemoved(fragment: StorytellingFragment) {
    }

    /**
     * Cancels the menu scope for good; view destruction only cancels its children.
     */
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Stops the bookmark-state collection before the view goes.
     */
    override fun onDestroyView() {
        job.cancelChildren()
        super.onDestroyView()
    }
}
