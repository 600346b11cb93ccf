/*
 * Backs RandomProviderBase with the calling thread's ThreadLocalRandom.
 */
package app.random2

import app.random.RandomProviderBase
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class RandomProvider : RandomProviderBase() {

    /**
     * Gets java.util.Random instance as ThreadLocalRandom.current()
     */
    override fun getRandom(): Random {
        // Returns a per-thread generator, so it should not be passed to other threads.
        return ThreadLocalRandom.current()
    }

}
