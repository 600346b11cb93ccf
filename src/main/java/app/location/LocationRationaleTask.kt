package app.location

import android.util.Log
import app.action2.Data
import app.log.ActionCallback
import com.quaridor.ccmd.ui.ActionHandler

/**
 * Invoked when the location rationale should be shown.
 *
 * This task executes the associated UI/action handler using
 * the provided action data.
 */
class LocationRationaleTask(private val actionData: Data) : ActionCallback {
    override fun execute() {
        Log.d("PageLocationRequiredManager", "LocationRationaleTask $actionData")
        // The same handling as LocationAvailableTask: only actionData is passed, and every other
        // ActionHandler and execute argument is null.
        val actionHandler = ActionHandler(null, actionData, null, null)
        actionHandler.execute(null)
    }
}
