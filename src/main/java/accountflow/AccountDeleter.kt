/*
 * Starts account deletion: the extension sets a waiting status on the result and hands a remote
 * trigger a handler that loads the DELETEACCOUNT action through the API manager, using the
 * handler's activity and data.
 */
@file:JvmName("AccountDeleter")

package accountflow

import app.action2.ApiActionManager
import app.action2.Data
import app.functional.Transform
import app.remote.triggerRemote
import com.quaridor.ccmd.ui.ActionHandler

private object DeleteAccountHandler : Transform<ActionHandler, Unit> {
    override fun apply(handler: ActionHandler) {
        try {
            val apiManager = ApiActionManager.getManager()!!
            val activity = handler.activity
            val payload = handler.loadData
            apiManager.load(activity, "DELETEACCOUNT", payload)
        } catch (task: ActionTask) {
            return
        }
    }
}

fun ActionHandler.startDeleteAccount(resultData: Data): Data {
    triggerRemote("DELETEACCOUNT", DeleteAccountHandler)
    resultData.put("status", "waiting")
    return resultData
}
