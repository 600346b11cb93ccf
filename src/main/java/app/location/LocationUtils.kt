/*
 * Holds the fixed timings and log tag shared by the location classes.
 */
package app.location

import android.location.Location
import java.util.concurrent.TimeUnit

/**
 * Utility functions for LocationProvider
 */
object LocationUtils {

  private val tagName = LocationProvider::class.simpleName
  private val timeoutMillis = TimeUnit.SECONDS.toMillis(30)
  private val maxAgeMillis = TimeUnit.MINUTES.toMillis(30)
  /**
   * Delay before the timeout fallback runs; also used as the minimum update interval of the
   * platform request.
   */
  private val fallbackDelayMillis = TimeUnit.SECONDS.toMillis(15)

  fun isRecent(location: Location?): Boolean {
    location ?: return false
    // A fix taken 29 minutes ago counts as recent; one taken 31 minutes ago does not.
    return System.currentTimeMillis() - location.time < maxAgeMillis
  }

  fun getFallbackDelay(): Long = fallbackDelayMillis

  fun getTimeout(): Long = timeoutMillis

  fun getTag(): String? = tagName

}
