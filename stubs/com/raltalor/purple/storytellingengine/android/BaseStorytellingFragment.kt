// Stand-in for the storytelling engine (a renderer, not rebuilt here): its base page fragment shows
// the page's HTML file from the content package in a WebView, adds the configured script and
// JavaScript interfaces, and passes the engine's callbacks to the subclass.
package com.raltalor.purple.storytellingengine.android

import android.annotation.SuppressLint
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.raltalor.purple.android.R
import com.raltalor.purple.storytellingengine.android.widget.action.STActionUrlAction
import com.raltalor.purple.storytellingengine.android.widget.action.STJumpToPageAction
import com.raltalor.purple.storytellingengine.android.widget.action.STOpenActionUrlAction
import com.raltalor.purple.storytellingengine.android.widget.action.WidgetAction
import com.raltalor.purple.storytellingengine.android.widget.stage.JumpToElementAlignment
import java.io.File
import widgets.ContainerWidget

abstract class BaseStorytellingFragment<A : BaseStorytellingFragment.ConfigArguments> : Fragment() {

    lateinit var configArguments: A
        private set

    lateinit var rootView: View
        private set

    private var engine: StorytellingEngine? = null
    private var webView: WebView? = null
    private var loadingIndicator: View? = null
    private var pendingJump: Pair<String?, JumpToElementAlignment>? = null
    private var loaded = false

    protected abstract fun createArguments(arguments: Bundle): A
    protected abstract fun buildEngineConfig(): StorytellingEngineConfig
    protected abstract fun getContentIdentifier(): String
    protected abstract fun shouldShowLoadingIndicator(): Boolean
    protected abstract fun saveExtraState(outState: Bundle)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configArguments = createArguments(requireArguments())
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val config = buildEngineConfig()
        val context = requireContext()
        val root = FrameLayout(context).apply { id = R.id.contentBackground }
        val web = WebView(context).apply { id = config.webViewId }
        web.settings.javaScriptEnabled = true
        web.settings.allowFileAccess = true
        config.javascriptInterfaces.forEach { (name, factory) -> web.addJavascriptInterface(factory(web), name) }
        web.addJavascriptInterface(ActionBridge(), "storytelling")
        val engine = StorytellingEngine(StorytellingLog(), ContainerWidget.Controller(ContainerWidget(null)))
        this.engine = engine
        val filename = getContentIdentifier()
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                loaded = true
                config.scripts.forEach { view.evaluateJavascript(view.resources.openRawResource(it).bufferedReader().readText(), null) }
                onFileLoaded(filename, engine)
                onEngineAttached(engine)
                pendingJump?.let { (id, alignment) -> scrollTo(view, id, alignment) }
                pendingJump = null
                onContentLoaded()
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) onLoadError(filename, IllegalStateException(error.description.toString()))
            }
        }
        root.addView(web)
        if (shouldShowLoadingIndicator()) {
            loadingIndicator = ProgressBar(context).also {
                root.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
            }
        }
        webView = web
        rootView = root
        web.loadUrl(File(config.contentRoot, filename).toURI().toString())
        return root
    }

    override fun onStart() {
        super.onStart()
        engine?.let { onStart(it) }
    }

    override fun onDestroyView() {
        loaded = false
        webView = null
        engine = null
        loadingIndicator = null
        onContentViewDestroyed()
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveExtraState(outState)
    }

    open fun onStart(storytellingEngine: StorytellingEngine) {}
    open fun onEngineAttached(storytellingEngine: StorytellingEngine) {}
    open fun onFileLoaded(filename: String, storytellingEngine: StorytellingEngine) {}
    open fun onLoadError(filename: String, e: Throwable) {
        engine?.log?.add("Could not load $filename: ${e.message}")
    }
    open fun onContentLoaded() {}
    open fun onContentViewDestroyed() {}

    /** Jump actions are the engine's own; the others are left to the subclass and its parent. */
    open fun onAction(action: WidgetAction) {}

    fun hideLoadingIndicator() {
        loadingIndicator?.visibility = View.GONE
    }

    /** Scrolls the page to the element; kept until the page has loaded. */
    fun jumpToElement(elementId: String?, alignment: JumpToElementAlignment) {
        val web = webView
        if (web == null || !loaded) {
            pendingJump = elementId to alignment
        } else {
            scrollTo(web, elementId, alignment)
        }
    }

    private fun scrollTo(web: WebView, elementId: String?, alignment: JumpToElementAlignment) {
        if (elementId.isNullOrBlank()) return
        val escaped = elementId.replace("\\", "\\\\").replace("'", "\\'")
        web.evaluateJavascript(
            "document.getElementById('$escaped').scrollIntoView({block:'${alignment.block}',inline:'${alignment.inline}'})",
            null
        )
    }

    /** Tells the page which area is on screen. */
    fun updateVisibleArea(rect: Rect) {
        val web = webView ?: return
        web.getLocalVisibleRect(rect)
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('visiblearea',{detail:'${rect.flattenToString()}'}))", null)
    }

    /** Widget actions that a page sends as `storytelling.action(type, value)`. */
    private inner class ActionBridge {
        @JavascriptInterface
        fun action(type: String, value: String) {
            val action = when (type) {
                "jumpToPage" -> STJumpToPageAction(value)
                "openActionUrl" -> STOpenActionUrlAction(value)
                else -> STActionUrlAction(value)
            }
            webView?.post { onAction(action) }
        }
    }

    open class ConfigArguments {
        private val extras: Bundle

        constructor() {
            extras = Bundle()
        }

        constructor(bundle: Bundle) {
            extras = Bundle(bundle)
        }

        open fun toBundle(): Bundle = Bundle(extras)
    }
}
