/*
 * Runs a points redemption as a chain of EventBus-driven steps. redeemPoints requests
 * REDEEMPOINTS; when that data is available, the transaction detail is requested. The detail is
 * polled until it reports SUCCESS or the retry limit is hit, and on SUCCESS the catalog and member
 * balance are reloaded. Each step subscribes its follow-up callbacks before dispatching a request
 * cloned from the original ActionHandler.
 */
package app.rewards

import android.os.Handler
import android.os.Looper
import app.action.ActionDispatcher
import app.action.ActionMergerHolder
import app.action2.Data
import app.action2.DataStore
import app.action2.PlaceholderDataSource
import app.data.TemplateUtils
import app.log.ActionCallback
import app.log.EventBus
import com.quaridor.ccmd.ui.ActionHandler

class RedeemPointsHandler : BaseRequest() {

    fun redeemPoints(action: ActionHandler): Data {
        // The callbacks are subscribed before the fetch, so a result event published during the
        // request already has a handler. The error event goes to NotifySuccessTask, so a failed
        // redemption also reports "success".
        EventBus.subscribe("RedeemPointsDataAvailable", FetchTransactionDetailTask(action))
        EventBus.subscribe("RedeemPointsDataError", NotifySuccessTask(action))

        val activity = action.getActivity()
        val formPayload = action.loadData
        this.fetchData(activity, "REDEEMPOINTS", formPayload, PlaceholderDataSource())

        // This returns the request's own loadData at once; the results arrive later through the
        // subscribed tasks.
        return action.loadData
    }

    class NotifySuccessTask(private val mAction: ActionHandler) : ActionCallback {
        override fun execute() {
            try {
                mAction.onStatusChanged("success")
            } catch (e: DatePickerFragment) {
            }
        }
    }

    class FetchTransactionDetailTask(private val mAction: ActionHandler) : ActionCallback {
        override fun execute() {
            // Resetting the shared counter gives each new polling run its full allowance of
            // retries.
            retryCount = 0

            val txnDetailAction = Data()
            txnDetailAction.putString("cmd", "GETTRANSACTIONDETAIL")
            val pathParams = Data()
            pathParams.putString("referenceId", TemplateUtils.resolve("|~ RedeemPointsData.authId ~|", null))
            txnDetailAction.putData("pathParams", pathParams)
            txnDetailAction.putBoolean("suppressProgress", true)

            EventBus.subscribe("TransactionDetailDataAvailable", RefreshAfterSuccessTask(mAction))
            EventBus.subscribe("TransactionDetailDataError", RetryTransactionDetailTask(mAction))
            ActionDispatcher.cloneAction(mAction, txnDetailAction)
        }
    }

    class RefreshAfterSuccessTask(private val mAction: ActionHandler) : ActionCallback {
        override fun execute() {
            val txnDetail = DataStore.getInstance().getData("TransactionDetailData")

            // This does nothing unless responseCode is SUCCESS, compared case-insensitively. A
            // non-success detail arriving on the available event neither retries nor reports a
            // status.
            if (txnDetail != null && txnDetail.getString("responseCode").equals("SUCCESS", ignoreCase = true)) {

                var redeemAction = ActionMergerHolder.mergeActions(Data(), mAction.loadData)
                redeemAction.putString("cmd", "GETCATALOG")
                redeemAction.putBoolean("skipSelectionIndexClearance", true)
                redeemAction.putBoolean("suppressProgress", true)
                ActionDispatcher.cloneAction(mAction, redeemAction)

                // The balance request is merged again from an empty Data, so the
                // skipSelectionIndexClearance flag set for GETCATALOG is not carried into it.
                redeemAction = ActionMergerHolder.mergeActions(Data(), mAction.loadData)
                redeemAction.putString("cmd", "GETMEMBERBALANCE")
                redeemAction.putBoolean("suppressProgress", true)
                ActionDispatcher.cloneAction(mAction, redeemAction)

                EventBus.publish("TransactionDetailDataError")
                EventBus.publish("TransactionDetailDataAvailable")

                mAction.onStatusChanged("success")
            }
        }
    }

    class RetryTransactionDetailTask(private val mAction: ActionHandler) : ActionCallback {
        override fun execute() {
            // The counter is incremented before the check, so error events one to five each
            // schedule another request.
            retryCount++
            val txnDetail = DataStore.getInstance().getData("TransactionDetailData")

            // Stops with "success" when the detail reports SUCCESS, or on the sixth error event
            // since the reset (retryCount 6), also when no detail is stored.
            if ((txnDetail != null && txnDetail.getString("responseCode").equals("SUCCESS", ignoreCase = true)) || retryCount > 5) {
                action@ mAction.onStatusChanged("success")

            } else {
                val txnDetailAction = Data().apply {
                    putString("cmd", "GETTRANSACTIONDETAIL")
                    val pathParams = Data()
                    pathParams.putString("referenceId", TemplateUtils.resolve("|~ RedeemPointsData.authId ~|", null))
                    putData("pathParams", pathParams)
                    putBoolean("suppressProgress", true)
                }

                EventBus.subscribe("TransactionDetailDataError", RetryTransactionDetailTask(mAction))
                // Request the transaction detail again after one second
                val handler = Handler(Looper.getMainLooper())
                // The request is posted to the main looper, so it is dispatched on the main thread
                // whichever thread raised the error event.
                handler.postDelayed({ ActionDispatcher.cloneAction(mAction, txnDetailAction) }, 1000)
            }
        }
    }

    companion object {
        /**
         * The counter is shared by all handler instances and reset only when
         * FetchTransactionDetailTask runs, so concurrent redemptions count against one limit.
         */
        var retryCount = 0
    }
}
