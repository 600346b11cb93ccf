/*
 * Handles a request for precise location. With no location permission at all, it tags the action
 * as precise and falls back to the general permission refresh. With some permission but not fine,
 * it requests fine access and waits on two bus events. With fine access already granted, it
 * reports success at once.
 */
package app.location2

import app.action2.Data
import app.location3.LocationPermissionManager
import app.log.EventBus
import app.log.Logger
import com.quaridor.ccmd.ui.ActionHandler

fun ActionHandler.triggerPreciseLocation(resultData: Data) {
    val context = activity.applicationContext
    val isAnyLocationPermissionGranted = LocationPermissionManager.hasAnyLocationPermission(context)

    if (isAnyLocationPermissionGranted) {
        val isFineGranted = LocationPermissionManager.isLocationPermissionGrantedFine(context)
        if (!isFineGranted) {
            // The status stays "waiting" until either registered callback clears the stored action
            // and reports success.
            onStatusChanged("waiting")
            LocationPermissionManager.requestLocationPermissions(activity, false, true)
            EventBus.register("LOCATION_PERMISSION_TRIGGERAVAILABLE", LocationPermissionSuccessAction(this))
            EventBus.register("LOCATION_PERMISSION_TRIGGERDENIED", LocationPermissionDeniedAction(this))
        } else {
            Logger.log("TriggerPreciseLocationPermissionPromptAction", "Precise location allowed already")
            onStatusChanged("success")
            // Only this branch writes a status into resultData.
            resultData.putString("status", "success")
        }
    } else {
        Logger.log("TriggerPreciseLocationPermissionPromptAction", "Location is not allowed at all!")
        // The tag is set on actionData before the refresh, which saves actionData as the pending
        // permission action.
        actionData.putString("accuracy", "precise")
        this.refreshLocationPermissionState()
    }
}
