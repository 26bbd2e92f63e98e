package com.raltalor.purple.android.actionurls

import java.util.regex.Pattern
import kotlinx.coroutines.flow.StateFlow

/**
 * Handles the action URLs that match one of its patterns.
 */
interface ActionUrlHandler {

    /**
     * Each pattern must match the whole URL string, not just a part of it.
     */
    val supportedActionUrls: StateFlow<List<Pattern>>

    /** True when the URL was handled. */
    suspend fun handleActionUrl(actionUrl: ActionUrl): Boolean
}
