/*
 * Reads location messages from the SettingsData store, runs the location settings check with them,
 * then registers handlers for the permission-available and permission-denied events before
 * returning loadData.
 */
package app.location3

import com.quaridor.ccmd.ui.ActionHandler
import app.action2.Data
import app.action2.DataStore
import app.log.EventBus
import app.location2.LocationPermissionSuccessAction

fun ActionHandler.loadLocationSettings(): Data {
    // Unlike the turned-off message below, this has no fallback, so a missing SettingsData entry
    // passes null to the settings check.
    val locationGrantedMessage = DataStore.getInstance().getData("SettingsData")?.let {
        it.getString("locationsAccessAlreadyGrantedMessage")
    }
    val locationsOffMessage = DataStore.getInstance().getData("SettingsData")?.let {
        it.getString("locationSettingsTurnedOffMessage")
    } ?: "Please turn on your locations"

    // Handle location permissions and services
    LocationSettingsDialog.checkLocationSettings(
        activity,
        locationsOffMessage,
        locationGrantedMessage
    )

    // Listen for events
    EventBus.register(
        "LOCATION_PERMISSION_TRIGGERAVAILABLE",
        LocationPermissionSuccessAction(this)
    )
    // Both handlers receive this ActionHandler, so either event acts on the same handler.
    EventBus.register("LOCATION_PERMISSION_TRIGGERDENIED",
        SafePermissionDenialHandler(this)
    )

    return loadData
}
