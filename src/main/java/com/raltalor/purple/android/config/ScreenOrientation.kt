/*
 * Orientation choices; AppConfigProvider picks one by uppercasing a resource string.
 */
package com.raltalor.purple.android.config

enum class ScreenOrientation {
    PORTRAIT,
    LANDSCAPE,
    DYNAMIC
}
