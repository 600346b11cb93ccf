package app.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import app.location3.LocationPermissionManager
import app.location3.isPreciseLocationGranted
import app.log.Logger
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices

/**
 * Thin wrapper around FusedLocationProviderClient and LocationManager
 * which handles all permission stuff and queries for the most recent location.
 *
 * @property context Android context instance
 * @property receiver Results receiver
 */
class LocationProvider(private val context: Context, internal val receiver: LocationResultListener) {

  /**
   * Created eagerly with the provider, while locationManager and providerName are only resolved on
   * first use.
   */
  internal val fusedClient: FusedLocationProviderClient =
    LocationServices.getFusedLocationProviderClient(context)

  /**
   * False where Google Play services are missing (as under Robolectric); then only the platform
   * LocationManager is asked, and the timeout fallback delivers its last known location.
   */
  private val playServicesAvailable: Boolean =
    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

  internal val locationManager: LocationManager by lazy {
    context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
  }

  /**
   * Chosen once on first use and never re-evaluated, so enabling GPS or granting precise access
   * later does not switch this provider.
   */
  private val providerName: String by lazy {
    when {
      locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
          && context.isPreciseLocationGranted() ->
        LocationManager.GPS_PROVIDER
      else -> LocationManager.NETWORK_PROVIDER
    }
  }

  /**
   * Kept as fields so the same instances can be passed to removeLocationUpdates and removeUpdates.
   */
  internal val locationCallback: LocationCallback = FusedLocationCallback(this)
  internal val locationListener: LocationListener = PlatformLocationListener(this)

  /**
   * Prevents that the location won't ever be delivered, we'll deliver a
   * last location deferred when we don't get anything.
   */
  @SuppressLint("MissingPermission")
  private val timeoutRunnable: Runnable = Runnable { onFallbackTimeout(this) }

  /**
   * Uses the platform last known location with no age check, unlike onLastLocation. Without
   * permission it always ends in onNoLocation.
   */
  private fun onFallbackTimeout(locationProvider: LocationProvider) {
    Logger.w(LocationUtils.getTag(), "Location timeout!")

    val location: Location? = when {
      locationProvider.hasLocationPermission() -> {
        Logger.d(LocationUtils.getTag(), "Requesting LocationManager updates")
        locationProvider.locationManager.getLastKnownLocation(
            locationProvider.providerName
        )
      }
      else -> null
    }

    when(location) {
      null -> {
        Logger.w(LocationUtils.getTag(), "Fallback failed!")
        locationProvider.receiver.onNoLocation()
      }
      else -> {
        Logger.i(LocationUtils.getTag(), "Fallback successful: $location")
        locationProvider.receiver.onLocation(location)
      }
    }
  }

  /**
   * When a last location was got, check that it's not too old and deliver
   * it in such case. If we don't get a location withing the required time,
   * a timeout was already initialized, which will deliver the last-last location
   */
  @SuppressLint("MissingPermission")
  fun sendLatestLocation() {
    Logger.i(LocationUtils.getTag(), "sendLatestLocation")

    // Returns without calling the receiver and without scheduling the timeout.
    if(!hasLocationPermission()) {
      Logger.w(LocationUtils.getTag(), "No location permission granted!")
      return
    }

    if (playServicesAvailable)
    fusedClient.lastLocation.addOnSuccessListener { location ->
      onLastLocation(this, location)
    }

    if (playServicesAvailable)
    fusedClient.lastLocation.addOnFailureListener { e ->
      onLastLocationFailure(this, e)
    }

    // If no recent last location arrives, the timeout fires after 15 s and runs the fallback.
    scheduleTimeout()
  }

  private fun onLastLocation(locationProvider: LocationProvider, location: Location?) {
    // A null or stale location is only logged here, and the pending timeout delivers the fallback.
    if(location != null && LocationUtils.isRecent(location)) {
      Logger.i(LocationUtils.getTag(), "Last location: $location")
      locationProvider.receiver.onLocation(location)
      locationProvider.removeTimeout()
    } else {
      Logger.w(LocationUtils.getTag(), "Last location is NULL!")
    }
  }

  private fun onLastLocationFailure(locationProvider: LocationProvider, e: Exception) {
    Logger.w(LocationUtils.getTag(), "No location: ${e.stackTrace}")
    // Runs the fallback immediately on the failure listener's thread, without waiting for the
    // delay.
    locationProvider.removeTimeout()
    locationProvider.timeoutRunnable.run()
  }

  private fun scheduleTimeout() {
    // Removing first keeps at most one pending timeout when sendLatestLocation is called
    // repeatedly.
    removeTimeout()
    mainHandler.postDelayed(timeoutRunnable, LocationUtils.getFallbackDelay())
  }

  private fun removeTimeout() {
    mainHandler.removeCallbacks(timeoutRunnable)
  }

  /**
   * Posting to the main looper runs the timeout on the main thread, the same looper the fused
   * updates use.
   */
  private val mainHandler: Handler by lazy {
    Handler(Looper.getMainLooper())
  }

  private fun hasLocationPermission(): Boolean =
    LocationPermissionManager.isLocationProviderEnabled(context)
        && LocationPermissionManager.hasAnyLocationPermission(context)

  @SuppressLint("MissingPermission")
  fun requestSingleUpdate() {
    Logger.i(LocationUtils.getTag(), "One-time location update")

    // Returns without calling the receiver and without starting either request.
    if(!hasLocationPermission()) {
      Logger.w(LocationUtils.getTag(), "No location permission granted!")
      return
    }

    // Required request
    val request = LocationRequest.create().apply {
      // Fine permission selects high accuracy and also waits for an accurate fix. Coarse
      // permission selects balanced power.
      priority = when {
        LocationPermissionManager.isLocationPermissionGrantedFine(context) ->
          LocationRequest.PRIORITY_HIGH_ACCURACY
        else -> LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
      }
      // FusedLocationCallback removes both requests on its first result, so normally only one
      // update is delivered.
      numUpdates = 2
      setExpirationDuration(LocationUtils.getTimeout())
      isWaitForAccurateLocation =
          LocationPermissionManager.isLocationPermissionGrantedFine(context)
    }

    // One-time request from the GMS
    if (playServicesAvailable)
    fusedClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())

    // Platform request for fallback
    locationManager.requestLocationUpdates(
        providerName,
        LocationUtils.getFallbackDelay(),
        10.0f,
        locationListener
    )
  }

}
