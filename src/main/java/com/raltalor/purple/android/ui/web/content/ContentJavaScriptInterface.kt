/*
 * Exposes the device's downloaded contents to a page as promise-based calls for listing, pruning,
 * downloading, pausing and opening. Each call parses its JSON params and rejects the promise when
 * a required field is missing. Otherwise it delegates to the issue content manager, the content
 * repository or the catalog database. Listing fans out through LocalContentsLoader, which calls
 * back into localContents and previewContents. Opening hands the parsed request to the openContent
 * callback that the hosting fragment supplies.
 */
package com.raltalor.purple.android.ui.web.content

import android.webkit.JavascriptInterface
import android.webkit.WebView
import app.catalog.db.CatalogDatabase
import app.catalog.db.DatabaseCatalogPreviewIssue
import app.content.ContentRepository
import catalog.IssueEntry
import com.google.gson.annotations.SerializedName
import com.raltalor.purple.android.kiosk.IssueContentManager
import com.raltalor.purple.android.kiosk.OpenContentParams
import com.raltalor.purple.android.kiosk.OpenContentParams.InitialPageInfo.InitialElementInfo
import com.raltalor.purple.android.ui.web.BaseJavaScriptInterface
import com.raltalor.purple.android.ui.web.JavaScriptApiUtil
import contents.LocalContent
import contents.toLocalContent
import dispatchers.DefaultDispatcherProvider
import dispatchers.DispatcherProvider
import kotlinx.coroutines.coroutineScope
import legacycatalog.Issue

/**
 * A JavaScript interface for the contents on the device: listing, downloading and opening them.
 *
 * [openContent] opens the issues the page asks for (the app shows them in the issue pager).
 */
internal class ContentJavaScriptInterface(
    webView: WebView,
    val dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    private val issueContentManager: IssueContentManager,
    private val contentRepository: ContentRepository,
    catalogDatabase: CatalogDatabase,
    private val openContent: (OpenContentParams) -> Unit
) : BaseJavaScriptInterface(webView, dispatchers) {

    /**
     * Public so that LocalContentsLoader can load the catalog's preview issues.
     */
    val catalogRepository = catalogDatabase.previewRepository()

    private val bundleDao = catalogDatabase.bundleDao()

    private val issueLookup = catalogDatabase.issueLookup()

    /**
     * Resolves with the downloaded issues, posts and bundles, and the catalog's preview issues.
     */
    @JavascriptInterface
    fun getLocalContents(callbackId: String, params: String?) = launchPromise(webViewScope, callbackId, null) {
        // coroutineScope waits for all of the loader's async jobs and fails as soon as one of them
        // fails, which rejects the promise; the loader itself moves the work onto the IO
        // dispatcher.
        coroutineScope(LocalContentsLoader(this@ContentJavaScriptInterface))
    }

    /**
     * Removes the downloaded contents that are not among the page's `contentIds`.
     */
    @JavascriptInterface
    fun syncLocalContents(callbackId: String, params: String?) = wrap(webViewScope, callbackId) {
        // Only a missing list rejects the promise; an empty list is accepted and removes every
        // downloaded content.
        val contentIds = requireParam(
            JavaScriptApiUtil.parseAs<ContentIdsParams>(params)?.contentIds,
            MissingSyncContentIdsMessage
        )
        // Example: if a, b and c are downloaded and contentIds is [b], then a and c are removed.
        issueContentManager.getContentIds().filter { it !in contentIds }.forEach { issueContentManager.removeContent(it) }
    }

    /**
     * Downloads the catalog's issue or preview issue `contentId`; resolves once it is downloaded or
     * paused.
     */
    @JavascriptInterface
    fun startDownload(callbackId: String, params: String?) = launchPromiseIn(webViewScope, callbackId, dispatchers.io) {
        // A null or blank contentId rejects the promise before any lookup is made.
        val contentId = requireStringParam(
            JavaScriptApiUtil.parseAs<ContentIdParams>(params)?.contentId,
            MissingStartDownloadContentIdMessage
        )
        // Only an Issue is accepted: a lookup that returns null or another type rejects the
        // promise with "Unknown content".
        val issue = issueLookup.findByIssueId(contentId) as? Issue ?: throw IllegalArgumentException("Unknown content $contentId")
        issueContentManager.downloadIssue(issue, silent = false)
    }

    /**
     * Runs on the IO dispatcher like startDownload, but the id check is requireParam, so a blank
     * contentId is passed to cancelDownload instead of being rejected.
     */
    @JavascriptInterface
    fun pauseDownload(callbackId: String, params: String?) = launchPromiseIn(webViewScope, callbackId, dispatchers.io) {
        val contentId = requireParam(
            JavaScriptApiUtil.parseAs<ContentIdParams>(params)?.contentId,
            MissingPauseDownloadContentIdMessage
        )
        contentRepository.cancelDownload(contentId)
    }

    /**
     * Opens the issues `issueIds`, tracked with the origin `tracking.type`, at `initialPage`.
     */
    @JavascriptInterface
    fun open(callbackId: String, params: String?) = wrap(webViewScope, callbackId) {
        val openParams = JavaScriptApiUtil.parseAs<OpenParams>(params)
        // A null or empty issueIds list rejects the promise, which guarantees that the navigation
        // callback's first() finds an element.
        val issueIds = requireParam(
            openParams?.issueIds?.takeIf { it.isNotEmpty() },
            MissingIssueIdsMessage
        )
        val tracking = openParams?.tracking
        val origin = requireStringParam(tracking?.type, MissingTrackingTypeMessage)
        // initialPage is optional; when it names an element, that element must carry a non-blank
        // aliasOrId or the whole call is rejected.
        val initialPage = openParams?.initialPage?.let {
            OpenContentParams.InitialPageInfo(it.id, it.alias, it.pageIndex, it.element?.toInitialElementInfo())
        }
        // Missing tracking properties become an empty map.
        val trackingConfig = OpenContentParams.TrackingConfig(origin, tracking?.properties.orEmpty())
        // Runs on webViewScope's main dispatcher, because wrap adds no context, so the callback is
        // free to navigate.
        openContent(OpenContentParams(issueIds, trackingConfig, initialPage))
    }

    /**
     * The downloaded contents of one [type]: posts and bundles are those the catalog's bundles
     * name, issues are all others.
     */
    internal suspend fun localContents(type: String): List<LocalContent> {
        val bundles = bundleDao.getAllBundles()
        // Maps each bundle's id to BUNDLE and each of its posts' ids to POST; when an id appears
        // in both, POST wins because the right-hand map of + overrides.
        val types = bundles.associate { it.id to LocalContent.BUNDLE } +
            bundles.flatMap { it.posts }.associate { it.id to LocalContent.POST }
        // Example: for a bundle B with posts P1 and P2, the downloaded packages B, P1 and X are
        // typed BUNDLE, POST and ISSUE.
        return issueContentManager.getIssues()
            .filter { (types[it.contentPackage.id] ?: LocalContent.ISSUE) == type }
            .map { it.toLocalContent(type) }
    }

    /**
     * The downloaded package of a preview issue, if any, with its state.
     */
    internal suspend fun previewContents(item: DatabaseCatalogPreviewIssue): IssueEntry? =
        issueContentManager.findContentPackage(item.contentId)?.let {
            // Null when the preview issue has no downloaded package; otherwise the package is
            // paired with the status for its id and version.
            IssueEntry(it, issueContentManager.getContentStatus(it.id, it.version))
        }

    private fun ElementParams.toInitialElementInfo(): InitialElementInfo {
        val elementId = requireStringParam(aliasOrId, MissingElementAliasOrIdMessage)
        // A missing alignment defaults to TOP_LEFT.
        val elementAlignment = alignment ?: ElementAlignment.TOP_LEFT
        // Converts by constant name, so each ElementAlignment name needs a ContentElementAlignment
        // of the same name, or valueOf throws and the promise is rejected.
        return InitialElementInfo(elementId, InitialElementInfo.ContentElementAlignment.valueOf(elementAlignment.name))
    }

    /**
     * Every param field is nullable, so absent JSON keys arrive as null and are then caught by the
     * require checks.
     */
    private data class ContentIdParams(@SerializedName("contentId") val contentId: String?)

    private data class ContentIdsParams(@SerializedName("contentIds") val contentIds: List<String>?)

    private data class OpenParams(
        @SerializedName("issueIds") val issueIds: List<String>?,
        @SerializedName("tracking") val tracking: TrackingParams?,
        @SerializedName("initialPage") val initialPage: InitialPageParams?
    )

    private data class TrackingParams(
        @SerializedName("type") val type: String?,
        @SerializedName("properties") val properties: Map<String, String>?
    )

    private data class InitialPageParams(
        @SerializedName("id") val id: String?,
        @SerializedName("alias") val alias: String?,
        @SerializedName("pageIndex") val pageIndex: Int?,
        @SerializedName("element") val element: ElementParams?
    )

    private data class ElementParams(
        @SerializedName("aliasOrId") val aliasOrId: String?,
        @SerializedName("alignment") val alignment: ElementAlignment?
    )
}
