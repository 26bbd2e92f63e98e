package com.raltalor.purple.android.actionurls

import android.net.Uri

/**
 * A `purple://` URL that asks the app to do something, such as opening a screen.
 */
data class ActionUrl(val uri: Uri)
