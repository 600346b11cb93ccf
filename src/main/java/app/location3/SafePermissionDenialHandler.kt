package app.location3

import com.quaridor.ccmd.ui.ActionHandler
import app.log.ActionCallback
import app.log.EventBus
import app.action2.DataStore

internal class SafePermissionDenialHandler(private val action: ActionHandler) : ActionCallback {
    /**
     * Runs on LOCATION_PERMISSION_TRIGGERDENIED; a DenialException stops the remaining steps and
     * is swallowed.
     */
    override fun execute() = try {
        DataStore.getInstance().removeFromSystemData("LOCATION_PERMISSION_ACTION")
        action.onStatusChanged("success")
    } catch (e: DenialException) {
    }
}
