/*
 * Sends the ZipLineActivateStorePump request through the inherited fetchData, filling the action's
 * loadData and handing that same object back.
 */
package app.zipline2

import app.action2.Data
import app.rewards.BaseRequest
import app.zipline.ZipLineDataHandler
import com.quaridor.ccmd.ui.ActionHandler

class ActivateStorePumpHandler : BaseRequest() {
    fun activateStorePump(action: ActionHandler): Data {
        fetchData(action.activity, "ZipLineActivateStorePump", action.loadData, ZipLineDataHandler())
        return action.loadData
    }
}
