package app.location

import android.util.Log
import app.action2.Data
import app.action2.DataStore
import app.log.ActionCallback
import com.quaridor.ccmd.ui.ActionHandler

/**
 * Runs the stored action for the LocationWait event and clears the
 * SHOULD_UPDATE_CURRENT_LOCATION flag.
 */
class LocationWaitTask(private val actionData: Data) : ActionCallback {

    override fun execute() {
        Log.d("PageLocationRequiredManager", "LocationWaitTask $actionData")
        // The flag is cleared before the action runs, since its load checks the flag on another
        // thread and would otherwise wait again for this event.
        DataStore.getInstance().putSystemBoolean("SHOULD_UPDATE_CURRENT_LOCATION", false)
        // Only actionData is passed, and every other argument is null.
        val actionHandler = ActionHandler(null, actionData, null, null)
        actionHandler.execute(null)
    }
}
