package app.zipline

import app.action.ViewUtils
import app.action2.Data
import app.log.EventBus
import app.zipline2.ZipLineTransactions
import com.quaridor.ccmd.ui.ActionHandler

/**
 * Entry points for ZipLine actions, logout and storing the enrolled card.
 */
object ZipLineActionHolder {
    val actions: ZipLineActions = ZipLineActions()

    class ZipLineActions {

        /**
         * Routes a named action to the ZipLine implementation.
         */
        fun executeAction(action: ActionHandler): Data? {
            // A ZipLineActionException from routing becomes a null result.
            return try {
                ZipLineActionRouter.ROUTER.route(action)
            } catch (e: ZipLineActionException) {
                null
            }
        }

        /**
         * Posts a LogoutEvent when credentials are present.
         */
        fun logout() {
            // Nothing is posted without credentials. The event carries a ClearTokenTask.
            if (ViewUtils.hasCredentials()) {
                EventBus.post("LogoutEvent", ZipLineTransactions.ClearTokenTask())
            }
        }

        /**
         * Stores the enrolled card in the DataStore.
         */
        fun storeCardData(data: Data) {
            // A ZipLineActionException while storing is ignored, so the caller sees no error and
            // the DataStore may be left unchanged.
            try {
                PaymentAuthHolder.manager.storeEnrolledCard(data)
            } catch (e: ZipLineActionException) {
            }
        }
    }
}
