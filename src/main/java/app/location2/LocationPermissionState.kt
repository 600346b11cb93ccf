/*
 * Re-checks location access for an ActionHandler. It first records in the session data that the
 * location prompt was shown, saves the pending action and clears the message. It then stores the
 * computed access as "locationPermissionStatus", which the geolocation prompt reads. Finally it
 * picks the next step from the action's "type".
 */
package app.location2

import app.action2.Data
import app.action2.DataStore
import app.location.LogUtils
import app.location3.loadLocationSettings
import app.location3.LocationPermissionManager
import app.location3.setMessage
import app.location3.checkRequestedLocation
import app.location3.saveLocationPermissionAction
import com.quaridor.ccmd.ui.ActionHandler
import com.quaridor.ccmd.ui.AppActionHelper

fun ActionHandler.refreshLocationPermissionState() {
    val sessionData = DataStore.getInstance().getData("Internal_SessionData") ?: Data()
    val isLocationShown = Data()
    isLocationShown.putBoolean("value", true)
    sessionData.putData("isLocationPromptShown", isLocationShown)
    // The session data is written back because it may be a fresh Data created above when none was
    // stored.
    DataStore.getInstance().put("Internal_SessionData", sessionData, "no")
    // The handler stays "waiting" unless the final else branch reports success, or a later flow
    // does.
    onStatusChanged("waiting")
    activity.applicationContext.saveLocationPermissionAction(actionData)
    setMessage(null)
    // Access counts only when location settings are enabled and the requested-location check also
    // passes. For example, settings turned off gives false, which is stored as the string from
    // boolToString and then sends an "Allow" action into the settings flow.
    val finaStatus = LocationPermissionManager.isLocationSettingsEnabled(activity.applicationContext)
            && activity.applicationContext.checkRequestedLocation()
    DataStore.getInstance().putSystemString(
        "locationPermissionStatus", LogUtils.boolToString(finaStatus)
    )
    // When actionData is null, none of the branches run and the status remains "waiting".
    actionData?.apply {
        setMessage(getStringOr("message", null))
        val updateOnlyPermission = getStringOr("type", "Allow")
        // A missing "type" counts as "Allow". Missing access with "Allow" opens the location
        // settings flow; granted access with another type opens app settings. Other cases change
        // nothing and complete the action.
        if (!finaStatus && "Allow".equals(updateOnlyPermission, ignoreCase = true)) {
            this@refreshLocationPermissionState.loadLocationSettings()
        } else if (finaStatus && !"Allow".equals(updateOnlyPermission, ignoreCase = true)) {
            AppActionHelper.getInstance().openAppSettings()
        } else {
            onStatusChanged("success")
        }
    }
}
