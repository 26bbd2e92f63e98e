package bundles

import com.raltalor.purple.android.content.manager.database.PackageBundle

/**
 * A pkar bundle is a XAR archive of many content files; any other bundle is a single asset.
 */
val PackageBundle.isPkar: Boolean
    get() = relativePath().endsWith(".pkar", ignoreCase = true)
