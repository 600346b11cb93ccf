/*
 * Dispatches a form's ZipLine command string to the matching card, transaction, payment-token,
 * store or pump handler and returns that handler's Data. route reads the command from the form
 * payload, tags the payload with the API actions file name, then tests the command against each
 * known name in turn. Every branch builds a fresh handler instance, and a command that matches
 * nothing returns the payload itself.
 */
package app.zipline

import app.action2.Data
import com.quaridor.ccmd.ui.ActionHandler
import app.zipline2.ActivateStorePumpHandler
import app.zipline2.ZipLinePaymentHandler
import app.zipline2.ZipLineStoresAction
import app.zipline2.ZipLineTransactions
import app.zipline2.ZiplineCardActions
import app.loader.ActionFileLoader

object ZipLineActionRouter {
    object ActionRouter {
        /** Dispatches the form's ZipLine command; unknown commands return the form payload. */
        fun route(action: ActionHandler): Data? {
            val data = action.formPayload
            // The command sits under the nested key "actionsData.cmd" of the payload.
            val command = data.getValueAsString("actionsData.cmd")
            // Set before any branch runs, so even the unmatched fallthrough returns a payload
            // carrying this file name.
            data.putString("apiActionsFileName", "ZipLineApiActions.json")
            // Branches are tested top to bottom and the first match wins.
            return if (ActionFileLoader.matchesCommand(command, "ZIPLINEACHGETENROLLUSERHTML"))
                ZiplineCardActions().showEnrollPage(action)
            else if (ActionFileLoader.matchesCommand(command, "ZIPLINEACHGETRESETPINHTML"))
                ZiplineCardActions().showResetPinPage(action)
            else if (ActionFileLoader.matchesCommand(command, "addPayment"))
                // This is the only branch that passes the payload Data rather than the whole
                // ActionHandler.
                ZiplineCardActions().validateData(data)
            else if (ActionFileLoader.matchesCommand(command, "ZipLineACHValidateCard"))
                ZiplineCardActions().validateAchCard(action)
            else if (ActionFileLoader.matchesCommand(command, "ZipLineACHReplaceCard"))
                ZiplineCardActions().replaceAchCard(action)
            else if (ActionFileLoader.matchesCommand(command, "MWSREPLACEZIPLINECARD"))
                ZiplineCardActions().replaceCard(action)
            else if (ActionFileLoader.matchesCommand(command, "ZipLinePreAuthIndoorPay"))
                // Indoor and outdoor pre-authorization start through separate methods of the same
                // transaction class.
                ZipLineTransactions().startIndoorPay(action)
            else if (ActionFileLoader.matchesCommand(command, "ZipLinePreAuthOutdoorPay"))
                ZipLineTransactions().startOutdoorPay(action)
            else if (ActionFileLoader.matchesCommand(command, "ZipLineAuthOutdoorPay"))
                // Outdoor pay completes through a separate command that activates the pump after
                // pre-authorization.
                ZipLineTransactions().activatePumpIfPreAuthorized(action)
            else if (ActionFileLoader.matchesCommand(command, "ZipLineGetPaymentAuthToken"))
                ZipLinePaymentHandler().getPaymentAuthToken(action)
            else if (ActionFileLoader.matchesCommand(command, "ZipLineGetUserToken"))
                ZipLinePaymentHandler().getUserToken(action)
            else if (ActionFileLoader.matchesCommand(command, "ZipLineGetTransactionToken"))
                ZipLinePaymentHandler().getTransactionToken(action)
            else if (ActionFileLoader.matchesCommand(command, "ZipLineGetStores"))
                ZipLineStoresAction().requestZipLineStores(action)
            else if (ActionFileLoader.matchesCommand(command, "GETLOCATIONSWITHZIPLINE"))
                ZipLineStoresAction().syncStoresAndLocations(action)
            else if (ActionFileLoader.matchesCommand(command, "ZipLineActivateStorePump"))
                ActivateStorePumpHandler().activateStorePump(action)
            else if (ActionFileLoader.matchesCommand(command, "ZipLineCancelTransaction"))
                ZipLineTransactions().cancelOutdoorPay(action)
            else if (ActionFileLoader.matchesCommand(command, "ZipLineGetTransactionResultIndoorPay"))
                ZipLineTransactions().pollIndoorResult(action)
            else if (ActionFileLoader.matchesCommand(command, "ZipLineGetTransactionResult"))
                ZipLineTransactions().getTransactionResult(action)
            else if (ActionFileLoader.matchesCommand(command, "ZipLineStopPolling"))
                // Stopping polling cancels the indoor payment.
                ZipLineTransactions().cancelIndoorPay(action)
            else data
        }

    }

    @JvmField
    val ROUTER: ActionRouter = ActionRouter
}
