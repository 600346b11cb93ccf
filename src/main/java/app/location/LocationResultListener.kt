/*
 * Receives LocationProvider outcomes: a location, no fallback location, or an error.
 */
package app.location

import android.location.Location

interface LocationResultListener {

  fun onLocation(location: Location)

  fun onNoLocation()

  fun onError(message: String)

}
