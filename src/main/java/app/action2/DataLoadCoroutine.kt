/*
 * Runs configured API actions in the background and publishes their results to the rest of the
 * app. load resolves the action definition and sets the page number, then starts a GlobalScope
 * coroutine. That coroutine checks location and page prerequisites and calls loadApi, which makes
 * the request through MemberRequests and passes the response to onLoadFinished. onLoadFinished
 * writes or merges the result into DataStore under the action's data manager key and posts
 * EventBus events named after that key and the action. sendLoadFinished then sends a local
 * DATA_LOAD_FINISHED broadcast. A shared map of jobs keyed by action name lets cancelLoad reach a
 * running load.
 */
package app.action2

import app.action.ActionDispatcher
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.quaridor.ccmd.ui.CcmdActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import app.location.LocationStateChecker
import app.location3.LocationSettingsDialog
import app.location3.shouldUpdateCurrentLocation
import app.log.EventBus
import app.log.Logger
import app.member.MemberRequests
import org.json.JSONException
import app.data.DataUtil

/**
 * Every member is in the companion object, so callers use it through static-style calls and all
 * loads share the same tag and job map.
 */
class DataLoadCoroutine {

    companion object {

        private val tag = DataLoadCoroutine::class.java.simpleName
        /**
         * Written by load and read by cancelLoad; a second load of the same action name overwrites
         * the earlier job's entry.
         */
        private val loadJobs = HashMap<String, Job>()

        /**
         * Returns without loading when the action has no name or the manager reports no custom
         * data container for it. actionsData is merged into the action data first, so flags such
         * as locationRequired and requiredAppPage are found in either place. For a location-gated
         * action, the first unmet condition registers actionsData with LocationStateChecker and
         * stops. The order is: a pending location update, the one-time rationale, a missing
         * permission, then a missing current location.
         */
        private fun handleActionLoad(actionData: Data, activity: CcmdActivity?, dataLoadHelper: ActionResolver?) {
            if (actionData.getString("actionName")
                    ?.isNotEmpty() != true || !ApiActionManager.getManager()!!.hasCustomDataContainer(actionData)
            ) {
                return
            }
            val optionalActionsData = actionData.getData("actionsData")
            actionData.merge(optionalActionsData)
            if (!actionData.isEmpty()) {
                if (actionData.getBooleanOrFalse("locationRequired")) {
                    if (activity != null && activity.shouldUpdateCurrentLocation()) {
                        // If actionsData is absent, this !! throws; load's coroutine catches the
                        // exception and broadcasts a finished load with no response.
                        LocationStateChecker.registerLocationWait(optionalActionsData!!)
                        return
                    }
                    if (LocationSettingsDialog.shouldShowLocationRationaleOnce(activity)) {
                        LocationStateChecker.registerLocationRationale(optionalActionsData!!)
                        return
                    }
                    if (!LocationStateChecker.hasLocationPermissionStatus()) {
                        LocationStateChecker.registerLocationPermissionAvailable(optionalActionsData!!)
                        return
                    }
                    if (!LocationStateChecker.hasCurrentLocation()) {
                        LocationStateChecker.registerCurrentLocationAvailable(optionalActionsData!!)
                        return
                    }
                }
                // Unlike the location checks, a page that is not yet registered does not stop the
                // load; a page listener is registered and loading continues.
                for (pageName in actionData.getStringList("requiredAppPage")) {
                    if (!ContentRegistry.getInstance().hasComponent(pageName)) {
                        DataUtil.registerPageListener(pageName!!, actionData)
                    }
                }
            }
            // loadApi is not a suspending function, so the request runs to completion on the
            // coroutine's thread before handleActionLoad returns.
            runBlocking { loadApi(actionData, activity, dataLoadHelper) }
        }

        /**
         * Only posts when the key exists; the posted event name is the string stored under
         * completedEvent.
         */
        private fun handleCompletedEvent(data: Data) {
            if (data.has("completedEvent")) {
                val completedEvent = data.getString("completedEvent")
                EventBus.post(completedEvent)
            }
        }

        /**
         * There are two paths. GETFROFFERS actions whose LoadType is not "Load" only append offers
         * through mergeMoreOffers. All other actions update DataStore under the manager key, then
         * post success or failure events according to the response. Both paths end in
         * sendLoadFinished. A null response updates no data and posts no events in the second
         * path, but it is still broadcast.
         */
        private fun onLoadFinished(actionData: Data, response: ApiResponse?, ca: CcmdActivity?) {
            ca?.hideProgress()
            if (actionData.isEmpty()) return
            val actionName = actionData.getString("actionName")
            val errorData = actionData.getData("actionsData")
            var retainExistingRecords: Boolean
            var suppressError = false
            // The LoadType comparison ignores case, so "LOAD" and "load" also take the store path.
            if (actionName.startsWith("GETFROFFERS")
                && !"Load".equals(actionData.getString("LoadType"), true)
            ) {
                if (response != null) mergeMoreOffers(response, actionData)
            } else {
                val dataManagerKey = ApiActionManager.getManager()!!.getDataManagerKey(actionData)
                ApiActionManager.getManager()!!.registerDataManager(dataManagerKey, errorData)
                val cacheType = actionData.getString("cacheType")
                val dataMergeType = actionData.getString("dataMergeType")
                retainExistingRecords =
                    actionData.getBoolean("skipSelectionIndexClearance", false)
                suppressError = actionData.getBooleanOrFalse("suppressError")
                // The cache is cleared only on a fresh "Load", before the response is written, so
                // a successful response is then stored as new data rather than merged into the
                // previous data.
                if (actionData.getBooleanOrFalse("clearCacheOnLoad")
                    && "Load".equals(actionData.getString("LoadType"), true)
                ) {
                    DataStore.getInstance().put(dataManagerKey, null, cacheType)
                }
                if (response != null && response.isSuccess()) {
                    if (!TextUtils.isEmpty(dataManagerKey)) {
                        val currentData = DataStore.getInstance().getData(dataManagerKey)
                        // With cached data present, the response is folded into it: copyFrom when
                        // dataMergeType is exactly "Normal", merge otherwise. Without cached data
                        // the response is stored as it is. ValueStore entries for the key are
                        // cleared first unless skipSelectionIndexClearance is true.
                        if (currentData != null) {
                            if (!TextUtils.isEmpty(dataMergeType) && "Normal" == dataMergeType) {
                                currentData.copyFrom(response)
                            } else {
                                Logger.debug(
                                    "paginationDebugging",
                                    "deepMerging" + "  currentData  :" + currentData
                                )
                                Logger.debug(
                                    "paginationDebugging",
                                    "deepMerging" + "  responseData  :" + response
                                )
                                currentData.merge(response)
                            }
                            OfferDataProcessor.applyUserData(dataManagerKey, currentData)
                            DataStore.getInstance().put(dataManagerKey, currentData, cacheType)
                            EventBus.post("${dataManagerKey}Available")
                            PageNumberTracker.instance!!.updatePaging(actionData, currentData)
                        } else {
                            OfferDataProcessor.applyUserData(dataManagerKey, response)
                            if (!retainExistingRecords) {
                                ValueStore.getInstance().removeValuesContaining(dataManagerKey)
                            }
                            DataStore.getInstance().put(dataManagerKey, response, cacheType)
                            PageNumberTracker.instance!!.updatePaging(actionData, response)
                            EventBus.post("${dataManagerKey}Available")
                        }
                    }
                    // On success, the completed event, signup handling with actionId (-1 when
                    // absent) and the "success" action state come before the "<actionName>SUCCESS"
                    // event.
                    handleCompletedEvent(actionData)
                    ActionDispatcher.handleSignup(
                        actionName,
                        response,
                        actionData.getInt("actionId", -1)
                    )
                    val actionsData = actionData.getData("actionsData")
                    ActionDispatcher.updateActionState(actionsData, "success")
                    EventBus.post("${actionName}SUCCESS")
                } else if (response != null && response.isError()) {
                    // On error, writeErrorToCache takes priority over clearCacheOnError. With
                    // neither flag set, the cached data is left as it was, although ValueStore
                    // entries may still have been removed.
                    if (!retainExistingRecords) {
                        ValueStore.getInstance().removeValuesContaining(dataManagerKey)
                    }
                    if (actionData.getBooleanOrFalse("writeErrorToCache")) {
                        DataStore.getInstance().put(dataManagerKey, response, cacheType)
                    } else if (actionData.getBooleanOrFalse("clearCacheOnError")) {
                        DataStore.getInstance().put(dataManagerKey, Data("{}"), cacheType)
                    }
                    EventBus.post("${dataManagerKey}Error")
                    EventBus.post("${actionName}FAILURE")
                }
            }
            // suppressError stays false on the GETFROFFERS path, because only the store path reads
            // the flag.
            sendLoadFinished(ca, actionData.getData("actionsData"), response, suppressError)
        }

        /**
         * The action name is checked again here because loadApi can receive data that did not pass
         * handleActionLoad's checks. Progress is shown unless suppressProgress is true. A
         * JSONException is turned into a FAILURE event and a broadcast with no response. Any other
         * exception goes up to load's catch block.
         */
        private fun loadApi(actionData: Data, ca: CcmdActivity?, dataLoadHelper: ActionResolver?) {
            val suppressProgress: Boolean
            if (actionData.isEmpty()) {
                return
            }
            if (actionData.getString("actionName")
                    ?.isNotEmpty() != true
            ) return
            suppressProgress =
                actionData.has("suppressProgress") && actionData.getBooleanOrFalse("suppressProgress")
            if (ca != null && !suppressProgress) ca.showProgress()
            try {
                val response =
                    MemberRequests.getInstance().handleAction(actionData, dataLoadHelper)
                onLoadFinished(actionData, response, ca)
            } catch (e: JSONException) {
                Logger.error(tag, "JSONException on loading the API : " + e.message)
                ca?.hideProgress()
                EventBus.post("${actionData.getString("actionName")}FAILURE")
                sendLoadFinished(ca, actionData.getData("actionsData"), null, false)
            }
        }

        /**
         * Extras carry the JSON text of actionsData and of the response when they are present.
         * LocalBroadcastManager keeps the intent inside the app process. Without an activity only
         * a warning is logged and no broadcast is sent.
         */
        private fun sendLoadFinished(
            activity: CcmdActivity?,
            actionData: Data?,
            responseData: ApiResponse?,
            suppressError: Boolean
        ) {
            if (activity != null) {
                val startLoadIntent =
                    Intent("com.quaridor.ccmd.data.action.DATA_LOAD_FINISHED")
                if (actionData != null) startLoadIntent.putExtra(
                    "actionData", actionData.toString()
                )
                if (responseData != null) startLoadIntent.putExtra(
                    "responseData", responseData.toString()
                )
                startLoadIntent.putExtra(
                    "suppressError", shouldSuppressError(
                        suppressError, responseData, actionData
                    )
                )
                val localBroadcastManager =
                    LocalBroadcastManager.getInstance(activity.applicationContext)
                localBroadcastManager.sendBroadcast(startLoadIntent)
            } else {
                Logger.warn(tag, "ccmdActivity is null - not able to send data load finished event.")
            }
        }


        /**
         * An explicit suppress flag wins. Otherwise the error is suppressed when the response's
         * error code equals any entry in actionsData's suppressCodes. For example, codes
         * ["404","500"] with errorCode "500" give true. With no response or no actionsData, the
         * incoming flag is returned unchanged.
         */
        private fun shouldSuppressError(
            suppressError: Boolean,
            responseData: ApiResponse?,
            actionsData: Data?
        ): Boolean {
            var suppressError = suppressError
            if (!suppressError && responseData != null && actionsData != null) {
                val suppressCodes = actionsData.getStringList("suppressCodes") ?: return suppressError
                val errorCode = responseData.getErrorCode()
                for (suppressCode in suppressCodes) {
                    if (errorCode == suppressCode) {
                        suppressError = true
                        break
                    }
                }
            }
            return suppressError
        }

        // Appends the newly loaded offers to the matching category of the cached offers data.
        private fun mergeMoreOffers(
            responseData: Data, actionData: Data
        ) {
            // The category to extend is chosen by comparing queryParams.categoryIds with each
            // category id, ignoring case. For example, if cached category "12" holds 20 offers and
            // the response brings 10, it ends with 30, and moreRecordsAvailable is taken from the
            // response. The cacheType comes from the GETFROFFERS definition rather than from this
            // action's data.
            val actionsData = actionData.getData("actionsData")
            val moreOffersList = responseData.getDataListAtPath("offers")
            val categoryId = actionsData.getValueAsString("queryParams.categoryIds")
            val frOffersDataManagerKey =
                actionsData.getValueAsString("frOffersDataManagerKey")
            val frOffersData = DataStore.getInstance().getData(frOffersDataManagerKey)
            val categoryList = frOffersData.getDataList("categories")
            val iterator = categoryList.iterator()
            // Only the first matching category is extended; the loop stops there.
            while (true) {
                if (!iterator.hasNext()) break
                val category = iterator.next()
                if (category.has("id") && category.getString("id")
                        .equals(categoryId, true)
                ) {
                    val offersData = category.getData("OffersData")
                    val currentOffers = offersData.getDataListAtPath("offers")
                    currentOffers.addAll(moreOffersList)
                    offersData.setListAtPath("offers", currentOffers)
                    offersData.setString(
                        "moreRecordsAvailable",
                        responseData.getValueAsString("moreRecordsAvailable")
                    )
                    break
                }
            }
            // The categories list is written back and the whole offers data stored and announced
            // again even when no category matched.
            frOffersData.setListAtPath("categories", categoryList)
            DataStore.getInstance().put(
                frOffersDataManagerKey, frOffersData,
                ApiActionManager.getManager()!!.getApiDefinition("GETFROFFERS").getString("cacheType")
            )
            PageNumberTracker.instance!!.updatePaging(actionData, frOffersData)
            EventBus.post("${frOffersDataManagerKey}Available")
        }

        /**
         * Does nothing for an action name that has no stored job.
         */
        fun cancelLoad(actionName: String) {
            val job = loadJobs[actionName]
            if (job != null) job.cancel()
        }

        fun hideProgress(activity: CcmdActivity?) {
            activity?.hideProgress()
        }

        fun hideProgressQuietly(activity: CcmdActivity?) {
            hideProgress(activity)
        }

        @JvmOverloads
        fun load(context: Context, ca: CcmdActivity?, loadData: Data, dataLoadHelper: ActionResolver? = null) {
            val ca = ca ?: context as CcmdActivity
            if (!DataUtil.isNetworkConnected(context)) {
                Toast.makeText(context, "You are not connected.", Toast.LENGTH_SHORT).show()
                return
            }

            val loadDataObj = ApiActionManager.getManager()!!.loadApiDefinition(loadData)
            loadData.copyFrom(loadDataObj)
            // With innerActions set, the nested actionsData is lifted into loadData and dispatched
            // through ActionDispatcher, with no request or page handling here.
            if (loadData.has("innerActions") && loadData.getBooleanOrFalse(
                    "innerActions"
                )
            ) {
                val nestedActions = loadData.getData("actionsData")
                loadData.copyFrom(nestedActions)
                ActionDispatcher.dispatchPayloadNoView(loadData)
            } else {
                hideProgressQuietly(ca)

                // A fresh "Load" starts again at page 1; only loadMore ("LoaMore") keeps the count.
                if ("Load".equals(loadData.getString("LoadType"), true)) PageNumberTracker.instance!!.removePageNumber(loadData)
                // A PageNumber of -1 from the tracker ends the call without loading; a missing
                // PageNumber counts as 0 and the load goes ahead.
                if (PageNumberTracker.instance!!.applyPageNumber(loadData)
                        .getInt("PageNumber", 0) == -1
                ) return

                val loadJob = GlobalScope.async {
                    try {
                        // The coroutine works on a copy parsed from loadData's JSON text, so the
                        // merges in handleActionLoad do not change the caller's object. Any
                        // exception hides progress and broadcasts a finished load with no response
                        // and suppressError false.
                        handleActionLoad(Data(loadData.toString()), ca, dataLoadHelper)
                    } catch (e: Exception) {
                        Logger.error(tag, "Exception on loading the API : " + e.message)
                        hideProgress(ca)
                        sendLoadFinished(ca, loadData.getData("actionsData"), null, false)
                    }
                }
                // The map entry is written right after the job starts, keyed by the action name
                // from the resolved definition.
                loadJobs[loadData.getString("actionName")] = loadJob
            }
        }

        fun loadWithHelper(
            context: Context, ca: CcmdActivity?, p: Data, helper1: ActionResolver
        ) {
            // The helper goes with this load only; a later load without one gets none.
            load(context, ca, p, helper1)
        }
    }
}
