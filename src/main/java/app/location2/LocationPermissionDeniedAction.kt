/*
 * Callback for the permission-denied event: it removes the stored LOCATION_PERMISSION_ACTION entry
 * from system data, then reports "success" to its handler.
 */
package app.location2

import app.action2.DataStore
import app.log.ActionCallback
import com.quaridor.ccmd.ui.ActionHandler

internal class LocationPermissionDeniedAction(private val action: ActionHandler) : ActionCallback {
    override fun execute() {
        DataStore.getInstance().removeFromSystemData("LOCATION_PERMISSION_ACTION")
        this.action.onStatusChanged("success")
    }
}
