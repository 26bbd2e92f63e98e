package com.raltalor.purple.android.ui.web

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.navArgs
import com.raltalor.purple.android.HasPurpleActivityComponent
import com.raltalor.purple.android.config.ConfigProvider
import javax.inject.Inject

/**
 * A web page in a WebView: the kiosk page (the app's start screen) when its url argument is
 * empty, or the page it is opened with.
 */
class WebFragment : Fragment() {

    @Inject
    lateinit var configProvider: ConfigProvider

    private val args by navArgs<WebFragmentArgs>()

    var webView: WebView? = null
        private set

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as HasPurpleActivityComponent).purpleActivityComponent.inject(this)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).also { view ->
            webView = view
            view.settings.javaScriptEnabled = true
            view.webViewClient = WebViewClient()
            view.loadUrl(args.url.ifEmpty { configProvider.appBaseUrl })
        }

    override fun onDestroyView() {
        webView = null
        super.onDestroyView()
    }
}
