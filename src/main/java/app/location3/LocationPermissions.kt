/*
 * Routes Android location permission results for a CcmdActivity into app callbacks, EventBus
 * events and a settings popup. handlePermissionResult maps each request code to the fine or coarse
 * permission and looks up its grant in the results. For codes 174 and 471, a grant starts a
 * separate background request, whose answer comes back as code 53. onPermissionResult supplies the
 * callbacks, which update the helper, the location status and the saved state. A denial may show a
 * dialog that opens the app's system settings; the shared popupShown flag and getMessage control
 * whether it shows and what it says.
 */
@file:JvmName("LocationPermissions")

package app.location3

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import app.action.DialogHelper
import app.action2.DataStore
import app.log.EventBus
import com.quaridor.ccmd.ui.CcmdActivity

/**
 * Null means getMessage falls back to the SettingsData default.
 */
private var message: String? = null
/**
 * Written only by setAvailable and read only by isAvailable.
 */
private var available: Boolean = false
// The location denied popup is shown at most once
private var popupShown = false

/**
 * Hands straight to showLocationDeniedPopup, where all the show-or-skip checks are made.
 */
fun showLocationDeniedPopupSafely(activity: CcmdActivity, permission: String) {
    showLocationDeniedPopup(activity, permission)
}

// Custom message if one was set, otherwise the default from the settings data
fun getMessage(): String? {
    return message ?: loadDefaultMessage()
}

fun isAvailable(): Boolean {
    return available
}

// Load the default message with lazy evaluation
private fun loadDefaultMessage(): String? {
    // Evaluated once per process, so later changes to SettingsData are not picked up here.
    return lazyMessage.value
}

// Lazy-loaded message from the settings data, empty when missing
private val lazyMessage: Lazy<String?> = lazy {
    // Yields an empty string when SettingsData or its key is missing, never null.
    DataStore.getInstance().getData("SettingsData")
        ?.getString("locationsAccessDisabledMessage")
        ?: ""
}

// Request codes: 174 (fine) and 471 (coarse) ask for background afterwards,
// 119 (fine) and 911 (coarse) are foreground only.
fun Activity.handlePermissionResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray,
    onGranted: (() -> Unit)?,
    onDenied: (() -> Unit)?,
    onFinished: (() -> Unit)?
) {
    // zip stops at the shorter array, and a repeated permission keeps its last result. A
    // permission missing from the results gives null below and counts as denied.
    val pairs = permissions.zip(grantResults.toList()).toMap()

    fun onFGResult(requestCode: Int) {
        val perm =
            when (requestCode) {
                // Any other code reaching here, meaning 471, selects coarse.
                174 -> Manifest.permission.ACCESS_FINE_LOCATION
                else -> Manifest.permission.ACCESS_COARSE_LOCATION
            }

        // Null and denied both take the else branch.
        when (pairs[perm]) {
            PERMISSION_GRANTED -> {
                Log.d(
                    "onLocationPermissionResult",
                    "${Build.VERSION.SDK_INT}: FG ($perm) granted, asking for background."
                )
                // onGranted and onFinished are not called yet; both run when the background answer
                // arrives with code 53.
                requestLocationPermissions(onlyBackground = true)
            }

            else -> {
                Log.d(
                    "onLocationPermissionResult",
                    "${Build.VERSION.SDK_INT}: FG ($perm) NOT granted, asking for background."
                )
                onDenied?.invoke()
                onFinished?.invoke()
            }
        }
    }

    fun onForegroundResult(requestCode: Int) {
        val perm =
            when (requestCode) {
                119 -> Manifest.permission.ACCESS_FINE_LOCATION
                else -> Manifest.permission.ACCESS_COARSE_LOCATION
            }

        when (pairs[perm]) {
            PERMISSION_GRANTED -> {
                Log.d("onLocationPermissionResult", "FG ($perm) granted.")
                onGranted?.invoke()
            }

            else -> {
                Log.d("onLocationPermissionResult", "FG ($perm) NOT granted!")
                onDenied?.invoke()
            }
        }

        // Runs after either branch, so each 119 or 911 result finishes exactly once.
        onFinished?.invoke()
    }

    when (requestCode) {
        174, 471 -> {
            onFGResult(requestCode)
        }

        119, 911 -> {
            onForegroundResult(requestCode)
        }

        53 -> {
            // The background answer closes a request whose foreground part was granted.
            onGranted?.invoke()
            onFinished?.invoke()
        }

        else -> {
            Log.d(
                "onLocationPermissionResult",
                "Request code `$requestCode` ignored."
            )
            // Unknown codes still finish, so the helper's end-of-request hook and its events
            // always fire for them.
            onFinished?.invoke()
        }
    }
}

// Asked after a foreground grant with 174 or 471, which are sent on API 30+ only, where background
// access is asked on its own; the result comes back with code 53.
private fun Activity.requestLocationPermissions(onlyBackground: Boolean) {
    // With false nothing is requested and no result will arrive.
    if (onlyBackground) {
        requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 53)
    }
}

fun CcmdActivity.onPermissionResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray
) {
    // For a code-53 result, permissions holds only ACCESS_BACKGROUND_LOCATION. onGranted then
    // reaches the else branch, logs a warning and skips markForegroundPermissionGiven.
    handlePermissionResult(
        requestCode,
        permissions,
        grantResults,
        onGranted = {
            Log.d("onLocationPermissionResult", "Granted ${permissions.joinToString(",")}")

            val perm = permissions.firstOrNull()

            helper.onLocationPermissionGranted()
            refreshLocationStatus("true")
            saveLocationState()
            EventBus.post("LOCATION_PERMISSION_TRIGGERAVAILABLE")
            when (perm) {
                Manifest.permission.ACCESS_COARSE_LOCATION -> {
                    markForegroundPermissionGiven()
                }
                Manifest.permission.ACCESS_FINE_LOCATION -> {
                    markForegroundPermissionGiven()
                    EventBus.post("PRECISE_LOCATION_PERMISSION_TRIGGERAVAILABLE")
                }
                else -> {
                    Log.w("onLocationPermissionResult", "Unknown permission `$perm`!")
                }
            }
        },
        onDenied = {
            Log.d("onLocationPermissionResult", "Denied ${permissions.joinToString(",")}")

            EventBus.post("LOCATION_PERMISSION_TRIGGERDENIED")

            if (permissions.isNotEmpty()) {
                val perm = permissions.first()
                if (perm == Manifest.permission.ACCESS_FINE_LOCATION) {
                    Log.d(
                        "onLocationPermissionResult",
                        "Denied approximate location!"
                    )

                    // Stays "false" unless coarse access alone is still held.
                    var status = "false"

                    // A fine denial that leaves coarse granted is treated as a grant with status
                    // "true", and no popup is shown.
                    if (LocationPermissionManager.hasOnlyCoarseLocation(this)) {
                        helper.onLocationPermissionGranted()
                        Log.d("onLocationPermissionResult", "Just approximate location is allowed.")
                        markForegroundPermissionGiven()
                        status = "true"
                    } else {
                        showLocationDeniedPopupSafely(this, perm)
                    }
                    refreshLocationStatus(status)

                    EventBus.post("PRECISE_LOCATION_PERMISSION_TRIGGERDENIED")
                } else if (perm == Manifest.permission.ACCESS_COARSE_LOCATION) {
                    Log.d(
                        "onLocationPermissionResult",
                        "Denied approximate location!"
                    )
                    showLocationDeniedPopupSafely(this, perm)
                    refreshLocationStatus("false")
                } else {
                    Log.w(
                        "onLocationPermissionResult",
                        "Invalid location permission `$perm`"
                    )
                }
                // Runs for every non-empty denial, including an unrecognised permission; an empty
                // permissions array skips it.
                saveLocationState()
            }
        },
        onFinished = {
            helper.onPermissionRequestFinished()
            EventBus.post("LocationPermissionAvailable")
            EventBus.post("LocationRationale")
        }
    )
}

fun setMessage(value: String?) {
    message = value
}

fun setAvailable(value: Boolean) {
    available = value
}

private fun showLocationDeniedPopup(
    activity: CcmdActivity,
    permission: String
) {
    // The popup needs three things: location settings on, the rationale flag set or an API level
    // of exactly 30, and no popup shown earlier in this process.
    if (LocationPermissionManager.isLocationSettingsEnabled(activity) && (Build.VERSION.SDK_INT == Build.VERSION_CODES.R || ActivityCompat.shouldShowRequestPermissionRationale(
            activity,
            permission
        ))
        && popupShown == false
    ) {
        // Set before showing, so a second denial while the dialog is open cannot show another.
        popupShown = true
        DialogHelper.showDialog(
            activity,
            "OK",
            "Cancel",
            getMessage(),
            { dialog, which ->
                openAppSettings(activity, dialog, which)
            }
        )
    }
}

private fun openAppSettings(
    activity: CcmdActivity,
    dialogInterface: DialogInterface,
    which: Int
) {
    // The package URI targets this app's own details screen in system settings.
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.fromParts("package", activity.packageName, null)  // Use the activity context here
    }
    activity.startActivity(intent)  // Use the activity to start the activity
}
