// Stand-in for the storytelling engine's configuration: where the page files are, how they fit,
// the scripts and JavaScript interfaces added to each page, and the WebView's id.
package com.raltalor.purple.storytellingengine.android

import android.webkit.WebView
import java.io.File

class StorytellingEngineConfig private constructor(
    val contentRoot: File?,
    val fitStrategy: FitStrategy,
    val scripts: List<Int>,
    val javascriptInterfaces: Map<String, (WebView) -> Any>,
    val webViewId: Int,
) {
    fun newBuilder() = Builder(this)

    enum class FitStrategy { FIT_WIDTH, FIT_HEIGHT, FIT_PAGE }

    class Builder(config: StorytellingEngineConfig? = null) {
        private var contentRoot = config?.contentRoot
        private var fitStrategy = config?.fitStrategy ?: FitStrategy.FIT_WIDTH
        private val scripts = config?.scripts.orEmpty().toMutableList()
        private val javascriptInterfaces = config?.javascriptInterfaces.orEmpty().toMutableMap()
        private var webViewId = config?.webViewId ?: android.view.View.NO_ID

        fun setContentRoot(root: File?) = apply { contentRoot = root }
        fun setContentsFitStrategy(strategy: FitStrategy) = apply { fitStrategy = strategy }
        fun addScript(rawRes: Int) = apply { scripts.add(rawRes) }
        fun addJavascriptInterface(name: String, factory: (WebView) -> Any) = apply { javascriptInterfaces[name] = factory }
        fun setWebViewId(id: Int) = apply { webViewId = id }
        fun build() = StorytellingEngineConfig(contentRoot, fitStrategy, scripts, javascriptInterfaces, webViewId)
    }
}
