/*
 * Fetches ZipLine stores and locations, then joins them. syncStoresAndLocations dispatches one
 * SYNC payload that carries two sub-actions: ZipLineGetStores and GETLOCATIONS. It then subscribes
 * a StoresMerger, built from the same form payload, to "LocationsDataAvailable". When that event
 * fires, the merger reads both responses from DataStore and keeps the locations whose "udk"
 * matches a store's "StoreCode". It stores the locations response under the data manager key and
 * marks the action successful. requestZipLineStores fetches the stores on their own through
 * fetchData with a ZipLineDataHandler.
 */
package app.zipline2

import com.quaridor.ccmd.ui.ActionHandler
import app.action.ActionDispatcher
import app.action2.ApiActionManager
import app.action2.Data
import app.action2.DataList
import app.action2.DataStore
import app.action2.ValueStore
import app.log.ActionCallback
import app.log.EventBus
import app.rewards.BaseRequest
import app.zipline.ZipLineDataHandler

class ZipLineStoresAction: BaseRequest() {

    fun syncStoresAndLocations(action: ActionHandler): Data{
        // The cache is cleared first, and the data manager is registered under the key derived
        // from this payload; the merger later derives the same key from the same payload.
        ApiActionManager.getManager()!!.clearCacheOnLoad(action.getFormPayload())
        val dataManagerKey = ApiActionManager.getManager()!!.getDataManagerKey(action.getFormPayload())
        ApiActionManager.getManager()!!.registerDataManager(dataManagerKey,action.getFormPayload())
        val syncActions = Data()
        syncActions.putString("cmd", "SYNC")
        val storesViewActions: Data = Data()
        storesViewActions.putString("cmd", "ZipLineGetStores")
        // postParams are copied only when present; otherwise the sub-action is sent without them.
        if (null != action.getFormPayload()
                .getData("actionsData").getData("postParams")
        ) {
            storesViewActions.putData(
                "postParams",
                action.getFormPayload()
                    .getData("actionsData").getData("postParams")
            )
        }
        storesViewActions.putString(
            "apiActionsFileName",
            action.getFormPayload().getString("apiActionsFileName")
        )
        val paymentsViewActions: Data = Data()
        paymentsViewActions.putString("cmd", "GETLOCATIONS")
        if (null != action.getFormPayload()
                .getData("actionsData").getData("postParams")
        ) {
            // The locations sub-action gets the same postParams but no apiActionsFileName.
            paymentsViewActions.putData(
                "postParams",
                action.getFormPayload()
                    .getData("actionsData").getData("postParams")
            )
        }
        // Stores are added to the list before locations.
        syncActions.addToDataList("syncActions", storesViewActions)
        syncActions.addToDataList("syncActions", paymentsViewActions)
        ActionDispatcher.dispatchPayload(
            action.getParent(),
            syncActions,
            action.getActivity()
        )
        val loadData = action.getFormPayload()
        // The merger keeps the original form payload so it can later compute the same data manager
        // key and read its cacheType.
        EventBus.subscribe(
            "LocationsDataAvailable",
            StoresMerger(
                loadData
            ))
        return action.getFormPayload()
    }

    /**
     * Requests the ZipLine stores
     */
    fun requestZipLineStores(action: ActionHandler):Data{
        val api = action.getActivity()
        val params = action.getFormPayload()
        // The stores request reuses the form payload as its params.
        fetchData(
            api,
            "ZipLineGetStores",
            params,
            ZipLineDataHandler()
        )
        return action.getFormPayload()
    }

    /**
     * Does nothing unless both "ZipLineStoresData" and "LocationsData" exist in DataStore and are
     * non-empty.
     */
    class StoresMerger(private val loadData: Data) : ActionCallback {
        override fun execute() {
            val zipLineStoreResponse = DataStore.getInstance().getData("ZipLineStoresData")
            if (zipLineStoreResponse == null || zipLineStoreResponse.isEmpty) {
                return
            }
            val locationsResponse: Data? = DataStore.getInstance().getData("LocationsData")
            if (locationsResponse == null || locationsResponse.isEmpty) {
                return
            }
            // associateBy keeps the last entry for a repeated key; for example, two stores with
            // StoreCode "A" leave only the second one.
            val zipLineStoresUdk: Map<String?, Data> =
                zipLineStoreResponse.getListWrapper("Stores").associateBy {
                    it.getString("StoreCode")
                }
            val locationUdk: Map<String?, Data> =
                locationsResponse.getListWrapper("locations").associateBy {
                    it.getString("udk")
                }
            //merging
            val zipLineStoresToUse = DataList()
            // Iteration follows the first-seen order of store codes, and only locations with a
            // matching udk reach the result.
            for ((key: String?, value: Data) in zipLineStoresUdk) {
                if (locationUdk.containsKey(key)) {
                    val locationData = locationUdk[key]
                    locationData?.putString("zipLinePay", "true")
                    // Any existing derivedData on the location is reused, so keys other than
                    // "zipLine" survive.
                    var derivedData: Data = locationData?.getData("derivedData") ?: Data()
                    derivedData.putData("zipLine", value)
                    locationData?.putData("derivedData", derivedData)
                    locationData?.let { zipLineStoresToUse.add(it) }
                }
            }
            //storing the merged stores with the locations
            var derivedDataForDataStore =
                locationsResponse.getData("derivedData")
            // A missing or empty derivedData on the response is replaced with a fresh Data.
            if (derivedDataForDataStore == null || derivedDataForDataStore.isEmpty) {
                derivedDataForDataStore = Data()
            }
            derivedDataForDataStore.putDataListWrapper("zipLineStores", zipLineStoresToUse)
            locationsResponse.putData("derivedData", derivedDataForDataStore)
            val dataManagerKey = ApiActionManager.getManager()!!.getDataManagerKey(loadData)
            DataStore.getInstance()
                .put(
                    dataManagerKey,
                    locationsResponse,
                    loadData.getString("cacheType")
                )

            // Invalidate pre-processing cached data
            ValueStore.getInstance().removeValuesContaining(dataManagerKey)

            ZipLineTransactions().clearTransactionData()
            // The action state is set to "success" only after the merged data is stored.
            ActionDispatcher.updateActionState(loadData.getData("actionsData"), "success")
        }
    }

}
