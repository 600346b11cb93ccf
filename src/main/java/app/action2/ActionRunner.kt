/*
 * Runs one stored action on demand by wrapping the action data and activity in a new ActionHandler
 * and executing it.
 */
package app.action2

import app.log.ActionCallback
import com.quaridor.ccmd.ui.ActionHandler
import com.quaridor.ccmd.ui.CcmdActivity

class ActionRunner(private val actionData: Data, private val activity: CcmdActivity?) :
    ActionCallback {

    override fun execute() {
        try {

            val actionHandler = ActionHandler(null, actionData, activity, null)

            actionHandler.execute(null)

        } catch (e: ActionRunException) {

        }
    }


}
