/*
 * Obtains a latitude/longitude pair and stores it in DataStore under CurrentLocation, from a
 * device fix or else from the zip code in the user's first saved address. LocationProvider2
 * registers itself with LocationProvider as the result listener: a fix goes through onLocation to
 * saveLocation, while a timeout or error goes to the zip fallback. The zip path reads UserData,
 * and if no zip is present yet it subscribes a ZipCallback to UserDataAvailable and tries again
 * when that event fires. Each successful path ends in saveLatLong, which writes the pair and posts
 * CurrentLocationAvailable and LocationWait.
 */
package app.location

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import app.action2.Data
import app.action2.DataStore
import app.log.ActionCallback
import app.log.EventBus
import app.log.Logger
import app.location3.LocationPermissionManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.io.IOException

class LocationProvider2 private constructor(private val context: Context) : LocationResultListener {

    /**
     * Declared before init so the client exists when init calls connect, since property
     * initializers and init blocks run in source order.
     */
    private val locationClient = LocationProvider(context, this)

    init {
        connect()
    }

    /**
     * Retry hook for UserDataAvailable: it reruns geocodeUserZip, which subscribes a fresh
     * callback again if the zip is still missing.
     */
    inner class ZipCallback : ActionCallback {
        override fun execute() {
            logError("getZipCodeBasedLatLong")
            geocodeUserZip()
        }
    }

    fun connect() {
        locationClient.requestSingleUpdate()
    }

    override fun onLocation(location: Location) {
        logError("Location success: $location")
        saveLocation(location)
    }

    override fun onNoLocation() {
        logError("Location timeout, requesting zip code location!")
        fallbackToUserZip()
    }

    override fun onError(reason: String) {
        logError(reason)
        fallbackToUserZip()
    }

    /**
     * The permission was just granted, so the single update that connect() could not start is
     * requested now.
     */
    fun onLocationPermissionGranted() {
        connect()
    }

    /**
     * Ends a permission request, granted or not: the last known location, or after the timeout the
     * user's zip code (at once without permission), gives the location.
     */
    fun onPermissionRequestFinished() {
        requestLocation()
    }

    fun requestLocation() {
        // Without Play Services the platform LocationManager path of LocationProvider answers.
        if (!isPlayServicesAvailable()) {
            val playServicesResult = getPlayServicesResult()
            logError("Location services are unavailable, result code: ${playServicesResult}")
        }
        val serviceEnabled = LocationPermissionManager.isLocationProviderEnabled(context)
        val permissionGranted = LocationPermissionManager.hasAnyLocationPermission(context)
        // Either failed check skips the device entirely; for example, with permission granted but
        // the location provider switched off, the result still comes from the zip code.
        if (!serviceEnabled || !permissionGranted) {
            fallbackToUserZip()
        } else {
            locationClient.sendLatestLocation()
        }
    }

    private fun getPlayServicesResult(): Int {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
    }

    private fun isPlayServicesAvailable(): Boolean {
        return getPlayServicesResult() == ConnectionResult.SUCCESS
    }

    private fun geocodeUserZip() {
        val data = DataStore.getInstance().getData("UserData")
        if (data != null) {
            val dataList = getDataList(data, "address")
            if (dataList != null) {
                // Only the first address counts; getDataList returns null for an empty list, so
                // index 0 exists here.
                val stringOr = dataList[0].getStringOr("zipCode", null)
                if (stringOr != null) {
                    geocodeZip(stringOr)
                    return
                }
            }
        }
        // User data is not ready yet; retry once it becomes available.
        EventBus.subscribe("UserDataAvailable", ZipCallback())
    }


    private fun getDataList(data: Data, key: String): List<Data>? {
        // Turns an empty list into null, so callers need only one test before reading element 0.
        return data.getDataList(key).takeIf { it.isNotEmpty() }
    }

    private fun fallbackToUserZip() {
        val data = DataStore.getInstance().getData("UserData")
        if (data != null) {
            val dataList = getDataList(data, "address")
            if (dataList != null) {
                val stringOr = dataList[0].getStringOr("zipCode", null)
                if (stringOr != null) {
                    // geocodeUserZip repeats this same lookup and then calls geocodeZip.
                    geocodeUserZip()
                    return
                }
            }
        }
        // User data is not ready yet; retry once it becomes available.
        EventBus.subscribe("UserDataAvailable", ZipCallback())
    }

    private fun geocodeZip(zip: String) {
        // A blank zip ends here without subscribing, so no retry follows and no location is saved.
        if (zip.isEmpty() || zip.isBlank()) {
            return
        }
        val currentLocation = DataStore.getInstance().getData("CurrentLocation")
        // A stored pair wins: geocoding runs only when CurrentLocation is missing or lacks either
        // key, so a zip result never replaces a saved fix.
        if (currentLocation == null || !currentLocation.has("latitude") || !currentLocation.has("longitude")) {
            val geocoder = Geocoder(context)
            try {
                // Up to 10 matches are requested but only the first is saved; a null or empty
                // result leaves the store untouched.
                val addresses = geocoder.getFromLocationName(zip, 10)
                if (addresses != null && addresses.isNotEmpty()) {
                    saveAddress(addresses[0])
                }
            } catch (e: IOException) {
                val stringBuilder = StringBuilder()
                stringBuilder.append("Can't covert zip `")
                stringBuilder.append(zip)
                stringBuilder.append("` to lat-long")
                logError(stringBuilder.toString(), e)
            }
        }
    }

    private fun saveAddress(address: Address) {
        Logger.log(TAG, "saveAddress: $address")
        // The doubles are stored as decimal strings, so 40.7 becomes "40.7".
        saveLatLong(address.latitude.toString(), address.longitude.toString())
    }

    private fun saveLocation(location: Location) {
        Logger.log(TAG, "saveLocation: $location")
        saveLatLong(location.latitude.toString(), location.longitude.toString())
    }

    /**
     * The same pair is written both at top level and nested under latlong, then the actions waiting
     * for a location run and the location notifications are cleared.
     */
    private fun saveLatLong(lat: String?, lon: String?) {
        val latLongData = Data()
        latLongData.putString("latitude", lat)
        latLongData.putString("longitude", lon)
        val data = Data()
        data.putString("latitude", lat)
        data.putString("longitude", lon)
        data.putData("latlong", latLongData)
        Logger.log(TAG, "Current location: $data")
        DataStore.getInstance().put("CurrentLocation", data, "no")
        // These events fire on every save, whether the pair came from a device fix or from a zip
        // code.
        EventBus.post("CurrentLocationAvailable")
        EventBus.post("LocationWait")
        LocationStateChecker.clearLocationNotifications()
    }

    private fun logError(message: String, t: Throwable? = null) {
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): LocationProvider2 {
            // Each call builds a new instance whose init requests another single update, and it
            // keeps the application context rather than the caller's.
            return LocationProvider2(context.applicationContext)
        }
    }
}
