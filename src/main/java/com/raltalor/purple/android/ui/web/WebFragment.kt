/*
 * Hosts one web page in a WebView built in code: the page named by the url navigation argument, or
 * the configured base URL when that argument is empty. Dependencies are injected in onAttach,
 * before onCreateView builds the WebView. onCreateView then registers the five JavaScript
 * interfaces under their window names and only after that loads the page. The interfaces share the
 * injected services and the app scope. Opening content from the page navigates to the content
 * loader fragment.
 */
package com.raltalor.purple.android.ui.web

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import app.catalog.db.CatalogDatabase
import app.content.ContentRepository
import bridge.BridgeOptions
import com.raltalor.purple.android.HasPurpleActivityComponent
import com.raltalor.purple.android.R
import com.raltalor.purple.android.config.ConfigProvider
import com.raltalor.purple.android.presenter.storytelling.ContentLoaderFragmentArgs
import com.raltalor.purple.android.kiosk.IssueContentManager
import com.raltalor.purple.android.kiosk.purchases.PurchaseController
import com.raltalor.purple.android.kiosk.purchases.SubscriptionCodeRepository
import com.raltalor.purple.android.tracking.TrackingManager
import com.raltalor.purple.android.ui.web.content.ContentJavaScriptInterface
import com.raltalor.purple.android.ui.web.metadata.MetadataJavascriptInterface
import com.raltalor.purple.android.ui.web.state.StateJavaScriptInterface
import com.raltalor.purple.android.ui.web.store.StoreJavaScriptInterface
import com.raltalor.purple.android.ui.web.tracking.TrackingJavaScriptInterface
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import metadata.MetadataManager

/**
 * A web page in a WebView: the kiosk page (the app's start screen) when its url argument is
 * empty, or the page it is opened with. The page reaches the app through the state, tracking,
 * content, store and metadata JavaScript interfaces.
 */
class WebFragment : Fragment() {

    @Inject
    lateinit var configProvider: ConfigProvider

    @Inject
    lateinit var appScope: CoroutineScope

    @Inject
    lateinit var trackingManager: TrackingManager

    @Inject
    lateinit var issueContentManager: IssueContentManager

    @Inject
    lateinit var contentRepository: ContentRepository

    @Inject
    internal lateinit var catalogDatabase: CatalogDatabase

    @Inject
    lateinit var purchaseController: PurchaseController

    @Inject
    lateinit var subscriptionCodeRepository: SubscriptionCodeRepository

    @Inject
    lateinit var metadataManager: MetadataManager

    private val args by navArgs<WebFragmentArgs>()

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is null whenever the fragment has no
     * view.
     */
    var webView: WebView? = null
        private set

    /**
     * Injection has to run here, before onCreateView reads the lateinit fields; the cast throws if
     * the context does not implement HasPurpleActivityComponent.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as HasPurpleActivityComponent).purpleActivityComponent.inject(this)
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).also { view ->
            webView = view
            view.settings.javaScriptEnabled = true
            // With a client set, links the page follows load in this WebView instead of being
            // handed to another app.
            view.webViewClient = WebViewClient()
            // Every interface is added before loadUrl because a WebView only exposes an added
            // object to pages loaded after it was added; the second argument is the name the page
            // calls it by.
            view.addJavascriptInterface(StateJavaScriptInterface(view, appCoroutineScope = appScope), "_state")
            view.addJavascriptInterface(TrackingJavaScriptInterface(view, trackingManager = trackingManager), "_tracking")
            // first() finds an element because open rejects an empty issueIds list before calling
            // this callback, and the callback runs on the interface's main-dispatcher scope, so it
            // can navigate.
            view.addJavascriptInterface(
                ContentJavaScriptInterface(
                    view,
                    issueContentManager = issueContentManager,
                    contentRepository = contentRepository,
                    catalogDatabase = catalogDatabase
                ) { params -> findNavController().navigate(R.id.contentLoaderFragment, ContentLoaderFragmentArgs(params.issueIds.first(), "KioskContentPresenter", params).toBundle()) },
                "_content"
            )
            view.addJavascriptInterface(
                StoreJavaScriptInterface(view, purchaseController = purchaseController, subscriptionCodeRepository = subscriptionCodeRepository),
                "_store"
            )
            view.addJavascriptInterface(MetadataJavascriptInterface(view, BridgeOptions(), metadataManager), "_metadata")
            // An empty url argument falls back to configProvider.appBaseUrl.
            view.loadUrl(args.url.ifEmpty { configProvider.appBaseUrl })
        }

    /**
     * Drops the reference so the fragment does not hold the destroyed WebView; each interface
     * cancels its own coroutines when the view leaves its window.
     */
    override fun onDestroyView() {
        webView = null
        super.onDestroyView()
    }
}
