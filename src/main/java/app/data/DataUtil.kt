/*
 * Holds startup tasks and shared helpers that read and write the DataStore singleton. Each nested
 * ActionCallback task runs only when ContentRegistry reports its component. The tasks then load
 * page config, image CDN setup, formats, styles, or refreshed externalized code into DataStore,
 * TextStyler or ValueFormatter. The companion helpers resolve dotted paths against DataStore
 * entries and assemble project data from cached preferences or bundled assets. They also persist
 * launch actions and branch parameters, sort Data lists, and convert values such as map bounds,
 * base64 text and deep link URIs.
 */
package app.data

import app.member.ScreenTracker
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Base64
import api.ApiRequest
import app.action2.AppConfiguration
import com.quaridor.ccmd.application.CcmdApplication
import app.action2.ContentRegistry
import app.action2.Data
import app.action2.DataStore
import app.action2.OfferDataProcessor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import app.log.ActionCallback
import app.log.EventBus
import app.log.Logger
import app.log.TextStyler
import app.log.ValueFormatter
import app.fonts.ImageCdn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import app.network.RequestManager
import app.action.ViewUtils
import java.nio.charset.StandardCharsets
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DataUtil {

    /**
     * Registered as a callback; when run, it loads the page config for pageName only if a
     * component of that same name is registered, and otherwise does nothing.
     */
    class PageLoadTask (private val pageName: String) : ActionCallback {
        override fun execute() {
                if(ContentRegistry.getInstance().hasComponent(pageName))
                AppConfiguration.loader.loadPageConfig(pageName)
        }
    }

    /**
     * Initializes ImageCdn with the given context, but only when the "AppImageCDN" component is
     * registered.
     */
    class ImageCdnTask (private val context: Context) : ActionCallback {
        override fun execute() {

                if(ContentRegistry.getInstance().hasComponent("AppImageCDN"))
                ImageCdn.init(context)
        }

    }



    /**
     * Refreshes every externalized code entry in parallel and blocks the calling thread until all
     * of them finish. It then persists a new key-to-URL index of the entries that loaded.
     */
    class ExternalizedCodeTask  (): ActionCallback {
        override fun execute() {

            if(ContentRegistry.getInstance().hasComponent("ExternalizedCode")) {

                // Current key-to-URL map taken from static content; a missing result becomes an
                // empty Data so later has() checks simply fail.
                val externalCodeData = ViewUtils.parsePageData("|~ StaticContent.ExternalizedCode ~|") ?: Data()

                // Index saved by the previous run, so keys that are no longer listed can still be
                // found and cleaned up.
                val cachedExternalCodeData = DataStore.getInstance().getData("ExternalCodeData") ?: Data()

                // Collects only keys whose fetch produced a non-empty JSON object; it becomes the
                // stored index, so failed or dropped keys are left out of the next run.
                val temp = Data()

                cachedExternalCodeData.merge(externalCodeData)
                // One count per key in the merged index; with zero keys, await() returns at once
                // and an empty index is persisted.
                val latch = CountDownLatch(cachedExternalCodeData.size())

                cachedExternalCodeData.keys().forEach {
                    // Each key runs in its own IO coroutine, so several fetches and DataStore
                    // writes can run at the same time.
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                        var toRemoveFromCache = false

                        // A key present only in the old index is no longer listed, so its cached
                        // copy is removed without a network call.
                        if (!externalCodeData.has(it)) {
                            toRemoveFromCache = true
                        } else {
                            val response =
                                fetchHttpResponseAsync(this,externalCodeData.getString(it), "application/json", null).await()

                            // Only a body whose first character is '{' is parsed; an empty body or
                            // any other text counts as a failure and evicts the key.
                            if (response.isNotEmpty() && response.first() == '{') {
                                val responseJson = Data(response)
                                if (responseJson.isEmpty()) {
                                    toRemoveFromCache = true
                                } else {
                                    // The httpCode entry is dropped before storing so that only
                                    // the payload is persisted under the key.
                                    responseJson.remove("httpCode")

                                    DataStore.getInstance().put(it, responseJson, "persist")

                                    // Locked because several coroutines may write to the shared
                                    // temp object at once.
                                    synchronized(temp) { temp.putString(it, externalCodeData.getString(it)) }

                                }
                            } else {
                                toRemoveFromCache = true
                            }
                        }

                        if (toRemoveFromCache) {
                            // Eviction clears both the in-memory cache and the stored preference
                            // for the key.
                            DataStore.getInstance().removeCache(it)
                            DataStore.getInstance().removePreference(it)
                        }
                        } catch (e: Exception) {
                            Logger.logError("ExternalizedCode", "Caught Exception", e)
                        } finally {
                            // Counting down in finally keeps await() from hanging when a fetch or
                            // parse throws.
                            latch.countDown()
                        }
                    }


                }
                try {
                    // Waits for every key's coroutine before the index is written, so the saved
                    // index matches the finished results.
                    latch.await()
                    DataStore.getInstance().put("ExternalCodeData", temp, "persist")
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Loads number and value formats from static content and then resets Binding. It runs only
     * when "AppFormats" is registered and project data is not empty.
     */
    class FormatsLoadTask : ActionCallback {
        override fun execute() {
            if(ContentRegistry.getInstance().hasComponent("AppFormats") && ! (DataStore.getInstance().getProjectData(null)).isEmpty) {
                val formatsData = ViewUtils.parsePageData("|~ StaticContent.AppFormats.Container.FormatsContainer ~|")
                if (formatsData != null) ValueFormatter.loadFormats(formatsData)
                // Reset runs whenever the guard passes, even if no formats data was found.
                Binding.reset()
            }
        }


    }

    /**
     * Loads text styles from static content when "AppStyles" is registered and project data is not
     * empty. Unlike the formats task, it does not reset Binding.
     */
    class StylesLoadTask : ActionCallback {
        override fun execute() {

            if(ContentRegistry.getInstance().hasComponent("AppStyles")  && ! (DataStore.getInstance().getProjectData(null)).isEmpty) {
                val stylesData = ViewUtils.parsePageData("|~ StaticContent.AppStyles.Container.StylesContainer ~|")
                if (stylesData != null) TextStyler.loadStyles(stylesData)
            }
        }

    }

    companion object helper {

        /**
         * Runs the page's api action on the data stored under its data manager key.
         */
        class ApiActionTask(appPageName: String, data: Data) : ActionCallback {
            private var appPageName: String = ""
            private var data: Data = Data()

            init {
                this.appPageName = appPageName
                this.data = data
            }

            override fun execute() {

                // Both keys come from the Data passed at registration. dataManagerKey names the
                // DataStore entry to rework, and apiAction selects the processing.
                val dataManagerKey = data.getString("dataManagerKey")

                val dmData = DataStore.getInstance().getData(dataManagerKey)

                // Nothing happens if the entry is not yet in the store.
                if (dmData != null) {
                    val processedResponse: Data? = OfferDataProcessor.manipulateResponse(data.getString("apiAction"), dmData, null)

                    // The processed result replaces the entry through putDefault under the same
                    // key.
                    DataStore.getInstance().putDefault(dataManagerKey, processedResponse)
                }
            }
        }

        /**
         * A value shaped like "keyword|payload" whose keyword, trimmed and lowercased, is "closed"
         * is base64-decoded. For example, " Closed |xyz" decodes "xyz". Any other value comes back
         * unchanged.
         */
        fun unwrapClosedValue(value: String): String {
            val keyword = value.substringBefore("|").trim().lowercase()
            return if (keyword == "closed") decodeBase64(value.substringAfter("|")) else value
        }

        fun decodeBase64(value: String): String {
            // Surrounding whitespace is trimmed and DEFAULT flags are used; the decoded bytes are
            // read as UTF-8 text.
            val decodedBytes = Base64.decode(value.trim(), Base64.DEFAULT)
            return String(decodedBytes, StandardCharsets.UTF_8)
        }

        /**
         * Splits the mixed key-value entries in excPartnerAttributes into separate Data objects.
         * Keys are grouped by the part before the first '_', the part after it is the field name.
         *
         * @param data The Data object containing the mixed excPartnerAttributes key-value pairs
         * @return ArrayList of Data objects, each representing one partner attribute group
         */
        fun splitPartnerAttributes(data: Data): ArrayList<Data> {
            val result = ArrayList<Data>()
            // Quick exit: if the text of data never mentions excPartnerAttributes, an empty list
            // is returned without scanning keys.
            if (!data.toString().contains("excPartnerAttributes")) {
                return result
            }

            // Use a LinkedHashMap to preserve insertion order
            val grouped = LinkedHashMap<String, HashMap<String, String>>()

            for (key in data.keys()) {
                if (key.contains("excPartnerAttributes") && key.contains("_")) {
                    // Only the first two pieces are used. For example,
                    // "excPartnerAttributesA_name" gives group "excPartnerAttributesA" and field
                    // "name"; anything after a second underscore is ignored.
                    val parts = key.split("_")
                    val group = parts[0]
                    val field = parts[1]
                    if (!grouped.containsKey(group)) {
                        grouped[group] = HashMap()
                    }
                    // A repeated field in the same group overwrites the earlier value.
                    grouped[group]!![field] = data.getString(key)
                }
            }

            // Build a Data for each group and add to the result ArrayList
            for ((_, fieldMap) in grouped) {
                val item = Data()
                for ((field, value) in fieldMap) {
                    item.putString(field, value)
                }
                result.add(item)
            }

            return result
        }

        /**
         * Resolves a path like "User.profile.addresses[1]". "User" is looked up in DataStore,
         * "profile" is taken as a child Data, and item 1 of the "addresses" list is returned.
         * Bracket indexes are not range-checked, so callers must pass a valid position.
         */
        fun getDataByPath(target: String): Data {
            val firstDotIndex = target.indexOf('.')
            val lastDotIndex = target.lastIndexOf('.')
            // For a dotted path, extract the base key and the last segment
            if (firstDotIndex > 0 && lastDotIndex > 0) {
                val baseKey = target.substring(0, firstDotIndex)
                val lastSegment = target.substring(lastDotIndex + 1)

                // Loop through the path segments and try to get the Data object
                val path = target.substring(firstDotIndex + 1).split('.')
                var currentData: Data? = DataStore.getInstance().getData(baseKey)

                for (i in path.indices) {
                    // If any step finds nothing, the loop stops and the method falls back to
                    // looking up the whole dotted string as a single key.
                    if (currentData == null) break

                    val segment = path[i]
                    // The last element of path always equals lastSegment, so this branch resolves
                    // the final step and returns.
                    if (i == path.size - 1 && segment == lastSegment) {
                        // Handle array index in the last segment if present
                        return if (segment.endsWith(']')) {
                            val name = segment.substring(0, segment.indexOf('['))
                            val index = segment.substring(segment.indexOf('[') + 1, segment.indexOf(']')).toInt()

                            // Ensure the data contains the key before accessing the list
                            if (currentData.has(name)) {
                                val dataList = currentData.getDataList(name)
                                dataList[index] // Return the object at the index
                            } else {
                                Data() // Empty Data object if key is not found
                            }
                        } else currentData.getData(segment) ?: Data()
                    }

                    // Handle array index in the middle of the path if present
                    currentData = if (segment.endsWith(']')) {
                        val name = segment.substring(0, segment.indexOf('['))
                        val index = segment.substring(segment.indexOf('[') + 1, segment.indexOf(']')).toInt()
                        val dataList = currentData.getDataList(name)
                        dataList[index] // Return the object at the index
                    } else currentData.getData(segment)
                }
            }

            return DataStore.getInstance().getData(target) ?: Data()
        }


        /**
         * Walks the path in the same way as getDataByPath, but returns the list named by the final
         * segment. For example, "Cart.lines" returns the "lines" list of the "Cart" entry.
         */
        fun getDataListByPath(target: String): List<Data> {
            val firstDotIndex = target.indexOf('.')
            val lastDotIndex = target.lastIndexOf('.')

            // For a dotted path, extract the base key and the last segment
            if (firstDotIndex > 0 && lastDotIndex > 0) {
                val baseKey = target.substring(0, firstDotIndex)
                val lastSegment = target.substring(lastDotIndex + 1)

                // Loop through the path segments and try to get the Data object
                val path = target.substring(firstDotIndex + 1).split('.')
                var currentData: Data? = DataStore.getInstance().getData(baseKey)

                for (i in path.indices) {
                    // A missing step ends the walk. Unlike getDataByPath, there is no whole-key
                    // fallback here, so the result is an empty list.
                    if (currentData == null) break

                    val segment = path[i]
                    if (i == path.size - 1 && segment == lastSegment) {
                        // Return the final DataList
                        return currentData.getDataList(segment)
                    }

                    // Handle array index in the middle of the path if present
                    currentData = if (segment.endsWith(']')) {
                        val name = segment.substring(0, segment.indexOf('['))
                        val index = segment.substring(segment.indexOf('[') + 1, segment.indexOf(']')).toInt()
                        val dataList = currentData.getDataList(name)
                        dataList[index] // Return the object at the index
                    } else currentData.getData(segment)
                }
            }

            // Return an empty list if no data is found
            return mutableListOf()
        }

        /**
         * Returns the deep link path with every slash removed, so "/offers/today" becomes
         * "offerstoday". A null path makes the non-null assertion throw.
         */
        fun getDeepLinkPath(launchData: Data): String? {

            return try {
                getDeepLinkUri(launchData).path!!.replace("/", "")
            } catch (e: ApiException) {
                null
            }
        }

        /**
         * Parses the launchDeepLinkUri string from the launch data; it does not check that the
         * value is a well-formed URI.
         */
        fun getDeepLinkUri(launchData: Data): Uri {
                val uri = launchData.getString("launchDeepLinkUri")
                return Uri.parse(uri)

        }

        /**
         * Chooses the loggedInDefaultPage or the loggedOutDefaultPage entry of the session
         * settings, depending on whether credentials are present. It returns null only when an
         * ApiException is thrown.
         */
        fun getDefaultPage(projectData: Data): String? {
            return try {
               return if (ViewUtils.hasCredentials()) ViewUtils.getSessionSettings(projectData)
                        .getString("loggedInDefaultPage") else ViewUtils.getSessionSettings(
                        projectData
                    ).getString("loggedOutDefaultPage")
            } catch (e: ApiException) {
                null
            }
        }

        /**
         * Numeric values compare as floats, reversed when descending. Numeric values always sort
         * before non-numeric or empty ones in both directions. Two non-numeric values compare
         * equal.
         */
        private fun createComparator(key: String, ascending: Boolean): Comparator<Data> {
            return Comparator { a: Data, b: Data ->
                val valueA = a.getString(key)
                val valueB = b.getString(key)

                // Example, ascending: "3", "abc", "1.5" sort to "1.5", "3", "abc". Descending
                // gives "3", "1.5", "abc".
                if (valueA.isNotEmpty() && TemplateUtils.isFloat(valueA)) {
                    if (valueB.isNotEmpty() && TemplateUtils.isFloat(valueB)) {
                        if (ascending) {
                            valueA.toFloat().compareTo(valueB.toFloat())
                        } else {
                            valueB.toFloat().compareTo(valueA.toFloat())
                        }
                    } else {
                        -1
                    }
                } else {
                    if (valueB.isNotEmpty() && TemplateUtils.isFloat(valueB)) 1 else 0
                }
            }
        }

        /**
         * Builds a one-element JSON array holding OS release and model fields, with newlines
         * stripped. On a JSONException it logs the error and returns an empty string instead of
         * null.
         */
        fun getDeviceTag(): String? {

            return try {
                val deviceTagArray = JSONArray()

                val jsonObj = JSONObject()
                jsonObj.put("deviceType", "and")
                jsonObj.put("deviceModeType", "cons")
                jsonObj.put("deviceOSVer", Build.VERSION.RELEASE)
                jsonObj.put("DeviceID", Build.MODEL)

                deviceTagArray.put(jsonObj)


                (deviceTagArray.toString().replace("\n", ""))
            } catch (e: JSONException) {
                Logger.logError("DeviceTag", "Caught JSONException", e)
                ""
            }
        }

        /**
         * Starts the request in the caller's scope, so cancelling that scope cancels the fetch.
         * The method is always GET. A null result from RequestManager becomes "", which callers
         * treat as a failure.
         */
        fun fetchHttpResponseAsync(scope: CoroutineScope, url: String, contentType: String, body: String?): Deferred<String> {
            return scope.async {
                val request = ApiRequest(ApiRequest.HttpMethod.GET)
                request.setUrl(url)
                request.addHeader("Content-Type", contentType)
                // The body is attached only when it is non-null and not empty.
                if(body != null && body.isNotEmpty())  request.setBody(body)
                RequestManager.getInstance().executeRequest(request) ?: ""
            }
        }




        /**
         * Cached data from preferences comes first. If its "projectData" entry is missing or
         * empty, the whole result is replaced by the bundled defaults, so any cached componentData
         * is discarded too.
         */
        fun loadProjectData(context: Context): Data {
            var projectData = Data()
            if (projectData.isEmpty) {
                projectData = loadCachedProjectData(context)
            }

            val projectConfig: Data? = projectData.getData("projectData")
            if (projectConfig == null || projectConfig.isEmpty) projectData = loadDefaultProjectData(context)
            return projectData
        }



        /**
         * Reads the "projectData" and "componentData" strings from default shared preferences. It
         * logs an analytics event for each one found and returns a Data that holds only the
         * entries that parsed to non-empty objects.
         */
        private fun loadCachedProjectData(context: Context): Data {
            val projectData = Data()
            var cachedProjectDataJson = Data()
            var cachedComponentDataJson = Data()

            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

            val projectDataStringFromMemory = sharedPreferences.getString("projectData", "") ?: ""

            if (!TextUtils.isEmpty(projectDataStringFromMemory)) {
                cachedProjectDataJson =  Data(projectDataStringFromMemory)

                val cachedDataEventBundle = Bundle()
                cachedDataEventBundle.putString(
                    "JSONVersion",
                    cachedProjectDataJson.getStringOr("JSON_VERSION", "no json version found")
                )
                cachedDataEventBundle.putString(
                    "versionInfo",
                    TemplateUtils.buildAppInfo(context).toString()
                )
                ScreenTracker.getInstance().logEvent("load_local_cached_JSON", cachedDataEventBundle)
            }

            val componentDataStringFromMemory =
                sharedPreferences.getString("componentData", "") ?: ""

            if (!TextUtils.isEmpty(componentDataStringFromMemory)) {
                cachedComponentDataJson =  Data(componentDataStringFromMemory)
                val cachedDataEventBundle = Bundle()
                cachedDataEventBundle.putString(
                    "versionInfo",
                    TemplateUtils.buildAppInfo(context).toString()
                )
                ScreenTracker.getInstance().logEvent("load_local_cached_JSON", cachedDataEventBundle)
            }

            if (!cachedProjectDataJson.isEmpty) {
                projectData.putData("projectData", cachedProjectDataJson)
            }

            if (!cachedComponentDataJson.isEmpty) {
                projectData.putData("componentData", cachedComponentDataJson)
            }

            return projectData
        }

        /**
         * Same structure as the cached loader, but reads Default_Page.json and
         * Default_Component.json from the app assets and logs separate default-load events.
         */
        fun loadDefaultProjectData(context: Context): Data {
            val projectData = Data()
            var defaultProjectDataJson = Data()
            var defaultComponentDataJson = Data()
            val projectDataStringFromMemory: String? =
                TemplateUtils.readAssetFile("Default_Page.json", context)

            if (!TextUtils.isEmpty(projectDataStringFromMemory)) {
                // The non-null assertion is reached only after the emptiness check, which also
                // rejects null.
                defaultProjectDataJson =  Data(projectDataStringFromMemory!!)
                val defaultDataEventBundle = Bundle()
                defaultDataEventBundle.putString(
                    "JSONVersion",
                    defaultProjectDataJson.getStringOr("JSON_VERSION", "no json version found")
                )
                defaultDataEventBundle.putString(
                    "versionInfo",
                    TemplateUtils.buildAppInfo(context).toString()
                )
                ScreenTracker.getInstance().logEvent("load_local_default_JSON", defaultDataEventBundle)
            }

            val componentDataStringFromMemory: String? =
                TemplateUtils.readAssetFile("Default_Component.json", context)

            if (!TextUtils.isEmpty(componentDataStringFromMemory)) {
                defaultComponentDataJson =  Data(componentDataStringFromMemory!!)
                val defaultDataEventBundle = Bundle()

                defaultDataEventBundle.putString(
                    "versionInfo",
                    TemplateUtils.buildAppInfo(context).toString()
                )
                ScreenTracker.getInstance().logEvent("load_local_default_component_JSON", defaultDataEventBundle)
            }

            if (!defaultProjectDataJson.isEmpty) {
                projectData.putData("projectData", defaultProjectDataJson)
            }
            if (!defaultComponentDataJson.isEmpty) {
                projectData.putData("componentData", defaultComponentDataJson)
            }

            return projectData
        }

        /**
         * Serializes the bounds as "neLat:neLng:swLat:swLng"; parseLatLngBounds reads this same
         * order.
         */
        fun formatLatLngBounds(latLng: LatLngBounds): String {
            return "" + latLng.northeast.latitude + ":" + latLng.northeast.longitude + ":" + latLng.southwest.latitude + ":" + latLng.southwest.longitude
        }

        /**
         * Returns the stored entry when it exists and is not empty. Otherwise it builds the entry
         * from the named asset file and stores it as the default.
         */
        fun getOrLoadDmData(dmKey: String, dataStr: String?): Data {

            return if (DataStore.getInstance().cache.containsKey(dmKey)) {
                val dm = DataStore.getInstance().getData(dmKey) ?: Data()
                if (!dm.isEmpty) dm
                else initDataManagerEntry(dmKey, dataStr)

            } else {
                initDataManagerEntry(dmKey, dataStr)
            }
        }

        /**
         * Expects four colon-separated numbers. "40.8:-73.9:40.7:-74.0" gives northeast
         * (40.8,-73.9) and southwest (40.7,-74.0). Fewer parts or non-numeric text will throw.
         */
        fun parseLatLngBounds(latLngString: String): LatLngBounds {
            val latLngArray = latLngString.split(":")
            val northeast = LatLng(latLngArray[0].toDouble(), latLngArray[1].toDouble())
            val southwest = LatLng(latLngArray[2].toDouble(), latLngArray[3].toDouble())
            // LatLngBounds takes the southwest corner first, which is the reverse of the string
            // order.
            return LatLngBounds(southwest, northeast)
        }

        fun registerPageListener(appPageName: String, apiActionData: Data) {

            // The event name is the page name followed by "Available", e.g. "HomeAvailable". When
            // it fires, the page's api action runs on its data manager entry.
            EventBus.register("${appPageName}Available", ApiActionTask(appPageName, apiActionData))
        }


        fun applyProjectSettings(projectRootData: Data) {

            // Settings come from the root's "settings" entry when present, otherwise from static
            // content. A null result becomes an empty Data, so neither loader runs.
            val projectSettingsData = if (projectRootData.has("settings"))
                projectRootData.getData("settings")
            else {
                ViewUtils.parsePageData("|~ StaticContent.AppSettings.Container.SettingsContainer ~|")
            } ?: Data()



            val formatsData = if (projectSettingsData.has("formats")) projectSettingsData.getData("formats") else null
            if (formatsData != null) ValueFormatter.loadFormats(formatsData)

            val stylesData = if (projectSettingsData.has("styles")) projectSettingsData.getData("styles") else null
            if (stylesData != null) TextStyler.loadStyles(stylesData)

            // Binding is reset even if no formats or styles were loaded.
            Binding.reset()
        }

        fun assetExists(context: Context, fileName: String): Boolean {
            // Lists only the top level of the assets folder, so a name inside a subfolder is
            // reported as missing.
            val files = context.resources.assets.list("")!!
            return files.contains(fileName)
        }

        /**
         * With a non-empty dataStr, the asset file of that name is read through the application
         * instance and parsed. With null or empty input, an empty Data is stored. Either way, the
         * result is written with putDefault under dmKey.
         */
        private fun initDataManagerEntry(dmKey: String, dataStr: String?): Data {

            var dataObject = Data()

            if (!dataStr.isNullOrEmpty()) {

                val dataFileContent = TemplateUtils.readAssetFile(dataStr, CcmdApplication.getInstance()!!)

                dataObject = Data(dataFileContent)

            }

            DataStore.getInstance().putDefault(dmKey, dataObject)

            return dataObject
        }

        fun isNetworkConnected(context: Context): Boolean {
            return try {
                val cm =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Returns false when there is no active network; the catch covers only
                // ApiException.
                val activeNetwork = cm.activeNetworkInfo
                activeNetwork != null && activeNetwork.isConnected
            } catch (e: ApiException) {

                false
            }
        }

        /**
         * Sorts a list of Data objects by a specified key in ascending or descending order.
         * @param offerData The list of Data objects to sort
         * @param key The key to sort by
         * @param ascending Whether to sort in ascending order (true) or descending order (false)
         * @return A sorted list
         */
        fun sortByKey(offerData: List<Data>, key: String, ascending: Boolean): List<Data> {
            // Create a new sorted list, leaving the original untouched
            return offerData.sortedWith(createComparator(key, ascending))
        }

        /**
         * Persists the application's launch actions to the DataStore.
         * This method retrieves the current AppLaunchActionsData from the DataStore,
         * resolves the logged-in and logged-out launch actions, and saves them under
         * "AppLoggedInLaunchActions" and "AppLoggedOutLaunchActions" keys respectively.
         *
         */
        fun persistLaunchActions(){
            // Loads the stored launch actions, rewrites both action lists, and writes the whole
            // object back with "persist".
            try {

                val appLaunchActionsData = DataStore.getInstance().loadPersisted("AppLaunchActionsData") ?: Data()

                // A token that resolves to empty text is stored as an empty list, so the key is
                // always present after this call.
                var appLoggedInLaunchActions: String = TemplateUtils.resolveTokens("|~ StaticContent.AppLaunchActions.AppLoggedInLaunchActions.actions ~|", null)
                if (appLoggedInLaunchActions.isNotEmpty()) appLaunchActionsData.putJsonArrayString("AppLoggedInLaunchActions", appLoggedInLaunchActions)
                else {appLaunchActionsData.putDataList("AppLoggedInLaunchActions", listOf())}

                var appLoggedOutLaunchActions: String = TemplateUtils.resolveTokens("|~ StaticContent.AppLaunchActions.AppLoggedOutLaunchActions.actions ~|", null)
                if (appLoggedOutLaunchActions.isNotEmpty()) appLaunchActionsData.putJsonArrayString("AppLoggedOutLaunchActions", appLoggedOutLaunchActions)
                else {  appLaunchActionsData.putDataList("AppLoggedOutLaunchActions", listOf()) }

                DataStore.getInstance().put("AppLaunchActionsData", appLaunchActionsData, "persist")


            } catch (e: ApiException ) { }
        }

        /**
         * Copies branch parameters into the "BranchParamData" entry of the data store.
         *
         * Keys starting with "$", "+", or "~" are stored with that first character removed;
         * all other keys are stored unchanged.
         *
         * @param data A `Data` object containing the branch parameters.
         */
        fun persistBranchParams(data: Data){

            // Adds to any existing BranchParamData rather than replacing it, so keys from earlier
            // calls survive unless overwritten.
            val branchParamData = DataStore.getInstance().getData("BranchParamData") ?: Data()
            for (key in data.keys()) {
                if (!key.startsWith("$") && !key.startsWith("+") && !key.startsWith("~")) {
                    branchParamData.putString(key, data.getString(key))
                } else {
                    // Example: "~channel" is stored as "channel". If both "~x" and "x" are
                    // present, whichever key is iterated later wins.
                    val newkey: String = key.substring(1)
                    branchParamData.putString(newkey, data.getString(key))
                }
            }
            // Stored with the "no" mode instead of the "persist" mode used by the other writes
            // here.
            DataStore.getInstance().put("BranchParamData", branchParamData, "no")

        }

        fun getLibraryVersion():String{
            // Returns a version string that is written into the code rather than read from build
            // settings.
            return "1.21.0"
        }
    }
}
