package app.location2

import app.action2.Data
import app.action2.DataStore
import app.location.LogUtils
import app.location3.LocationLoader
import app.location3.LocationPermissionManager
import app.location3.LocationPermissions
import app.location3.checkRequestedLocation2
import app.location3.saveLocationPermissionAction
import com.quaridor.ccmd.ui.ActionHandler
import com.quaridor.ccmd.ui.AppActionHelper

fun ActionHandler.refreshLocationPermissionState() {
    // Starts fresh session data when none is stored, so the prompt flag is always saved.
    val sessionData = DataStore.getInstance().getData("Internal_SessionData") ?: Data()
    val isLocationShown = Data()
    isLocationShown.putBoolean("value", true)
    sessionData.putData("isLocationPromptShown", isLocationShown)
    DataStore.getInstance().put("Internal_SessionData", sessionData, "no")
    onStatusChanged("waiting")
    saveLocationPermissionAction(activity.applicationContext, actionData)
    LocationPermissions.setMessage(null)
    // True only when device location settings are on and the requested permission is held.
    val finaStatus = LocationPermissionManager.isLocationSettingsEnabled(activity.applicationContext)
            && checkRequestedLocation2(activity.applicationContext)
    DataStore.getInstance().putSystemString(
        "locationPermissionStatus", LogUtils.boolToString(finaStatus)
    )
    actionData?.apply {
        LocationPermissions.setMessage(getStringOr("message", null))
        val updateOnlyPermission = getStringOr("type", "Allow")
        // A missing "type" counts as "Allow". Missing access with "Allow" opens the location
        // settings flow; granted access with another type opens app settings. Other cases change
        // nothing.
        if (!finaStatus && "Allow".equals(updateOnlyPermission, ignoreCase = true)) {
            LocationLoader.loadLocationSettings(this@refreshLocationPermissionState)
        } else if (finaStatus && !"Allow".equals(updateOnlyPermission, ignoreCase = true)) {
            AppActionHelper.getInstance().openAppSettings()
        }
    }
}
