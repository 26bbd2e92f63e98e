package com.raltalor.purple.android.menu

import android.net.Uri
import com.raltalor.purple.android.actionurls.ActionUrl
import com.raltalor.purple.android.actionurls.ActionUrlManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The app menu's side: it knows the URL of the screen shown now and opens the `purple://app/...`
 * URL of a menu entry through the action URL handlers.
 */
class AppMenuManager(private val actionUrlManager: ActionUrlManager, private val scope: CoroutineScope) {

    private var currentUrl: String? = null

    fun setCurrentUrl(url: String) {
        currentUrl = url
    }

    fun openUrl(url: String) {
        setCurrentUrl(url)
        scope.launch(Dispatchers.Main.immediate) { actionUrlManager.handleActionUrl(ActionUrl(Uri.parse(url))) }
    }
}
