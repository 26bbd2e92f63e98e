/*
 * Serves the reader screen for the issue named in the pager configuration. issueFlow looks the
 * issue up on each collection and fails when none is found. Bookmarks are stored per issue id and
 * page index, each new one with a PNG screenshot under filesDir/bookmarks. downloadFile fetches a
 * URL into a cache file. purchase hands the issue's product to the purchase controller and
 * publishes the result in purchaseOutcome.
 */
package com.raltalor.purple.android.presenter.storytelling

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.content.IssueLookup
import app.logging.LoggerHolder
import com.raltalor.purple.android.commons.bundle.Content
import com.raltalor.purple.android.commons.bundle.ContentBundleUtils
import com.raltalor.purple.android.kiosk.purchases.PurchaseController
import com.raltalor.purple.android.kiosk.purple.billing.BillingException
import com.raltalor.purple.android.presenter.ContentPresenter
import com.raltalor.purple.storytellingengine.android.StorytellingState
import database.migrations.BookmarkEntity
import database.migrations.BookmarksDatabase
import java.io.File
import java.io.IOException
import java.util.UUID
import javax.inject.Inject
import javax.inject.Provider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import legacycatalog.Issue
import okhttp3.OkHttpClient
import okhttp3.Request
import outcome.Outcome
import pager.IssuePagerConfiguration
import products.PurchaseInfo
import toc.TocConfiguration

/**
 * The reader's data: the issue, its contents' configuration, the bookmarks of its pages, the files
 * its pages print and the purchase of a previewed issue.
 */
class IssuePagerFragmentViewModel @Inject constructor(
    val configuration: IssuePagerConfiguration,
    tocConfiguration: TocConfiguration,
    private val issueLookup: IssueLookup,
    private val bookmarksDatabase: BookmarksDatabase,
    private val purchaseController: PurchaseController,
    private val contentPresenter: ContentPresenter,
    private val okHttpClient: OkHttpClient,
    private val application: Application,
    private val activity: Provider<Activity>,
) : ViewModel() {

    companion object : LoggerHolder()

    /**
     * Both actions insert a bookmark when none exists for the page; they differ only when one
     * does.
     */
    enum class BookmarkAction { ADD_ALWAYS, TOGGLE }

    /**
     * checkNotNull throws IllegalStateException into the collector when the lookup gives null or
     * no Issue.
     */
    val issueFlow: Flow<Issue> = flow {
        emit(checkNotNull(issueLookup.findByIssueId(configuration.issueId) as? Issue) { "No issue ${configuration.issueId}" })
    }

    val tocConfigurationFlow: Flow<TocConfiguration> = flowOf(tocConfiguration)

    private val purchase = MutableStateFlow<Outcome<PurchaseInfo, BillingException>?>(null)

    /** The outcome of the last purchase, null before the first. */
    val purchaseOutcome: StateFlow<Outcome<PurchaseInfo, BillingException>?> = purchase

    private val bookmarkDao get() = bookmarksDatabase.bookmarkDao()

    fun isBookmarked(content: Content): Flow<Boolean> = bookmarkDao.observeIsBookmarked(configuration.issueId, content.pageIndex)

    /** Adds the page's bookmark with its screenshot and state; TOGGLE removes one that exists. */
    fun updateBookmark(issue: Issue, content: Content?, screenshot: Bitmap?, action: BookmarkAction, state: StorytellingState) {
        content ?: return
        viewModelScope.launch {
            // An existing bookmark for this issue and page index stops any insert, whatever the
            // action.
            val existing = bookmarkDao.find(configuration.issueId, content.pageIndex)
            if (existing != null) {
                if (action == BookmarkAction.TOGGLE) {
                    bookmarkDao.delete(existing)
                    // The thumbnail file is deleted after the row, and only when a path was
                    // stored.
                    existing.thumbnailPath?.let { File(it).delete() }
                }
                return@launch
            }
            // The random id names both the row and its thumbnail file, which is the id plus .png.
            val id = UUID.randomUUID().toString()
            // A missing screenshot or a failed save leaves thumbnailPath null, and the bookmark is
            // still inserted.
            val thumbnail = screenshot?.let { saveThumbnail(id, it) }
            // sharingEnabled is true for any sharing entry, even one with null text and url;
            // customData defaults to an empty JSON object.
            bookmarkDao.insert(
                BookmarkEntity(
                    id = id,
                    issueId = configuration.issueId,
                    contentName = issue.title,
                    section = ContentBundleUtils.toDisplayString(content.sections),
                    title = ContentBundleUtils.toDisplayString(content.titles),
                    page = content.pageIndex,
                    pageLabel = content.pageLabel,
                    thumbnailPath = thumbnail?.path,
                    presenter = contentPresenter.name,
                    state = state.toBytes(),
                    created = System.currentTimeMillis(),
                    pageId = content.id,
                    pageAlias = content.alias,
                    sharingEnabled = content.sharing != null,
                    sharingText = content.sharing?.text,
                    sharingUrl = content.sharing?.url,
                    customData = content.customData ?: "{}",
                )
            )
        }
    }

    /**
     * Runs on the IO dispatcher and creates the bookmarks directory when it is missing; PNG is
     * lossless, so the quality of 100 does not change the output.
     */
    private suspend fun saveThumbnail(id: String, screenshot: Bitmap): File? = withContext(Dispatchers.IO) {
        try {
            File(application.filesDir, "bookmarks").apply { mkdirs() }.resolve("$id.png").also { file ->
                file.outputStream().use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        } catch (e: IOException) {
            // Only an IOException is caught; it is logged and null is returned.
            logger.logWarnWithThrowable(e) { "Could not save the bookmark's screenshot" }
            null
        }
    }

    /** Downloads the file into the cache; call it off the main thread. */
    fun downloadFile(url: String): File {
        // execute() blocks until the response arrives, and use closes the response on every path,
        // including the ones that throw.
        okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            // Each call creates a new file in the cache directory, named with the prefix print and
            // the suffix .pdf.
            val file = File.createTempFile("print", ".pdf", application.cacheDir)
            file.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
            return file
        }
    }

    /** Buys the previewed issue's product. */
    fun purchase() {
        viewModelScope.launch {
            // The issue id itself serves as the product id when the issue is missing or has no
            // productId.
            val productId = (issueLookup.findByIssueId(configuration.issueId) as? Issue)?.productId ?: configuration.issueId
            // The activity is taken from its provider only when the purchase runs.
            purchase.value = purchaseController.purchase(activity.get(), productId)
        }
    }

    fun restorePurchases() {
        viewModelScope.launch { purchaseController.update(true) }
    }

    fun onPreviewEnd() {
        logger.logInfo { "Preview of ${configuration.issueId} ended" }
    }
}
