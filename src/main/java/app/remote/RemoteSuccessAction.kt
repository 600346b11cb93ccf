/*
 * Runs when the "<id>SUCCESS" event fires. It unregisters the paired "<id>FAILURE" event, then
 * runs the success callback on the handler, or reports "success" when there is none.
 */
package app.remote

import app.functional.Transform
import app.log.ActionCallback
import app.log.EventBus
import app.log.Logger
import com.quaridor.ccmd.ui.ActionHandler

/**
 * RemoteSuccessAction
 *
 * Handles the "<id>SUCCESS" event of a remote trigger.
 */
class RemoteSuccessAction(private val id : String, private val action: ActionHandler, private val callback: Transform<ActionHandler, Unit>?=null) : ActionCallback {

    override fun execute() {
        Logger.log("TriggerRemote", "TriggerRemoteSuccess triggered");
        EventBus.unregister("${id}FAILURE")
        // A present callback returns Unit, which is not null, so the default status is set only
        // without a callback.
        callback?.apply(action)?:action.onStatusChanged("success")
    }
}
