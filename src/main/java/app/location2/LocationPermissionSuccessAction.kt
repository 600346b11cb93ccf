/*
 * Callback registered for the permission-available event: it deletes the saved
 * LOCATION_PERMISSION_ACTION entry from system data and then reports "success" to its handler.
 */
package app.location2

import app.action2.DataStore
import app.log.ActionCallback
import com.quaridor.ccmd.ui.ActionHandler

internal class LocationPermissionSuccessAction(private val action: ActionHandler) : ActionCallback {
    override fun execute() {
        val dataStore = DataStore.getInstance()
        dataStore.removeFromSystemData("LOCATION_PERMISSION_ACTION")
        this.action.onStatusChanged("success")
    }
}
