/*
 * Forwards the fused client's location to the provider's receiver, or reports an error when the
 * result has none. It then cancels both the fused request and the platform fallback request, so
 * one result ends the one-time lookup.
 */
package app.location

import app.log.Logger
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class FusedLocationCallback(private val locationProvider: LocationProvider)
  : LocationCallback() {

  /**
   * Handles Play Services one-time location update request.
   */
  override fun onLocationResult(result: LocationResult) {
    val location = result.lastLocation

    if(location != null) {
      Logger.i(LocationUtils.getTag(), "Location received: $location")
      locationProvider.receiver.onLocation(location)
    } else {
      Logger.w(LocationUtils.getTag(), "No locations!")
      locationProvider.receiver.onError("Received an invalid location.")
    }

    // Remove the updates
    locationProvider.fusedClient.removeLocationUpdates(this)
    // Removing the platform listener as well stops PlatformLocationListener from delivering a
    // second location for the same request.
    locationProvider.locationManager.removeUpdates(locationProvider.locationListener)
  }
}
