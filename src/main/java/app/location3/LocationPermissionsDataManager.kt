@file:JvmName("LocationPermissionsDataManager")

package app.location3

import android.content.Context
import com.quaridor.ccmd.ui.CcmdActivity
import app.log.Logger
import app.action2.Data
import app.action2.DataStore
import app.location.LogUtils

/*
 * Utility functions for location permissions
 */

fun Context.migratePermissionFlags() {
    val dataStore = DataStore.getInstance()
    val oldFlags =
        dataStore.systemDataWithNow.getStringOr("locationPermission", null)
    // Permission and accuracy are re-saved from the live state only when the "locationPermission"
    // string is already stored.
    if (oldFlags != null) {
        // Migrate old flags
        savePermission(this)
        saveAccuracy(this)
    }

    // Both flags are rewritten as strings, defaulting to "false", so each key exists after this
    // runs.
    val fg =
        dataStore.systemDataWithNow.getStringOr(
            "locationForegroundPermissionGivenAlready",
            "false"
        )
    val bg =
        dataStore.systemDataWithNow.getStringOr(
            "locationBackgroundPermissionGivenAlready",
            "false"
        )
    dataStore.putSystemString("locationForegroundPermissionGivenAlready", fg)
    dataStore.putSystemString("locationBackgroundPermissionGivenAlready", bg)
}

fun Context.saveLocationPermissionAction(data: Data?) {
    try {
        // A missing or empty target falls back to "inUse" and a missing or empty accuracy to
        // "approximate", and null data gives both defaults.
        val target = data?.takeIf { it.getString("target")?.isNotEmpty() == true }?.getString(
            "target"
        ) ?: "inUse"
        val accuracy = data?.takeIf { it.getString("accuracy")?.isNotEmpty() == true }?.getString(
            "accuracy"
        ) ?: "approximate"

        val axn = Data()
        axn.putString("LOCATION_PERMISSION_TARGET", target)
        axn.putString("accuracy", accuracy)
        // This object is what isBackgroundLocationGranted, isPreciseLocationGranted and
        // checkRequestedLocation read back.
        DataStore.getInstance().putSystemObject("LOCATION_PERMISSION_ACTION", axn)
    } catch (e: LocationException) {
    }
}

fun Context.clearCurrentLocation() {
    DataStore.getInstance().put("CurrentLocation", null, "no")
}

fun Context.markForegroundPermissionGiven() {
    DataStore.getInstance()
        .putSystemString("locationForegroundPermissionGivenAlready", "true")
}

fun Context.shouldUpdateCurrentLocation(): Boolean =
    DataStore.getInstance().systemDataWithNow.getBoolean(
        "SHOULD_UPDATE_CURRENT_LOCATION",
        false
    )

fun Context.isBackgroundLocationGranted(): Boolean {
    val parameters = DataStore.getInstance().systemDataWithNow
    // This is false when no action is stored, and only a target of "always", in any case, counts
    // as background.
    return parameters
        .getData("LOCATION_PERMISSION_ACTION")?.getStringOr(
            "LOCATION_PERMISSION_TARGET",
            "inUse"
        )?.equals("always", ignoreCase = true) ?: false
}

fun Context.isPreciseLocationGranted(): Boolean {
    val parameters = DataStore.getInstance().systemDataWithNow
    return parameters.getData("LOCATION_PERMISSION_ACTION")
        ?.getStringOr("accuracy", "approximate")
        ?.equals("precise", ignoreCase = true) ?: false
}

fun Context.checkRequestedLocation(): Boolean {
    val parameters = DataStore.getInstance().systemDataWithNow
    val data = parameters.getData("LOCATION_PERMISSION_ACTION") ?: return false

    val target = data.getStringOr("LOCATION_PERMISSION_TARGET", null)
    // This comparison is case-sensitive, unlike isPreciseLocationGranted, so "Precise" is treated
    // as approximate here.
    val preciseRequested = data.getStringOr("accuracy", "approximate") == "precise"

    // A stored action without a target is checked as a while-in-use request.
    val granted = when {
        target != null -> {
            Logger.info("LocationPermissionsDataManager", "Requested permission: $target (precise=$preciseRequested)")
            LocationPermissionManager.isLocationGranted(this,
                target.equals("always", ignoreCase = true), preciseRequested)
        }

        else -> {
            Logger.debug("LocationPermissionsDataManager", "No location permission requested. Checking while-in-use (precise=$preciseRequested)")
            LocationPermissionManager.isLocationGranted(this, false, preciseRequested)
        }
    }
    Logger.info("LocationPermissionsDataManager", "checkRequestedLocation(): $granted")
    return granted
}

internal fun Context.updateLocationState(state: String? = null, listener: ((String) -> Unit)? = null) {
    // A passed state is stored as given, otherwise the formatted result of
    // hasAnyLocationPermission. Both keys always get the same value.
    val status = state ?: LogUtils.boolToString(LocationPermissionManager.hasAnyLocationPermission(this))
    DataStore.getInstance().putSystemString("locationPermissionStatus", status)
    DataStore.getInstance().putSystemString("locationAuthorization", status)
    listener?.invoke(status)
}

fun Context.refreshLocationStatus(status: String? = null) {
    try {
        updateLocationState(status, null)
    } catch (e: LocationException) {
    }
}

fun CcmdActivity.refreshLocationStatus() {
    // Without permission the stored status is left as it was.
    if (LocationPermissionManager.isLocationPermissionGranted(this)) {
        updateLocationState()
    }
}

fun Context.refreshLocationStatus() {
    try {
        refreshLocationStatus(null)
    } catch (e: LocationException) {
    }
}

fun Context.updateLocationServices(): Boolean {
    val isEnabled = LocationPermissionManager.isLocationSettingsEnabled(this)

    val parameters = DataStore.getInstance().systemDataWithNow

    // Location services were just turned on: ask for a fresh current location
    if (!parameters.getBoolean("locationServices", false) && isEnabled) {
        DataStore.getInstance()
            .putSystemBoolean("SHOULD_UPDATE_CURRENT_LOCATION", true)
    }

    DataStore.getInstance()
        .putSystemBoolean("locationServices",
            LocationPermissionManager.isLocationSettingsEnabled(this))
    return isEnabled
}

fun Context.saveLocationState() {
    DataStore.getInstance()
        .putSystemBoolean("locationServices",
            LocationPermissionManager.isLocationSettingsEnabled(this))
    DataStore.getInstance().putSystemBoolean("locationAuthorization",
        LocationPermissionManager.hasAnyLocationPermission(this))
    // Failures inside these two are swallowed, so the previously stored values remain.
    savePermission(this)
    saveAccuracy(this)
}

private fun saveAccuracy(context: Context) {
    try {
        DataStore.getInstance().putSystemString("locationAccuracy",
            if (LocationPermissionManager.isLocationPermissionGrantedFine(context)) "precise" else "approximate")
    } catch (e: LocationException) {
    }
}

private fun savePermission(context: Context) {
    try {
        val dataStore = DataStore.getInstance()
        // 1 = foreground, 2 = background, anything else = denied
        val level = LocationPermissionManager.getLocationPermissionLevel(context)
        dataStore.putSystemString("locationPermission", when (level) {
            1 -> "foreground"
            2 -> "background"
            else -> "denied"
        })
    } catch (e: LocationException) {
    }
}
