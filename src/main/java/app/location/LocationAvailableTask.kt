package app.location

import android.util.Log
import app.action2.Data
import app.log.ActionCallback
import com.quaridor.ccmd.ui.ActionHandler

/**
 * Invoked when a current location becomes available.
 *
 * Runs the stored action through an ActionHandler.
 */
class LocationAvailableTask(private val actionData: Data) : ActionCallback {

    override fun execute() {
        Log.d("PageLocationRequiredManager", "LocationAvailableTask $actionData")
        // Only actionData is passed. Every other ActionHandler argument, and the execute argument,
        // is null.
        val actionHandler = ActionHandler(null, actionData, null, null)
        actionHandler.execute(null)
    }
}
