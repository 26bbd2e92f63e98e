package app.platformrandom

import java.util.concurrent.ThreadLocalRandom
import kotlin.random.Random

/**
 * A Random over the current thread's ThreadLocalRandom.
 */
class PlatformRandom : Random() {
    /**
     * Keeps the top bitCount bits; for 8, the shift is 24, giving 0..255. Zero is handled apart
     * because a shift by 32 leaves the int unchanged.
     */
    override fun nextBits(bitCount: Int): Int =
        if (bitCount == 0) 0 else ThreadLocalRandom.current().nextInt().ushr(32 - bitCount)
}
