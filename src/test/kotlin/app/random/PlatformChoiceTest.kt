/*
 * Checks that RandomProvider, on the SDK Robolectric runs, gives a PlatformRandom whose
 * nextInt(from, until) stays within [from, until). It also checks that addSuppressed attaches
 * exactly the given throwable to the cause's suppressed list.
 */
package app.random

import app.platformrandom.PlatformRandom
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlatformChoiceTest {
    @Test
    fun newSdkGetsThePlatformRandomAndNativeSuppression() {
        val provider = RandomProvider()
        val random = provider.newRandom()
        assertTrue(random is PlatformRandom)
        assertTrue(random.nextInt(5, 10) in 5 until 10)

        val cause = IllegalStateException("cause")
        val suppressed = IllegalArgumentException("suppressed")
        provider.addSuppressed(cause, suppressed)
        assertArrayEquals(arrayOf<Throwable>(suppressed), cause.suppressed)
    }
}
