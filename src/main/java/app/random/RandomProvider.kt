package app.random

import app.platformrandom.PlatformRandom
import app.suppression.SuppressionCompat
import kotlin.random.Random

/**
 * Uses PlatformRandom on SDK 34 or newer and the inherited random source below that.
 */
open class RandomProvider : SuppressionCompat() {

    // An unknown SDK version (not running on Android) counts as new enough.
    private fun isSdkAtLeast(version: Int): Boolean {
        val sdkInt = SdkVersion.sdkInt
        return sdkInt == null || sdkInt >= version
    }

    override fun newRandom(): Random {
        // Off-device runs, where the SDK version is null, also get PlatformRandom.
        return if (this.isSdkAtLeast(34)) {
            PlatformRandom()
        } else {
            super.newRandom()
        }
    }

    // Reads android.os.Build.VERSION.SDK_INT reflectively; stays null when it is missing or not positive.
    private object SdkVersion {
        @JvmField
        val sdkInt: Int? = run {
            val value = try {
                Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
            } catch (e: Throwable) {
                null
            }
            // A zero or negative SDK_INT is treated like a missing one, so the newest branch is
            // chosen.
            if (value != null && value > 0) value else null
        }
    }
}
