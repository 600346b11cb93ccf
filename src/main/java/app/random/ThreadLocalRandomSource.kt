package app.random

import java.util.Random

/**
 * Supplies the [Random] kept in [randomHolder].
 */
class ThreadLocalRandomSource : RandomProviderBase() {
    private val randomHolder = RandomHolder()

    /**
     * Each call defers to randomHolder; this class creates no Random.
     */
    override fun getRandom(): Random {
        return randomHolder.get()
    }
}
