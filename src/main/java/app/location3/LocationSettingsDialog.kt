/*
 * Drives the flow for getting a location fix: it checks the device location switch first, then the
 * runtime permission, and only when both pass asks the activity's helper for a location. When the
 * switch is off it shows one AlertDialog, guarded by settingsDialogShowing, whose buttons post an
 * EventBus event and then either open system settings or retry the location request. Permission
 * checks and requests go through LocationPermissionManager. A DataStore entry holds a flag that
 * limits how often the permission rationale is shown.
 */
package app.location3

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import androidx.fragment.app.Fragment
import app.action.DialogHelper
import app.action2.Data
import app.action2.DataStore
import app.log.EventBus
import com.quaridor.ccmd.ui.AppActionHelper
import com.quaridor.ccmd.ui.CcmdActivity

object LocationSettingsDialog {

    private var settingsDialogShowing = false

    /**
     * Checks the settings switch, then the activity's own permission check, then requests; both
     * failure branches clear the current location first. The success branch casts to CcmdActivity,
     * so the activity must be of that type there.
     */
    fun checkLocationSettings(activity: Activity, locationSettingsTurnedOffMessage: String, messageKey: String?) {
        if (!LocationPermissionManager.isLocationSettingsEnabled(activity)) {
            activity.clearCurrentLocation()
            showSettingsDialog(activity, locationSettingsTurnedOffMessage)
        } else if (!activity.checkRequestedLocation()) {
            activity.clearCurrentLocation()
            // On API 30 and above, requestBackground reaches LocationPermissionManager as its
            // isForegroundOnly argument, which selects request codes 174 or 471 when true.
            LocationPermissionManager.requestLocationPermissions(
                activity,
                requestBackground = activity.isBackgroundLocationGranted(),
                activity.isPreciseLocationGranted()
            )
        } else {
            showMessage(activity, messageKey)
            (activity as CcmdActivity).helper.requestLocation()
        }
    }

    /**
     * Fragment variant that returns quietly when the fragment has no context and falls back to a
     * fixed English message when no key is given. It uses isLocationPermissionGranted instead of
     * the activity's own check, and requests permission with background and precise both false.
     */
    fun checkLocationSettingsForFragment(fragment: Fragment, locationDialogMessageKey: String?, messageKey:
        String? = null) {
        try {
            val context = fragment.context ?: return
            if (!LocationPermissionManager.isLocationSettingsEnabled(context)) {
                context.clearCurrentLocation()
                fragment.activity?.let {
                    showSettingsDialog(
                        it,
                        locationDialogMessageKey
                            ?: "Please turn on your locations"
                    )
                }
            } else if (fragment.activity?.let { LocationPermissionManager.isLocationPermissionGranted(it) } == true) {
                fragment.activity?.let { showMessage(it, messageKey) }
                (fragment.activity as CcmdActivity).helper.requestLocation()
            } else {
                context.clearCurrentLocation()
                fragment.activity?.let {
                    LocationPermissionManager.requestLocationPermissions(
                        it,
                        requestBackground = false,
                        requestPrecise = false
                    )
                }
            }
        } catch (e: LocationFailure) {
        }
    }

    /**
     * Passes message as the settings-dialog text and leaves messageKey null, so no confirmation
     * dialog appears on success.
     */
    fun checkLocationSettingsFromFragment(fragment: Fragment, message: String?) {
        try {
            checkLocationSettingsForFragment(fragment, message)
        } catch (e: LocationFailure) {
        }
    }

    /**
     * Worked trace: when the stored flag is absent or false, the call writes true and returns the
     * system's rationale answer. The next call reads true, writes false and returns false, and the
     * call after that behaves like the first again.
     */
    fun shouldShowLocationRationaleOnce(activity: Activity?): Boolean {
        val key = "LOCATION_REQUIRED_FLOW_DIALOG_SHOWN"
        var data: Data? = DataStore.getInstance().getData("LOCATION_REQUIRED_FLOW_DIALOG")
        if (data == null) data = Data()
        val alreadyShown = data.getBoolean(key, false)
        data.putBoolean(key, !alreadyShown) // flipped on every call
        DataStore.getInstance().putInMemory("LOCATION_REQUIRED_FLOW_DIALOG", data)
        // A null activity yields false without consulting the system.
        val shouldShowLocationRationale = (activity != null && activity.shouldShowRequestPermissionRationale(
            Manifest.permission.ACCESS_COARSE_LOCATION
        )) && !alreadyShown
        return shouldShowLocationRationale
    }

    private fun showMessage(activity: Activity, messageKey: String?) {
        // A null or empty key shows nothing; otherwise a one-button OK dialog shows the key as its
        // message.
        if (!messageKey.isNullOrEmpty()) {
            DialogHelper.showDialog(activity, "OK", null, messageKey, null)
        }
    }

    private fun showSettingsDialog(activity: Activity, messageKey: String?) {
        try {
            // Prevents stacked dialogs; either button and the dismiss listener reset the flag, so
            // a new dialog can appear only after the current one goes away.
            if (settingsDialogShowing) return
            AlertDialog.Builder(activity)
                .setMessage(messageKey)
                .setPositiveButton("OK") { dialog, _ ->
                    settingsDialogShowing = false
                    // Opens system location settings and posts the same event as Cancel does.
                    AppActionHelper.getInstance().openLocationSettings()
                    EventBus.post("LOCATION_PERMISSION_TRIGGERDENIED")
                    dialog.dismiss()
                }
                .setNegativeButton("Cancel") { _, _ ->
                    settingsDialogShowing = false
                    EventBus.post("LOCATION_PERMISSION_TRIGGERDENIED")
                    if (activity is CcmdActivity) {
                        activity.helper.requestLocation()
                    }
                }
                .setOnDismissListener { settingsDialogShowing = false }
                .create()
                .show()
            // Set only after show() returns, so an exception while building or showing the dialog
            // leaves the flag false.
            settingsDialogShowing = true
        } catch (e: LocationFailure) {
        }
    }

    fun requireLocationSettings(activity: CcmdActivity) {
        // Shows the dialog only while the activity's isLocationFlow is false and then sets it, so
        // later calls skip the dialog unless other code clears the flag. requestLocation runs
        // whatever the provider state.
        if (!LocationPermissionManager.isLocationProviderEnabled(activity)) {
            if (!activity.isLocationFlow) {
                activity.isLocationFlow = true
                showSettingsDialog(activity, activity.locationSettingsOffMessageKey)
            }
        }
        activity.helper.requestLocation()
    }

}
