/*
 * Forwards the first location from the platform LocationManager fallback request to the provider's
 * receiver. Provider and status changes are only logged.
 */
package app.location

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import app.log.Logger

/**
 * LocationListener for the platform LocationManager fallback request.
 */
class PlatformLocationListener(private val locationProvider: LocationProvider)
  : LocationListener {

  override fun onLocationChanged(location: Location) {
    Logger.i(LocationUtils.getTag(), "Location received: $location")

    locationProvider.receiver.onLocation(location)
    // Both requests are cancelled here, as in FusedLocationCallback, so the fused request cannot
    // report a second location after this one.
    locationProvider.locationManager.removeUpdates(this)
    locationProvider.fusedClient.removeLocationUpdates(locationProvider.locationCallback)
  }

  override fun onProviderDisabled(provider: String) {
    Logger.i(LocationUtils.getTag(), "onProviderDisabled: $provider")
  }

  override fun onProviderEnabled(provider: String) {
    Logger.i(LocationUtils.getTag(), "onProviderEnabled: $provider")
  }

  override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    Logger.i(LocationUtils.getTag(), "onStatusChanged: $provider, $status")
  }

}
