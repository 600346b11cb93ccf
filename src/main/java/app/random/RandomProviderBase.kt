package app.random

import java.util.Random

/**
 * A [Randomness] whose bits come from the java.util.Random that [getRandom] supplies.
 */
abstract class RandomProviderBase : Randomness() {
    abstract fun getRandom(): Random

    override fun nextBits(): Int = getRandom().nextInt()
}
