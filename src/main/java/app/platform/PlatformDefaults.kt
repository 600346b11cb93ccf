package app.platform

import app.random.Randomness
import app.random2.RandomProvider

/**
 * What app.random takes from the platform: its default random source draws from the calling
 * thread's ThreadLocalRandom.
 */
object PlatformDefaults {
    val implementations = Implementations()

    class Implementations {
        fun defaultRandom(): Randomness = RandomProvider()
    }
}
