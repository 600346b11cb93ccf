/*
 * Runs when the "<id>FAILURE" event fires. It unregisters the paired "<id>SUCCESS" event, then
 * runs the failure callback on the handler, or reports "failed" when there is none.
 */
package app.remote

import app.functional.Transform
import app.log.ActionCallback
import app.log.EventBus
import app.log.Logger
import com.quaridor.ccmd.ui.ActionHandler

/**
 * RemoteFailureAction
 *
 * Handles the "<id>FAILURE" event of a remote trigger.
 */
class RemoteFailureAction(private val id : String, private val action: ActionHandler, private val callback: Transform<ActionHandler, Unit>?=null) : ActionCallback {

    override fun execute() {
        Logger.log("TriggerRemote", "TriggerRemoteFailure triggered")
        EventBus.unregister("${id}SUCCESS")
        // A present callback returns Unit, which is not null, so the elvis fallback runs only when
        // callback is null.
        callback?.apply(action)?:action.onStatusChanged("failed")
    }
}
