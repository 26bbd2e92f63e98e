package com.raltalor.purple.android.ui.web

/** How a web page is shown: over the app as its own screen, or embedded in it. */
enum class DisplayMode { MODAL, EMBEDDED }
