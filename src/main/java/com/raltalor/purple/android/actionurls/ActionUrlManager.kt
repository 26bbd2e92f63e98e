package com.raltalor.purple.android.actionurls

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Passes an action URL to the registered handlers whose patterns match it, the last registered
 * first, until one handles it.
 */
class ActionUrlManager {

    /**
     * Copy-on-write, so handlers may be added or removed while a dispatch is suspended.
     */
    private val handlers = CopyOnWriteArrayList<ActionUrlHandler>()

    fun addActionUrlHandler(handler: ActionUrlHandler) {
        handlers.add(handler)
    }

    fun removeActionUrlHandler(handler: ActionUrlHandler) {
        handlers.remove(handler)
    }

    suspend fun handleActionUrl(actionUrl: ActionUrl): Boolean {
        val url = actionUrl.uri.toString()
        // The last registered handler is tried first, and any stops at the first that returns
        // true. No handlers or no match gives false.
        return handlers.reversed().any { handler ->
            handler.supportedActionUrls.value.any { it.matcher(url).matches() } && handler.handleActionUrl(actionUrl)
        }
    }
}
