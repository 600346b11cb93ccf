package app.location2

import android.app.Activity
import android.webkit.GeolocationPermissions
import app.action2.DataStore
import app.location.GeoPermissionTask
import app.location3.LocationSettingsDialog
import app.log.EventBus

/**
 * Grants the geolocation request if location permission is already granted,
 * otherwise waits for the permission and displays the location settings dialog.
 */
fun Activity.showLocationSettingsPrompt(
    origin: String,
    callback: GeolocationPermissions.Callback
) {
    // A missing status reads as not granted; the stored text is compared ignoring case.
    val isGranted = "true".equals(
        DataStore.getInstance().getSystemDataWithNow().getString("locationPermissionStatus"),
        ignoreCase = true
    )
    if (isGranted) {
        // Allows this origin without retaining the decision, so later requests ask again.
        callback.invoke(origin, true, false)
    } else {
        // Answers the pending request once the permission becomes available
        EventBus.register("LocationPermissionAvailable", GeoPermissionTask(origin, callback))
        val settings = DataStore.getInstance().getData("SettingsData")
        val locationsAccessAlreadyGrantedMessage =
            settings?.getString("locationsAccessAlreadyGrantedMessage")
        // Falls back to a default message when the settings data or the key is absent.
        val accessAlreadyGrantedMessage = DataStore.getInstance().getData("SettingsData")
            ?.getString("locationSettingsTurnedOffMessage") ?: "Please turn on your locations"
        LocationSettingsDialog.checkLocationSettings(
            this,
            accessAlreadyGrantedMessage,
            locationsAccessAlreadyGrantedMessage
        )
    }
}
