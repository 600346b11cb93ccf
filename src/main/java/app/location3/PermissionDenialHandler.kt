/*
 * Handles a location permission denial: posts the denied event, clears the pending action from
 * system data, and reports success to the handler.
 */
package app.location3

import com.quaridor.ccmd.ui.ActionHandler
import app.log.ActionCallback
import app.log.EventBus
import app.action2.DataStore

internal class PermissionDenialHandler(private val action: ActionHandler) : ActionCallback {
    override fun execute() {
        EventBus.post("LOCATION_PERMISSION_TRIGGERDENIED")
        DataStore.getInstance().removeFromSystemData("LOCATION_PERMISSION_ACTION")
        action.onStatusChanged("success")
    }
}
