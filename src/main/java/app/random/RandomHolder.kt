package app.random

import java.util.Random

/**
 * One java.util.Random per thread, made on that thread's first get().
 */
class RandomHolder : ThreadLocal<Random>() {
    override fun initialValue(): Random = Random()
}
