/*
 * Shows one piece of storytelling content through the engine in BaseStorytellingFragment, with its
 * settings read from an Arguments bundle (configArguments). onCreateView adds the background view
 * and, for preview content, a banner. buildEngineConfig takes the subclass's base config and adds
 * the fit strategy, the script and a "_metadata" JavaScript interface. Engine callbacks are then
 * passed on to the parent fragment when it implements StorytellingCallback, and onContentLoaded
 * goes to a ContentLoadedListener parent. Subclasses supply the base engine config and the
 * metadata manager.
 */
package com.raltalor.purple.android.presenter.storytelling

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.raltalor.purple.android.R
import bridge.BridgeOptions
import colors.ColorParser
import com.raltalor.purple.android.commons.bundle.Content
import com.raltalor.purple.android.commons.bundle.ContentBundleUtils
import com.raltalor.purple.android.lifecycle.launchWithLifecycle
import com.raltalor.purple.android.ui.web.metadata.MetadataJavascriptInterface
import com.raltalor.purple.storytellingengine.android.BaseStorytellingFragment
import com.raltalor.purple.storytellingengine.android.StorytellingEngine
import com.raltalor.purple.storytellingengine.android.StorytellingEngineConfig
import com.raltalor.purple.storytellingengine.android.StorytellingLog
import com.raltalor.purple.storytellingengine.android.widget.action.WidgetAction
import kotlinx.coroutines.delay
import metadata.MetadataManager
import org.slf4j.LoggerFactory
import presenter.ContentLoadedListener
import presenter.StorytellingCallback
import urls.UrlUtils
import utils.BundleUtils
import utils.FitStrategyUtils
import views.ViewUtils
import widgets.ContainerWidget
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A [BaseStorytellingFragment] which will communicate with its parent fragment if the parent implements
 * [StorytellingCallback] or [ContentLoadedListener].
 *
 * Will show a banner if the content is a preview content.
 */
public abstract class StorytellingFragment : BaseStorytellingFragment<StorytellingFragment.Arguments>() {
    /**
     * Set only when onCreateView added a banner, so it stays null for non-preview content and
     * every use is null-safe.
     */
    private var previewBannerView: View? = null

    /**
     * Set in onCreateView and cleared in onContentViewDestroyed. onEngineAttached dereferences it
     * with !!, so the engine must attach between those two calls.
     */
    private var contentBackgroundView: View? = null

    /**
     * When true, onSaveInstanceState skips the base implementation entirely, so the fragment saves
     * no state at all.
     */
    private var saveStateDisabled = false

    /**
     * compareAndSet is evaluated first in onStart, so the first start consumes the flag even in
     * builds where the log is not shown. Later starts never show it.
     */
    private val logShown: AtomicBoolean = AtomicBoolean()

    /**
     * The three texts each have a purchased and a non-purchased variant. The action button passes
     * the same isPurchased value on to the parent's onPreviewAction.
     */
    private fun addPreviewBanner(inflater: LayoutInflater, container: ViewGroup) {
        val isPurchased = configArguments.isPurchasedContent()
        val view = inflater.inflate(R.layout.view_storytelling_preview_banner, container, false)
        val title = view.findViewById<TextView>(R.id.textPreviewTitle)!!
        val text =
            if (isPurchased) R.string.preview_banner_title_purchased else R.string.preview_banner_title
        title.setText(text)
        val hide = view.findViewById<Button>(R.id.buttonPreviewHide)!!
        hide.setOnClickListener { this.hidePreviewBanner(view, it) }
        val hideText =
            if (isPurchased) R.string.preview_banner_hide_purchased else R.string.preview_banner_hide
        hide.setText(hideText)
        val action = view.findViewById<Button>(R.id.buttonPreviewAction)!!
        val actionText =
            if (isPurchased) R.string.preview_banner_action_purchased else R.string.preview_banner_action
        action.setText(actionText)
        action.setOnClickListener { this.onPreviewActionClicked(isPurchased, it) }
        container.addView(view)

        this.previewBannerView = view
    }

    /**
     * Only hides the banner; onResume makes it visible again, so hiding lasts until the next
     * resume.
     */
    private fun hidePreviewBanner(previewBannerView: View, view: View) {
        previewBannerView.visibility = View.GONE
    }

    private fun onPreviewActionClicked(purchased: Boolean, view: View) {
        val parent = parentFragment
        if (parent is StorytellingCallback) {
            parent.onPreviewAction(purchased)
        }
    }

    override fun onStart(storytellingEngine: StorytellingEngine) {
        logger.info("onStart[storytellingEngine={}]", storytellingEngine)
        super.onStart(storytellingEngine)
        // Both switches come from resources: the log appears only if hide_storytelling_log is
        // false and build_environment equals "test" ignoring case, so "Test" also matches.
        val showLog = !resources.getBoolean(R.bool.hide_storytelling_log)
        val testMode = "test"
            .equals(resources.getString(R.string.build_environment), true)
        // for each fragment only one log is allowed:
        if (logShown.compareAndSet(false, true) && testMode && showLog) {
            val log = storytellingEngine.log
            // Messages are read after the 2000 ms delay rather than at start, so entries the
            // engine logs during those two seconds are included. If nothing was logged, no dialog
            // appears.
            launchWithLifecycle(this) {
                delay(2000)
                val messages = log.logMessages
                if (messages.isNotEmpty()) {
                    showLogMessages(messages)
                }
            }
        }
    }

    private fun showLogMessages(messages: List<StorytellingLog.LogMessage?>) {
        // Null entries and null messages are dropped. For example, ["a", null, "b"] gives "a\n-
        // b", which DIALOG_LOG_FORMAT then wraps.
        val message = messages.mapNotNull { it?.message }.joinToString("\n- ")
        AlertDialog.Builder(requireActivity(), R.style.AppTheme_Dialog_Alert)
            .setMessage(getString(R.string.DIALOG_LOG_FORMAT, message))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    override fun onContentViewDestroyed() {
        super.onContentViewDestroyed()
        this.contentBackgroundView = null
    }

    /**
     * Applies the root style's background colour, removes the loading indicator and only then
     * tells the parent the engine is ready.
     */
    override fun onEngineAttached(storytellingEngine: StorytellingEngine) {
        super.onEngineAttached(storytellingEngine)
        val rootWidgetController = storytellingEngine.rootWidgetController!!
        // The root widget controller must exist and its widget must be a ContainerWidget,
        // otherwise this throws.
        val rootWidget = rootWidgetController.widget as ContainerWidget
        val style = rootWidget.style
        if (style != null) {
            val color = ColorParser.parse(style.backgroundColor)
            // A parse result of 0 is treated as "no colour", so a fully transparent colour
            // (Color.TRANSPARENT is 0) never replaces the background set from the arguments.
            if (color != 0) {
                this.contentBackgroundView!!.setBackgroundColor(color)
            }
        }
        this.hideLoadingIndicator()
        val parent = parentFragment
        if (parent is StorytellingCallback) {
            parent.onEngineReady()
        }
    }

    /**
     * The base handling runs before the parent is told, and the same order holds for onFileLoaded.
     */
    override fun onLoadError(filename: String, e: Throwable) {
        super.onLoadError(filename, e)
        val parent = parentFragment
        if (parent is StorytellingCallback) {
            parent.onContentLoadError()
        }
    }

    override fun onFileLoaded(filename: String, storytellingEngine: StorytellingEngine) {
        super.onFileLoaded(filename, storytellingEngine)
        val parent = parentFragment
        if (parent is StorytellingCallback) {
            parent.onContentFileLoaded()
        }
    }

    override fun onResume() {
        super.onResume()
        // The content must be present. The banner is re-shown on every resume; previewBannerView
        // is null when no banner was added, so nothing happens then.
        if (configArguments.getContent()!!.isPreviewContent) {
            previewBannerView?.visibility = View.VISIBLE
        }
    }

    protected abstract fun createConfigBuilder(): StorytellingEngineConfig

    override fun saveExtraState(outState: Bundle) { }

    /**
     * Built fresh each time the engine asks for the "_metadata" interface, with a new metadata
     * manager from the subclass.
     */
    private fun createMetadataInterface(
        content: Content,
        configArguments: Arguments,
        webView: WebView
    ): MetadataJavascriptInterface {
        val metadataManager = createMetadataHandler()
        val jsInterface = MetadataJavascriptInterface(webView, BridgeOptions(), metadataManager)
        jsInterface.putMetadata("page_id", content.id)
        jsInterface.putMetadata("page_alias", content.alias)
        jsInterface.putMetadata("page_title", ContentBundleUtils.toDisplayString(content.titles))
        jsInterface.putMetadata("page_index", content.pageIndex.toString())
        // Only the last path segment of the target URL is exposed; for example,
        // ".../pages/page3.html" gives "page3.html".
        jsInterface.putMetadata("page_filename", Uri.parse(content.targetUrl).lastPathSegment)
        val contentMetadata = configArguments.getContentMetadata()
        // The caller's extra metadata is put after the built-in page_* entries. Bundle.getString
        // returns null for a key whose value is not a String.
        for (key in contentMetadata.keySet()) {
            jsInterface.putMetadata(key, contentMetadata.getString(key))
        }
        return jsInterface
    }

    override fun createArguments(arguments: Bundle): Arguments {
        return Arguments(arguments)
    }

    /**
     * The content identifier is the normalized target URL, so the content must be non-null.
     */
    override fun getContentIdentifier(): String {
        return UrlUtils.normalize(configArguments.getContent()!!.targetUrl)
    }

    protected abstract fun createMetadataHandler(): MetadataManager

    public fun setSaveStateDisabled(saveStateDisabled: Boolean) {
        this.saveStateDisabled = saveStateDisabled
    }

    public fun getContent(): Content? {
        return configArguments.getContent()
    }

    override fun shouldShowLoadingIndicator(): Boolean {
        return configArguments.isLoadingIndicator()
    }

    /**
     * bringToFront keeps the banner drawn above its sibling views in the container once the
     * content has loaded.
     */
    override fun onContentLoaded() {
        super.onContentLoaded()
        previewBannerView?.bringToFront()
        val parent = parentFragment
        if (parent is ContentLoadedListener) {
            parent.onContentLoaded(this)
        }
    }

    override fun onAction(action: WidgetAction) {
        // Only actions that ask for it reach the parent, and the parent sees them before the base
        // class handles them.
        if (action.shouldNotifyParent()) {
            val parent = this.parentFragment
            if (parent is StorytellingCallback) {
                parent.onWidgetAction(action)
            }
        }
        super.onAction(action)
    }

    override fun buildEngineConfig(): StorytellingEngineConfig {
        // Starts from a copy-builder of the subclass's config, so the additions below do not
        // change that config object.
        val builder = this.createConfigBuilder().newBuilder()
        val args = this.configArguments
        val content = requireNotNull(args.getContent())
        val fitStrategy = content.contentsFitStrategy
        // A null or blank fit strategy, such as "  ", keeps the builder's existing setting.
        if (fitStrategy != null && fitStrategy.isNotBlank()) {
            builder.setContentsFitStrategy(FitStrategyUtils.parse(content.contentsFitStrategy))
        }
        builder.addScript(R.raw.storytelling_script)
        // The lambda receives the WebView the interface will be bound to, so each WebView gets its
        // own interface instance.
        builder.addJavascriptInterface("_metadata") { createMetadataInterface(content, args, it) }
        builder.setWebViewId(R.id.webviewStorytelling)

        return builder.build()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        if (!saveStateDisabled) {
            super.onSaveInstanceState(outState)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base view must be a ViewGroup, because the banner is added to it as a child.
        val view = super.onCreateView(inflater, container, savedInstanceState) as ViewGroup
        val args = this.configArguments
        val content = args.getContent()!!
        // The banner needs both the content's own preview flag and the preview flag in the
        // arguments; either one alone is not enough.
        if (content.isPreviewContent && args.isPreviewContent()) {
            addPreviewBanner(inflater, view)
        }

         // The layout must contain contentBackground. Its initial colour comes from the arguments,
         // and onEngineAttached may later replace it with the style's colour.
         val contentBackground: View = view.findViewById(R.id.contentBackground)!!
         contentBackground.setBackgroundColor(args.getBackgroundColor())
         this.contentBackgroundView = contentBackground

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewUtils.applyColor(rootView, R.color.storytelling_background)
    }

    /**
     * Round-trips through a Bundle: the Bundle constructor reads every field that toBundle writes,
     * under the same keys.
     */
    public class Arguments : BaseStorytellingFragment.ConfigArguments {

        private var content: Content? = null
        /**
         * Defaults to true here, but the Bundle constructor reads it with getBoolean's default of
         * false, so a bundle without the key turns the indicator off.
         */
        private var loadingIndicator = true
        private val contentMetadata: Bundle = Bundle()
        private var backgroundColor = 0
        private var previewContent: Boolean = false
        private var purchasedContent: Boolean = false

        public constructor() : super()

        /**
         * A missing background colour defaults to Color.TRANSPARENT, and missing preview or
         * purchased flags default to false.
         */
        public constructor(wrapped: Bundle) : super(wrapped) {
            this.content = wrapped.getParcelable(ARGUMENT_CONTENT)
            this.loadingIndicator = wrapped.getBoolean(ARGUMENT_LOADING_INDICATOR)
            this.backgroundColor = wrapped.getInt(ARGUMENT_BACKGROUND_COLOR, Color.TRANSPARENT)
            this.previewContent = wrapped.getBoolean(ARGUMENT_PREVIEW_CONTENT, false)
            // The metadata is copied entry by entry into the arguments' own bundle, so later
            // changes to the wrapped bundle are not seen.
            contentMetadata.clear()
            contentMetadata.putAll(wrapped.getBundle(ARGUMENT_CONTENT_METADATA))
            this.purchasedContent =
                wrapped.getBoolean(ARGUMENT_PURCHASED_CONTENT, false)
        }

        override fun toBundle(): Bundle {
            val bundle = super.toBundle()
            bundle.putParcelable(ARGUMENT_CONTENT, content)
            bundle.putBoolean(ARGUMENT_LOADING_INDICATOR, loadingIndicator)
            bundle.putInt(ARGUMENT_BACKGROUND_COLOR, backgroundColor)
            bundle.putBoolean(ARGUMENT_PREVIEW_CONTENT, previewContent)
            bundle.putBundle(ARGUMENT_CONTENT_METADATA, contentMetadata)
            bundle.putBoolean(ARGUMENT_PURCHASED_CONTENT, purchasedContent)
            return bundle
        }

        /**
         * Returns this so it can be chained, unlike the other setters.
         */
        public fun withContent(content: Content?): Arguments {
            this.content = content
            return this
        }

        /**
         * Replaces all entries rather than merging, and copies them, so the caller can keep
         * changing its own bundle.
         */
        public fun setContentMetadata(contentMetadata: Bundle) {
            this.contentMetadata.clear()
            this.contentMetadata.putAll(contentMetadata)
        }

        public fun setBackgroundColor(backgroundColor: Int) {
            this.backgroundColor = backgroundColor
        }

        public fun getBackgroundColor(): Int {
            return this.backgroundColor
        }

        public fun setPreviewContent(previewContent: Boolean) {
            this.previewContent = previewContent
        }

        public fun getContent(): Content? {
            return content
        }

        public fun setPurchasedContent(purchasedContent: Boolean) {
            this.purchasedContent = purchasedContent
        }

        public fun isPreviewContent(): Boolean {
            return previewContent
        }

        public fun getContentMetadata(): Bundle {
            return contentMetadata
        }

        public fun isLoadingIndicator(): Boolean {
            return loadingIndicator
        }

        public fun isPurchasedContent(): Boolean {
            return purchasedContent
        }

        /**
         * Content is compared with equals, null matching only null. The metadata bundles are
         * compared through BundleUtils.bundlesEqual rather than Bundle's identity equality.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false

            val arguments = other as Arguments
            if (loadingIndicator != arguments.loadingIndicator) return false
            if (previewContent != arguments.previewContent) return false
            if (purchasedContent != arguments.purchasedContent) return false
            if (backgroundColor != arguments.backgroundColor) return false
            val contentEquals = if (content != null) content == arguments.content else arguments.content == null
            return contentEquals && BundleUtils.bundlesEqual(
                contentMetadata,
                arguments.contentMetadata
            )
        }

        /**
         * contentMetadata is hashed by its keys, as equals compares its entries.
         */
        override fun hashCode(): Int {
            var result = if (content != null) content.hashCode() else 0
            result = 31 * result + if (loadingIndicator) 1 else 0
            result = 31 * result + if (previewContent) 1 else 0
            result = 31 * result + contentMetadata.keySet().hashCode()
            result = 31 * result + if (purchasedContent) 1 else 0
            // A 31-multiplier chain over each field that equals checks, so arguments that are
            // equal get the same hash.
            result = 31 * result + backgroundColor
            return result
        }

        public companion object {
            private const val ARGUMENT_LOADING_INDICATOR = "ARGUMENT_LOADING_INDICATOR"
            private const val ARGUMENT_CONTENT = "ARGUMENT_CONTENT"
            private const val ARGUMENT_CONTENT_METADATA = "ARGUMENT_CONTENT_METADATA"
            private const val ARGUMENT_PREVIEW_CONTENT = "ARGUMENT_PREVIEW_CONTENT"
            private const val ARGUMENT_PURCHASED_CONTENT = "ARGUMENT_PURCHASED_CONTENT"
            private const val ARGUMENT_BACKGROUND_COLOR = "ARGUMENT_BACKGROUND_COLOR"
        }
    }

    public companion object {

        private val logger = LoggerFactory.getLogger(StorytellingFragment::class.java)

    }
}
