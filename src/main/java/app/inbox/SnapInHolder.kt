/*
 * Returns an action's loaded data, or the opened case UI's data when the action matches
 * SNAPINSUPPORT.
 */
package app.inbox

import android.content.Context
import app.action2.Data
import app.command.CommandMatcher
import com.quaridor.ccmd.ui.ActionHandler

object SnapInHolder {
    val impl: SnapInImpl = SnapInImpl

    object SnapInImpl {
        /**
         * Returns non-null; an ActionFailure thrown here becomes null in SnapInFacade.
         */
        fun resolveSnapIn(action: ActionHandler, context: Context?): Data {
            var result: Data = action.loadData
            if (CommandMatcher.matches(action.getAction(), "SNAPINSUPPORT")) {
                result = SfmcBootstrap.openCaseUi(action, context)
            }
            return result
        }
    }
}
