/*
 * Sets the handler to waiting, subscribes outcome actions under id-suffixed events, then runs the
 * remote block. For example, id "pay" listens on "paySUCCESS" and "payFAILURE".
 */
package app.remote

import app.functional.Transform
import app.log.EventBus
import com.quaridor.ccmd.ui.ActionHandler

fun ActionHandler.triggerRemote(
    id: String,
    remoteBlock: Transform<ActionHandler, Unit>,
    onSuccess: Transform<ActionHandler, Unit>?=null,
    onFailure: Transform<ActionHandler, Unit>?=null
) {
    onStatusChanged("waiting")
    val success = "${id}SUCCESS"
    val failure = "${id}FAILURE"

    // Subscribing before remoteBlock runs means an event the block posts straight away still finds
    // its listener.
    EventBus.subscribe(success, RemoteSuccessAction(id, this, onSuccess))
    EventBus.subscribe(failure, RemoteFailureAction(id, this, onFailure))

    remoteBlock.apply(this)
    return
}
