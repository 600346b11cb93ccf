package app.random

import app.platform.PlatformDefaults
import java.io.Serializable

/**
 * The companion is itself a Randomness, usable wherever an instance is expected.
 */
abstract class Randomness {
    /**
     * Produces the next random value.
     */
    abstract fun nextBits(): Int

    /**
     * Default instance that delegates to the platform's random source.
     */
    companion object RandomnessDelegate : Randomness(), Serializable {
        /** Platform random source, created once. */
        private val randomness: Randomness = PlatformDefaults.implementations.defaultRandom()

        /** @see Randomness.nextBits
         */
        override fun nextBits(): Int {
            // All callers share one platform source.
            return randomness.nextBits()
        }
    }
}
