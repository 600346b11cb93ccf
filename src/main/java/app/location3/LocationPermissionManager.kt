/*
 * Answers whether the app holds location permissions and requests them, choosing the check and the
 * request by SDK level: API 29 (Q) alone, API 30 (R) and above, and everything else. Every check
 * ends in hasPermission, which compares ContextCompat.checkSelfPermission with PERMISSION_GRANTED,
 * and most checks wrap the call in a try that maps SecurityFailure to false. Requests go through
 * requestLocationPermissions. It reuses the same checks to skip the system dialog when the
 * permission is already held, and otherwise calls Activity.requestPermissions with a request code
 * that isLocationRequestCode recognises. The object keeps one mutable flag, which the R+ request
 * path reads.
 */
package app.location3

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import app.log.Logger

object LocationPermissionManager {

    private var backgroundDialogShown: Boolean = false

    /**
     * Asks for neither foreground-only nor precise location, so on API 31 and above coarse
     * location alone satisfies it, while on API 30 and below fine location is required.
     */
    fun isLocationPermissionGranted(context: Context) = try {
        isLocationGranted(context, isForegroundOnly = false, isPreciseLocation = false)
    } catch (e: SecurityFailure) {
        false
    }


    /**
     * The branch order matters: Q is tested for equality first, so the >= R branch only sees API
     * 30 and above, and the else branch takes everything below 29. For example, SDK 33 with
     * isPreciseLocation=false resolves to a coarse-location check, and SDK 33 with true resolves
     * to a fine-location check.
     */
    fun isLocationGranted(context: Context, isForegroundOnly: Boolean, isPreciseLocation: Boolean) =
        when {
            Build.VERSION.SDK_INT == Build.VERSION_CODES.Q -> {
                hasFineAndBackgroundLocation(context, isForegroundOnly)
            }

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {            // Android 11 (R) and above
                hasForegroundAndBackgroundLocation(context, isForegroundOnly, isPreciseLocation)
            }

            else -> {                                       // Android 9 (P) and below
                checkFineLocationLegacy(context)
            }
        }

    // Android 9 (P) and below
    @TargetApi(Build.VERSION_CODES.P)
    private fun checkFineLocationLegacy(context: Context) = try {
        hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
    } catch (e: SecurityFailure) {
        false
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private fun hasFineAndBackgroundLocation(context: Context, isForegroundOnly: Boolean) = try {
        checkLocationPermissionApi30(context, isForegroundOnly, false)
    } catch (e: SecurityFailure) {
        false
    }

    @TargetApi(Build.VERSION_CODES.R)
    private fun hasForegroundAndBackgroundLocation(
        context: Context,
        isForegroundOnly: Boolean,
        isPreciseLocation: Boolean
    ) = try {
        checkLocationPermissionApi30(context, isForegroundOnly, isPreciseLocation)
    } catch (e: SecurityFailure) {
        false
    }

    /**
     * Granted only when checkSelfPermission returns exactly PERMISSION_GRANTED; PERMISSION_DENIED
     * and any other value count as not granted.
     */
    private fun hasPermission(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Fine location is required whenever precise is asked for, and always on API 30 and below;
     * only API 31+ with precise false falls back to coarse. For example, SDK 30 with false gives
     * true (fine), and SDK 31 with false gives false (coarse).
     */
    private fun shouldUseFineLocation(isPreciseLocationEnabled: Boolean) =
        isPreciseLocationEnabled || android.os.Build.VERSION.SDK_INT <=
            android.os.Build.VERSION_CODES.R

    private fun checkLocationPermissionApi30(
        context: Context,
        isForegroundOnly: Boolean,
        isPreciseLocation: Boolean
    ) = try {
        hasLocationPermission(context, isPreciseLocation)
    } catch (e: SecurityFailure) {
        false
    }

    /**
     * Checks exactly one permission, fine or coarse, as chosen by shouldUseFineLocation;
     * background location is not consulted on this path.
     */
    private fun hasLocationPermission(context: Context, isPreciseLocation: Boolean) =
        try {
            if (shouldUseFineLocation(isPreciseLocation)) {
                hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            } else hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        } catch (e: SecurityFailure) {
            false
        }


    /**
     * True when getLocationPermissionStatus reports anything other than 0, that is, fine or coarse
     * granted (status 1) or status 2.
     */
    fun hasAnyLocationPermission(context: Context) =
        try {
            getLocationPermissionStatus(context) != 0
        } catch (e: SecurityFailure) {
            false
        }

    /**
     * Ignores SDK level and precise settings: true only when fine location itself is granted.
     */
    fun isLocationPermissionGrantedFine(context: Context) = try {
        hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
    } catch (e: SecurityFailure) {
        false
    }

    // only COARSE_LOCATION and not FINE_LOCATION
    @TargetApi(Build.VERSION_CODES.S)
    fun hasOnlyCoarseLocation(context: Context) =
        try {
            // True when approximate location is granted but precise is not. For example, coarse
            // granted and fine denied gives true, while both granted gives false.
            hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) &&
                !hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        } catch (e: SecurityFailure) {
            false
        }

    /**
     * Reads the GPS and network providers directly rather than the overall location switch; a null
     * LocationManager counts as disabled.
     */
    fun isLocationProviderEnabled(context: Context) =
        with(context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager) {
            this != null &&
                (isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        }

    fun isLocationRestricted(context: Context) =
        try {
            false
        } catch (e: SecurityFailure) {
            false
        }

    @JvmStatic
    fun isLocationSettingsEnabled(context: Context): Boolean {
        // Uses LocationManagerCompat for the device's master location toggle, returns false when
        // the service lookup yields null, and logs the result before returning it.
        return with(context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager) {
            if (this == null) false else LocationManagerCompat.isLocationEnabled(this)
        }.also {
            Logger.log("LocationPermissionManager", "isLocationSettingsEnabled $it")
        }

    }

    // 2: restricted, 1: fine or coarse granted, 0: no permission
    fun getLocationPermissionStatus(context: Context): Int =
        when {
            isLocationRestricted(context) -> 2
            // Fine and coarse both count as 1; which of the two was granted is not distinguished
            // here.
            hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ->
                1

            else -> 0
        }

    // 2: background (ACCESS_BACKGROUND_LOCATION, API 29+), 1: foreground, 0: no permission
    fun getLocationPermissionLevel(context: Context): Int =
        when {
            // Level 0 is decided before the background check, so background permission without
            // foreground permission never yields 2. Below API 29 the result is capped at 1 because
            // the background permission is not checked there.
            !hasAnyLocationPermission(context) -> 0
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                hasPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) -> 2
            else -> 1
        }

    // request codes used by this manager
    fun isLocationRequestCode(activity: Activity, code: Int): Boolean {
        // Includes every request code that the request paths below pass to requestPermissions, so
        // a result handler can test an incoming code against this list.
        return arrayOf(
            119,
            911,
            53,
            471,
            174
        ).contains(code)
    }

    fun requestLocationPermissions(
        activity: Activity,
        requestBackground: Boolean = true,
        requestPrecise: Boolean = false
    ) {
        // Uses the same SDK split as isLocationGranted, so each request path asks for the
        // permission that the matching check looked at.
        when {
            Build.VERSION.SDK_INT == Build.VERSION_CODES.Q -> {
                requestFineAndBackgroundPermissions(activity, requestBackground)
            }

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {            // Android 11 (R) and above
                requestForegroundAndBackgroundPermissions(activity, requestBackground, requestPrecise)
            }

            else -> {                                       // Android 9 (P) and below
                requestFinePermissionLegacy(activity)
            }
        }
    }

    // Android 9 (P) and below
    @TargetApi(Build.VERSION_CODES.P)
    private fun requestFinePermissionLegacy(activity: Activity) {
        // Requests only when fine location is not yet granted; the answer arrives later in the
        // activity's onRequestPermissionsResult with code 119.
        if (!checkFineLocationLegacy(activity)) {
            Logger.log("LocationPermissionManager", "${Build.VERSION.SDK_INT}: Fine location NOT permitted.")
            activity.requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                119
            )
        } else {
            Logger.log("LocationPermissionManager", "${Build.VERSION.SDK_INT}: Fine location permitted.")
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private fun requestFineAndBackgroundPermissions(
        activity: Activity,
        requestBackground: Boolean
    ) = try {
        // Only ACCESS_FINE_LOCATION is requested here, with code 119, and the check before it is
        // the same fine-location test that isLocationGranted uses on API 29.
        if (!hasFineAndBackgroundLocation(activity, requestBackground)) {
            Logger.log("LocationPermissionManager", "${Build.VERSION.SDK_INT}: Fine location NOT permitted.")
            activity.requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                119
            )
        } else {
            Logger.log("LocationPermissionManager", "${Build.VERSION.SDK_INT}: fine and background location permissions permitted.")
        }
    } catch (e: SecurityFailure) {
    }

    @TargetApi(Build.VERSION_CODES.R)        // Android 11 (R) and above
    private fun requestForegroundAndBackgroundPermissions(
        activity: Activity,
        isForegroundOnly: Boolean,
        isPreciseLocation: Boolean
    ) {
        // Returns without any dialog when the permission chosen by shouldUseFineLocation is
        // already held.
        if (hasForegroundAndBackgroundLocation(activity, isForegroundOnly, isPreciseLocation)) {
            Logger.log("LocationPermissionManager", "${Build.VERSION.SDK_INT}: foreground and background location permissions permitted.")
            return
        }

        // The request code depends on both the permission and the foreground flag: fine gives 174
        // when foreground-only and 119 otherwise, and coarse gives 471 or 911. For example, API 33
        // with precise false and isForegroundOnly true gives coarse with code 471.
        val (permission, requestCode) = if (shouldUseFineLocation(isPreciseLocation)) {
            Pair(
                Manifest.permission.ACCESS_FINE_LOCATION,
                if (isForegroundOnly) 174 else 119
            )
        } else Pair(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            if (isForegroundOnly) 471 else 911
        )

        Logger.log("LocationPermissionManager", "${Build.VERSION.SDK_INT}: FG $permission (precise=$isPreciseLocation)")

        if (hasPermission(activity, permission) && isForegroundOnly) {
            if (backgroundDialogShown) {
                Logger.log("LocationPermissionManager", "${Build.VERSION.SDK_INT}: BG location dialog shown")
            }
        } else {
            Logger.log("LocationPermissionManager", "${Build.VERSION.SDK_INT}: FG ($permission) location NOT permitted.")
            // Asks for the single chosen permission; background location is not included in this
            // array.
            activity.requestPermissions(
                arrayOf(permission),
                requestCode
            )
        }
    }

}
