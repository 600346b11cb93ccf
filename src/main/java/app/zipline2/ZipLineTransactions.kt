/*
 * Runs card payment flows for two transaction types, "indoorPay" and "outdoorPay", by dispatching
 * commands through the action layer and reacting to their results through callbacks registered on
 * the event bus. Each type's status string is stored in the data store under
 * "ZipLineTransactionData", while start times, timeouts, a cancel flag and an auth-error flag live
 * in the companion object and are shared by every instance and callback. The outdoor path runs
 * startOutdoorPay, then a token callback that marks "PreAuthorized", then
 * activatePumpIfPreAuthorized, then AuthorizeCallback, which marks "Authorized" and begins result
 * polling. The indoor path goes from a token to "PreAuthorized", then to pollIndoorResult.
 * TransactionStatusCallback keeps re-dispatching the result request while the reported status is
 * "1". Instances hold no fields of their own, so the code creates fresh ones wherever it needs a
 * helper.
 */
package app.zipline2

import app.rewards.BaseRequest
import app.action.ActionDispatcher
import app.action.ActionMergerHolder
import app.action2.ApiActionManager
import app.action2.AppConfiguration
import app.action2.Data
import app.action2.DataStore
import app.data.TemplateUtils
import app.log.ActionCallback
import app.log.EventBus
import app.zipline.ZipLineDataHandler
import com.quaridor.ccmd.ui.ActionHandler
import java.util.concurrent.TimeUnit

class ZipLineTransactions : BaseRequest() {

    /* -------------------- STATIC STATE -------------------- */
    companion object GlobalState {

        /**
         * Read-only accessors for the shared state; the nested callbacks in this class read the
         * private fields directly instead.
         */
        fun isCancelRequested() = cancelRequested
        fun getIndoorStartTime() = indoorStartTime
        fun getIndoorTimeout() = indoorTimeout
        fun getOutdoorStartTime() = outdoorStartTime
        fun getOutdoorTimeout() = outdoorTimeout
        fun setIndoorStartTime(time: Long) {
            indoorStartTime = time
        }

        fun isAuthError() = authError

        fun setOutdoorStartTime(time: Long) {
            outdoorStartTime = time
        }

        /**
         * The Quietly wrappers turn a ZipLineException into null or a no-op so callbacks can use
         * the private helpers without their own handlers; a null status never equals any status
         * string it is compared with.
         */
        private fun getStatusQuietly(z: ZipLineTransactions, type: String): String? =
            try {
                z.getStatus(type)
            } catch (e: ZipLineException) {
                null
            }

        private fun markAuthorizedQuietly(z: ZipLineTransactions, type: String) {
            try {
                z.markAuthorized(type)
            } catch (_: ZipLineException) {
            }
        }

        private fun markPreAuthorizedQuietly(z: ZipLineTransactions, type: String) {
            try {
                z.markPreAuthorized(type)
            } catch (_: ZipLineException) {
            }
        }

        private fun saveStatusQuietly(z: ZipLineTransactions, type: String, status: String) {
            try {
                z.saveStatus(type, status)
            } catch (_: ZipLineException) {
            }
        }

        /**
         * Set by both cancel methods and cleared only by resetPayment; TransactionStatusCallback
         * checks it first, so once set, any result that still arrives ends the poll loop.
         */
        private var cancelRequested = false

        /**
         * -1 means no timer is running; indoor starts at pre-authorization and outdoor at
         * authorization, and both return to -1 on reset, on clearTransactionData or on expiry.
         */
        private var indoorStartTime = -1L
        private var outdoorStartTime = -1L

        // Timeouts are in minutes
        private var indoorTimeout = 30L
        /**
         * loadTimeouts overwrites both defaults from configuration on every resetPayment; for
         * example, 5 minutes becomes a 300000 ms window in TransactionStatusCallback.
         */
        private var outdoorTimeout = 5L

        /**
         * Set by markAuthorized when the pump activation response is missing or its Error.ID is
         * not "0", and cleared on success; AuthorizeCallback reads it to decide whether to restart
         * the outdoor flow.
         */
        private var authError = false
    }

    /*-------------------- CALLBACKS -------------------
*/

    class ClearTokenTask : ActionCallback {
        /**
         * Drops the stored user token and all transaction data through a throwaway instance,
         * ignoring ZipLineException.
         */
        override fun execute() {
            try {
                ZipLineTransactions().clearAllData()
            } catch (_: ZipLineException) {
            }
        }
    }

    class PreAuthCallback(private val type: String, action: ActionHandler) :
        ActionCallback {
        /**
         * markPreAuthorized only records "PreAuthorized" when the cached token response has
         * Error.ID "0"; otherwise the status stays as resetPayment left it.
         */
        override fun execute() {
            try {
                markPreAuthorizedQuietly(ZipLineTransactions(), type)
            } catch (_: ZipLineException) {
            }
        }
    }

    class AuthorizeCallback(private val type: String, private val action: ActionHandler)
        : ActionCallback {
        override fun execute() {
            // Marking first matters: on a successful activation the status becomes "Authorized"
            // before the check below reads it.
            markAuthorizedQuietly(ZipLineTransactions(), type)
            if (getStatusQuietly(ZipLineTransactions(), type) == "Authorized" || getStatusQuietly(
                    ZipLineTransactions(),
                    type
                ) == "InProgress"
            ) {
                // The dispatch payload is built from the form payload and then given the result
                // command.
                val payload = ActionMergerHolder
                    .mergeActions(Data().apply { }, action.formPayload)

                payload.putString("cmd", "ZipLineGetTransactionResult")

                // Both the result and the error handler are registered before dispatch, so
                // whichever response event fires has a listener for this type.
                EventBus.register(
                    "ZipLineTransactionResultDataAvailable",
                    TransactionStatusCallback(type, action)
                )

                EventBus.register(
                    "ZipLineTransactionResultDataError",
                    TransactionErrorCallback(type, action)
                )

                ActionDispatcher.dispatchPayload(
                    action.parent,
                    payload,
                    action.activity
                )
            } else {
                // When activation failed, the status is left unchanged and the whole outdoor flow
                // restarts from resetPayment, including a new token request.
                if (isAuthError()) {
                    ZipLineTransactions().startOutdoorPay(action)
                }
            }
        }

    }

    class PreAuthSuccessCallback(private val type: String, private val action: ActionHandler) :
        ActionCallback {
        override fun execute() {

            val result = DataStore.getInstance().getData("ZipLinePaymentAuthTokenData")
            // Error.ID "0" is treated as success everywhere in this file; any other value, or no
            // cached response, leaves the status untouched.
            if (result != null && result.getValueAsString("Error.ID") == "0") {
                markPreAuthorizedQuietly(ZipLineTransactions(), type)
            }
        }
    }

    class PinErrorCallback(private val type: String, private val action: ActionHandler) : ActionCallback {
        override fun execute() {

            // With no cached token response there is nothing to judge, so the callback returns
            // without changing anything.
            val result = DataStore.getInstance().getData("ZipLinePaymentAuthTokenData") ?: return

            if (result.getValueAsString("Error.ID") != "0") {
                // Removing the user token from both preference and cache makes the next
                // startOutdoorPay find no token and take the token-request branch.
                DataStore.getInstance().apply {
                    removePreference("ZipLineUserTokenData")
                    removeCache("ZipLineUserTokenData")
                }

                saveStatusQuietly(ZipLineTransactions(), type, "PINError")
                // The handler is told "success" even though the saved status is "PINError"; the
                // status entry is what carries the outcome.
                action.onStatusChanged("success")
            }
        }

    }

    /* TRANSACTION CALLBACKS*/
    class TransactionErrorCallback(private val type: String, action: ActionHandler) :
        ActionCallback {
        override fun execute() {
            try {
                val data = DataStore.getInstance()
                    .getData("ZipLineTransactionResultData")

                // Only an empty or absent result is marked "Error"; if result data exists, the
                // status is left for TransactionStatusCallback to set.
                if (data == null || data.isEmpty) {
                    saveStatusQuietly(ZipLineTransactions(), type, "Error")
                }
            } catch (_: ZipLineException) {
            }
        }

    }

    class TransactionStatusCallback(private val type: String, private val action: ActionHandler) :
        ActionCallback {
        override fun execute() {
            // Checked before anything else so a canceled payment neither expires, records a status
            // nor polls again.
            if (cancelRequested) return

            // Example: with indoorStartTime = 1000000 ms and a 30-minute timeout the deadline is
            // 1000000 + 1800000 = 2800000; a result arriving at 2800001 saves "Expired", clears
            // the timer and stops polling without reading the data.
            if (type == "indoorPay" && indoorStartTime != -1L &&
                System.currentTimeMillis() > indoorStartTime +
                TimeUnit.MINUTES.toMillis(indoorTimeout)
            ) {
                saveStatusQuietly(ZipLineTransactions(), type, "Expired")
                indoorStartTime = -1
                return
            }

            if (type == "outdoorPay" && outdoorStartTime != -1L &&
                System.currentTimeMillis() > outdoorStartTime +
                TimeUnit.MINUTES.toMillis(outdoorTimeout)
            ) {
                saveStatusQuietly(ZipLineTransactions(), type, "Expired")
                outdoorStartTime = -1
                return
            }

            val data = DataStore.getInstance().getData("ZipLineTransactionResultData")
            if (data == null || data.isEmpty) {
                saveStatusQuietly(ZipLineTransactions(), type, "Error")
                return
            }

            // A non-zero Error.ID returns without saving a status or polling again, so the stored
            // status keeps its previous value.
            if (data.getValueAsString("Error.ID") != "0") return

            // Status "1" records "InProgress" and starts another round; each round registers fresh
            // callbacks and dispatches again, so the loop only ends on another status, expiry,
            // cancel or a missing result.
            if (data.getValueAsString("TransactionResult.TransactionStatus") == "1") {

                saveStatusQuietly(ZipLineTransactions(), type, "InProgress")

                // Still in progress: poll the result again
                val payload = ActionMergerHolder
                    .mergeActions(Data().apply { }, action.formPayload)

                payload.putString("cmd", "ZipLineGetTransactionResult")

                EventBus.register(
                    "ZipLineTransactionResultDataAvailable",
                    TransactionStatusCallback(type, action)
                )

                EventBus.register(
                    "ZipLineTransactionResultDataError",
                    TransactionErrorCallback(type, action)
                )

                ActionDispatcher.dispatchPayload(
                    action.parent,
                    payload,
                    action.activity
                )

            } else if (data.getValueAsString("TransactionResult.TransactionStatus") == "2") {
                // Both "2" and "3" map to "Completed"; any other status value ends the loop with
                // "Error".
                saveStatusQuietly(ZipLineTransactions(), type, "Completed")
            } else if (data.getValueAsString("TransactionResult.TransactionStatus") == "3") {
                saveStatusQuietly(ZipLineTransactions(), type, "Completed")
            } else {
                saveStatusQuietly(ZipLineTransactions(), type, "Error")
            }
        }

    }

    /**
     * Registered for pump activation errors; the activation is not retried directly but the
     * outdoor flow restarts from the beginning.
     */
    class OutdoorPayCallback(type: String, private val action: ActionHandler) : ActionCallback {
        override fun execute() {
            try {
                ZipLineTransactions().startOutdoorPay(action)
            } catch (_: ZipLineException) {
            }
        }
    }


    /* ------------------------------------------------------------------
   HELPERS
   ------------------------------------------------------------------*/

    private fun saveStatus(type: String, status: String) {
        // The type's entry is replaced with a new Data holding only "status", while other types'
        // entries are kept; for example, a root holding indoorPay PreAuthorized and then
        // saveStatus("outdoorPay", "Canceled") ends with both entries.
        val root = DataStore.getInstance().getData("ZipLineTransactionData") ?: Data()
        root.putData(type, Data())
        val t = root.getData(type)
        t.putString("status", status)
        DataStore.getInstance().putDefault("ZipLineTransactionData", root)
    }

    private fun getStatus(type: String): String {
        // Returns "" when the root or the type entry is absent or empty, so every comparison
        // against a named status falls through.
        val root = DataStore.getInstance().getData("ZipLineTransactionData")
        if (root != null && !root.isEmpty) {
            val typeData = root.getData(type)
            if (typeData != null && !typeData.isEmpty) {
                return typeData.getString("status")
            }
        }
        return ""
    }

    private fun markAuthorized(type: String) {
        // Reads the cached activation response; a missing response counts as an error just like a
        // non-zero Error.ID.
        val response = DataStore.getInstance().getData("ZipLineActivateStorePumpData")

        if (response == null || response.getValueAsString("Error.ID") != "0") {
            authError = true

            return
        }

        ZipLineTransactions().saveStatus(type, "Authorized")

        // Only the outdoor timer starts here; the indoor timer starts at pre-authorization in
        // markPreAuthorized.
        if (type == "outdoorPay") outdoorStartTime = System.currentTimeMillis()
        authError = false
    }

    private fun markPreAuthorized(type: String) {
        try {
            val response = DataStore.getInstance().getData("ZipLinePaymentAuthTokenData")
            if(response != null && response.getValueAsString("Error.ID") == "0") {
                if (type == "indoorPay") indoorStartTime = System.currentTimeMillis()
                ZipLineTransactions().saveStatus(type, "PreAuthorized")
            }
        } catch (_:ZipLineException){
        }
    }

    private fun loadTimeouts() {
        val cfg = AppConfiguration.loader.getConfigData()
        // Config values are strings read as whole minutes; toLong throws NumberFormatException if
        // one does not parse.
        indoorTimeout = cfg.getStringOr("zipLineIndoorPayTimeout", "30").toLong()
        outdoorTimeout = cfg.getStringOr("zipLineOutdoorPayTimeout", "5").toLong()
    }

    fun resetPayment(type: String) {
        // Clearing the cancel flag lets TransactionStatusCallback poll again for the new payment.
        cancelRequested = false
        loadTimeouts()

        if (type == "indoorPay") indoorStartTime = -1
        if (type == "outdoorPay") outdoorStartTime = -1

        val userToken = DataStore.getInstance().getData("ZipLineUserTokenData")

        // Only outdoorPay can get "UserTokenAvailable", so indoorPay always starts as
        // "UserTokenNotAvailable" and startIndoorPay always requests a token.
        if (userToken != null && !userToken.isEmpty && type == "outdoorPay") {
            saveStatus(type, "UserTokenAvailable")
        } else {
            saveStatus(type, "UserTokenNotAvailable")
        }
    }

    fun cancelOutdoorPay(action: ActionHandler): Data {
        // The flag is set before the pending result action is removed, so any result still
        // delivered stops at the cancel check; unlike cancelIndoorPay, cached transaction data is
        // kept here.
        cancelRequested = true
        saveStatus("outdoorPay", "Canceled")

        ApiActionManager.getManager()!!.removeAction("ZipLineGetTransactionResult")
        fetchData(
            action.activity,
            "ZipLineCancelTransaction",
            action.formPayload,
            ZipLineDataHandler()
        )

        return action.formPayload
    }

    private fun sendActivatePump(action: ActionHandler) {

        // The activation is only built when the outdoor status is "PreAuthorized"; in any other
        // state the method does nothing.
        if(getStatus("outdoorPay") == "PreAuthorized") {
            val rewardsToggle = TemplateUtils.resolve(
                "|~ Local.formData.UseRewardsInputToggle ~|",
                action.formPayload
            )

            val fullTankToggle = TemplateUtils.resolve(
                "|~ Local.formData.FullTankInputToggle ~|",
                action.formPayload
            )

            val amountInput = TemplateUtils.resolve(
                "|~ Local.formData.AmountInput ~|",
                action.formPayload
            )

            val payload = ActionMergerHolder.mergeActions(
                Data().apply { /* cmd injected below */ },
                action.formPayload
            )
            payload.putString("cmd", "ZipLineActivateStorePump")

            // LoyaltySelection is 0 when the rewards toggle resolves empty, 2 for "true" and 1 for
            // any other value.
            val customerPreferences = Data().apply {
                putInt("LoyaltySelection", 0)
            }

            if (rewardsToggle.isNotEmpty()) {
                if (rewardsToggle == "true") {
                    customerPreferences.putInt("LoyaltySelection", 2)
                } else {
                    customerPreferences.putInt("LoyaltySelection", 1)
                }
            }

            // A fixed amount is only sent when not filling the tank
            if (fullTankToggle != "true") {
                customerPreferences.putString("AuthAmount", amountInput)
            }

            val postParams = Data().apply {
                putData("CustomerPreferences", customerPreferences)
            }

            // postParams already present in the form payload are merged into the new object so the
            // customer preferences travel alongside them.
            val existingParams = payload.getData("postParams")
            if (existingParams != null && !existingParams.isEmpty) {
                postParams.merge(existingParams)
            }

            payload.putData("postParams", postParams)

            // A successful activation leads to AuthorizeCallback; an activation error leads to
            // OutdoorPayCallback, which restarts the flow.
            EventBus.register(
                "ZipLineActivateStorePumpDataAvailable",
                AuthorizeCallback("outdoorPay", action)
            )

            EventBus.register(
                "ZipLineActivateStorePumpDataError",
                OutdoorPayCallback("outdoorPay", action)
            )

            ActionDispatcher.dispatchPayload(
                action.parent,
                payload,
                action.activity
            )
        }

    }

    /**
     * Returns null only on ZipLineException; otherwise it returns the form payload whether or not
     * an activation was sent.
     */
    fun activatePumpIfPreAuthorized(action: ActionHandler): Data? {
        try {
            if (getStatus("outdoorPay") == "PreAuthorized") {
                sendActivatePump(action)
            }
        } catch (_: ZipLineException) {
            return null
        }
        return action.formPayload
    }

    fun clearAllData() {
        try {
            // Clearing the user token as well means the next resetPayment records
            // "UserTokenNotAvailable".
            DataStore.getInstance().removePreference("ZipLineUserTokenData")
            DataStore.getInstance().removeCache("ZipLineUserTokenData")
            clearTransactionData()
        } catch (_: ZipLineException) {
        }
    }

    fun clearTransactionData() {
        // Resets both timers and drops every cached response plus the status root, leaving the
        // stored user token alone.
        indoorStartTime = -1
        outdoorStartTime = -1
        val ds = DataStore.getInstance()
        ds.removeCache("ZipLinePaymentAuthTokenData")
        ds.removeCache("ZipLineActivateStorePumpData")
        ds.removeCache("ZipLineTransactionResultData")
        ds.removeCache("ZipLineTransactionData")
    }

    fun startOutdoorPay(action: ActionHandler): Data  {
        // resetPayment runs first so the status checks below see "UserTokenAvailable" or
        // "UserTokenNotAvailable" for this attempt.
        resetPayment("outdoorPay")
        // The session value is resolved by template, and an empty result counts the same as "true"
        // in the second branch.
        var pinSelected = "|~ SessionData.rememberZipLinePinSelected ~|"
        pinSelected = TemplateUtils.resolveAll(pinSelected!!)
        // With no stored token, a new auth token is requested and PreAuthCallback marks
        // "PreAuthorized" on success.
        if (getStatus("outdoorPay") == "UserTokenNotAvailable") {
            val payload = ActionMergerHolder
                .mergeActions(Data().apply { }, action.formPayload)
            payload.putString("cmd", "ZipLineGetPaymentAuthToken")
            EventBus.register(
                "ZipLinePaymentAuthTokenDataAvailable",
                PreAuthCallback("outdoorPay", action)
            )
            ActionDispatcher.cloneAction(action, payload)

        } else if (ZipLinePaymentHandler().isUserTokenValid() && (pinSelected == "" || pinSelected == "true")){

            // A valid stored token with the PIN choice empty or "true" asks for a transaction
            // token; success marks "PreAuthorized", and an error clears the token and records
            // "PINError".
            val payload = ActionMergerHolder
                .mergeActions(Data().apply { }, action.formPayload)
            payload.putString("cmd", "ZipLineGetTransactionToken")
            EventBus.register(
                "ZipLinePaymentAuthTokenDataAvailable",
                PreAuthSuccessCallback("outdoorPay", action)
            )

            EventBus.register(
                "ZipLinePaymentAuthTokenDataError",
                PinErrorCallback("outdoorPay", action)
            )
            ActionDispatcher.cloneAction(action, payload)

        } else {
            // Otherwise, with an invalid token or a PIN choice other than "true", all data is
            // wiped and a fresh auth token is requested, as in the first branch.
            clearAllData()
              val payload = ActionMergerHolder
                .mergeActions(Data().apply { }, action.formPayload)
            payload.putString("cmd", "ZipLineGetPaymentAuthToken")
            EventBus.register(
                "ZipLinePaymentAuthTokenDataAvailable",
                PreAuthCallback("outdoorPay", action)
            )
            ActionDispatcher.cloneAction(action, payload)
        }
        return action.formPayload
    }

    fun startIndoorPay(action: ActionHandler): Data {
        resetPayment("indoorPay")
        // PreAuthCallback is registered on every call, while the dispatch below depends on the
        // status, which resetPayment always sets to "UserTokenNotAvailable" for indoorPay.
        EventBus.register(
            "ZipLinePaymentAuthTokenDataAvailable",
            PreAuthCallback("indoorPay", action)
        )
        if (getStatus("indoorPay") == "UserTokenNotAvailable") {

            val payload = ActionMergerHolder
                .mergeActions(Data().apply { }, action.formPayload)

            payload.putString("cmd", "ZipLineGetPaymentAuthToken")

            ActionDispatcher.cloneAction(action, payload)
        }
        return action.formPayload
    }

    fun cancelIndoorPay(action: ActionHandler): Data {
        // The order is: set the flag, remove the pending result action, mark "Canceled", then
        // clear the timers and cached responses.
        cancelRequested = true
        ApiActionManager.getManager()!!.removeAction("ZipLineGetTransactionResult")
        saveStatus("indoorPay", "Canceled")
        clearTransactionData()
        return action.formPayload
    }

    fun getTransactionResult(action: ActionHandler): Data? {
        // Fetches the result directly through BaseRequest without registering any callbacks, so no
        // status is saved by this path.
        try {
            fetchData(
                action.activity,
                "ZipLineGetTransactionResult",
                action.formPayload,
                ZipLineDataHandler()
            )
        } catch (_: ZipLineException) {
            return null
        }

        return action.formPayload

    }

    fun pollIndoorResult(action: ActionHandler): Data {

        // Polling only starts from "PreAuthorized" or "InProgress"; in other states the form
        // payload is returned and nothing is dispatched.
        if (ZipLineTransactions().getStatus("indoorPay") == "PreAuthorized" || ZipLineTransactions().getStatus("indoorPay") == "InProgress") {

            val payload = ActionMergerHolder
                .mergeActions(Data().apply { }, action.formPayload)

            payload.putString("cmd", "ZipLineGetTransactionResult")

            // Starts the same result loop that TransactionStatusCallback continues for indoorPay,
            // where the indoor timeout applies.
            EventBus.register(
                "ZipLineTransactionResultDataAvailable",
                TransactionStatusCallback("indoorPay", action)
            )
            EventBus.register(
                "ZipLineTransactionResultDataError",
                TransactionErrorCallback("indoorPay", action)
            )

            ActionDispatcher.dispatchPayload(
                action.parent,
                payload,
                action.activity
            )
        }
        return action.formPayload
    }
}
