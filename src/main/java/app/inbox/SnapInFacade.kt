/*
 * Forwards snap-in resolution through a delegate to SnapInHolder, catching ActionFailure at both
 * layers so callers get null instead of an exception.
 */
package app.inbox

import android.content.Context
import app.action2.Data
import com.quaridor.ccmd.ui.ActionHandler

object SnapInFacade {
    val impl: SnapInDelegate = SnapInDelegate

    /**
     * JvmStatic exposes this as a static method to Java callers.
     */
    @JvmStatic
    fun resolveSnapIn(action: ActionHandler, context: Context?): Data? {
        return try {
            impl.resolveSnapIn(action, context)
        } catch (e: ActionFailure) {
            null
        }
    }

    object SnapInDelegate {
        fun resolveSnapIn(action: ActionHandler, context: Context?): Data? {
            return try {
                SnapInHolder.impl.resolveSnapIn(action, context)
            } catch (e: ActionFailure) {
                null
            }
        }
    }
}
