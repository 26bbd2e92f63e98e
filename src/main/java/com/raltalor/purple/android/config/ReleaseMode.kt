package com.raltalor.purple.android.config

/**
 * The app's release mode; the releaseMode resource names one constant in lower case.
 */
enum class ReleaseMode {
    /**
     * Renaming a constant changes the resource value that selects it.
     */
    TEST,
    RELEASE
}
