/*
 * Answers a WebView geolocation prompt for the given origin, using the locationPermissionStatus
 * value in the DataStore system data.
 */
package app.location

import android.util.Log
import android.webkit.GeolocationPermissions
import app.action2.DataStore
import app.log.ActionCallback

/**
 * Checks the stored location permission status and answers the WebView's
 * geolocation request through GeolocationPermissions.Callback.
 */
class GeoPermissionTask(
    private val origin: String,
    private val callback: GeolocationPermissions.Callback
) : ActionCallback {

    override fun execute() {
        Log.d("PageLocationRequiredManager", "LocationAvailableForWebViewTask $origin")

        val status = DataStore.getInstance()
            .systemDataWithNow
            .getString("locationPermissionStatus")

        // Only "true", in any letter case, grants access. A missing value or any other text denies
        // it. The final false tells the WebView not to retain the decision.
        if("true".equals(status, true)) {
            callback.invoke(origin, true, false)
        } else {
            callback.invoke(origin, false, false)
        }
    }
}
