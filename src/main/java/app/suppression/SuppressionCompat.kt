package app.suppression

import app.platform.SuppressionBase

/**
 * Chooses the platform addSuppressed when the SDK reports 19 or newer and falls back to the base
 * implementation otherwise.
 */
open class SuppressionCompat : SuppressionBase() {

    // An unknown SDK version (not running on Android) counts as new enough.
    private fun isSdkAtLeast(version: Int): Boolean {
        val sdkInt = SdkVersion.sdkInt
        return sdkInt == null || sdkInt >= version
    }

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        // A null SDK version also takes this branch, so off-device runs always use
        // Throwable.addSuppressed directly.
        if (this.isSdkAtLeast(19)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    // Reads android.os.Build.VERSION.SDK_INT reflectively; stays null when it is missing or not positive.
    private object SdkVersion {
        @JvmField
        val sdkInt: Int? = run {
            val value = try {
                // The safe cast yields null when SDK_INT is not an Int, and any reflection failure
                // is caught below.
                Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
            } catch (e: Throwable) {
                null
            }
            // A zero or negative SDK_INT is treated like a missing one, which makes isSdkAtLeast
            // return true.
            if (value != null && value > 0) value else null
        }
    }
}
