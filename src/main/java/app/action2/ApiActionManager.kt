/*
 * Keeps a process-wide registry of API action definitions and data-manager definitions and turns
 * them into load requests. Both maps live in the companion, so every instance shares them, and
 * init must run first: it stores the context, reads the definitions from two asset files and
 * initialises the hooks. Each load path stamps loadData with actionName and LoadType, runs the
 * beforeLoad hook (loadMore skips it), then hands the request to DataLoadCoroutine. Definitions
 * missing from the assets can be read lazily from a named file and cached in the same map.
 */
package app.action2

import android.content.Context
import app.data.TemplateUtils
import app.loader.ActionFileLoader
import com.quaridor.ccmd.ui.CcmdActivity
import java.util.ArrayList
import java.util.HashMap

class ApiActionManager {

    companion object {
        /**
         * Keyed by action name as it appears in the asset JSON or, for lazily loaded entries, by
         * the upper-cased name.
         */
        private val apiDefinitions: MutableMap<String, Data> = HashMap() // action definitions
        private val dataManagerDefinitions: MutableMap<String, Data> = HashMap()
        /**
         * Stays null until init runs; the load methods silently start nothing while it is null.
         */
        private var appContext: Context? = null

        fun getContext(): Context? {
            return appContext
        }

        /**
         * Creates the single instance on first call through the holder object; a LoadException
         * during that is turned into null.
         */
        fun getManager(): ApiActionManager? {
            return try {
                InstanceHolder.getManager()
            }catch (e:LoadException){
                null
            }
        }
    }

    /**
     * A Kotlin object is initialised on first access, so the manager is built once, lazily.
     */
    private object InstanceHolder {
        private val manager = ApiActionManager()
        fun getManager(): ApiActionManager = manager
    }

    /**
     * Later files overwrite earlier entries with the same key, and the !! requires every top-level
     * value to be nested data.
     */
    private fun loadApiDefinitions(fileNames: ArrayList<String>, context: Context) {
        for (fileName in fileNames) {
            val jsonString = TemplateUtils.readAssetFile(fileName, context)
            val jsonData = Data(jsonString)
            for (key in jsonData.keys()) {
                apiDefinitions[key] = jsonData.getData(key)!!
            }
        }
    }

    /**
     * A LoadException from the first file stops the second from being read but keeps entries
     * already stored.
     */
    private fun loadAllApis(context: Context) {
        try {
            val apiFiles = ArrayList<String>()
            apiFiles += "ApiActions.json"
            apiFiles += "ZipLineApiActions.json"
            loadApiDefinitions(apiFiles, context)
        }catch(e:LoadException){}

    }

    /**
     * Replaces any earlier definition registered under the same key.
     */
    fun registerDataManager(dataManagerKey: String, actionsData: Data) {
        dataManagerDefinitions[dataManagerKey] = actionsData
    }
    /**
     * Only cancels a running load; the stored definitions are left untouched.
     */
    fun removeAction(actionName: String) {
        try {
            DataLoadCoroutine.cancelLoad(actionName)
        }catch (e:LoadException){}
    }
    /**
     * Returns an empty Data instead of null, so callers test isEmpty(); for example "login" is
     * looked up as "LOGIN".
     */
    fun getApiDefinition(apiName: String): Data {
        if(apiDefinitions.isEmpty()){
            return Data()
        }
        val key = apiName.uppercase()
        return if (apiDefinitions.containsKey(key)) {
            apiDefinitions[apiName.uppercase()]!!
        } else Data()
    }
    // this will check to see if a foo api key exists if not it will load that api key from a file and return foo api key
    fun loadApiDefinition(loadData: Data): Data {
        var actionName = loadData.getString("actionName")
        if(actionName.isEmpty()){
            actionName = loadData.getString("cmd")
        }
        var apiDef = getApiDefinition(actionName)
        if(apiDef.isEmpty()){
            if(loadData.has("apiActionsFileName")){
                val fileName = loadData.getString("apiActionsFileName")
                // Needs init to have run, since appContext!! throws otherwise; the result is
                // stored under the upper-cased name so the next getApiDefinition call finds it.
                apiDef = ActionFileLoader.loadFromFile(actionName, fileName, appContext!!)
                apiDefinitions[actionName.uppercase()] = apiDef
            }
        }
       return  apiDef
    }

    /**
     * Returns "" when neither actionName nor actionsData.cmd names an action, and writes a
     * recovered cmd back into loadData as actionName.
     */
    fun getDataManagerKey(loadData: Data): String {
        if(loadData.isEmpty()){
            return ""
        }
        var actionName = loadData.getString("actionName")
        if(actionName.isEmpty() || actionName.isBlank()){
            val actionsData = loadData.getData("actionsData")
            if(actionsData != null && actionsData.has("cmd")){
                actionName = actionsData.getString("cmd")
                loadData.putString("actionName", actionName)
            }else{
                return ""
            }
        }
        val apiDef = loadApiDefinition(loadData)
        var dataManagerKey = apiDef.getString("dataManagerKey")
        // Only a CUSTOM_ container overrides the definition's key: "custom_list" upper-cases to
        // "CUSTOM_LIST" and is returned unchanged as "custom_list", while "feed" falls back to
        // dataManagerKey.
        val dataContainer = loadData.getData("actionsData")?.getString("dataContainer") ?: ""
        if(dataContainer.length > 0) {
            if(!dataContainer.uppercase().startsWith("CUSTOM_", false)){
                return dataManagerKey
            }
            return dataContainer
        }
        return dataManagerKey
    }
    /**
     * Null when the definition has no postApiAction entry.
     */
    fun getPostApiActions(loadData: Data): List<Data>? {
        val apiDef = loadApiDefinition(loadData)
        if(apiDef.has("postApiAction")) {
            return apiDef.getDataList(("postApiAction"))
        }
        return null
    }
    fun clearCacheOnLoad(loadData: Data){
        // The key is resolved before the flag check, so this may still load a definition from file
        // even when nothing gets cleared.
        val dataManagerKey = getDataManagerKey(loadData)
        val cacheType = loadData.getString("cacheType")
        // Only requests stamped with LoadType "Load" (any case) are cleared; loadMore stamps a
        // different value and never matches.
        if(loadData.getBooleanOrFalse("clearCacheOnLoad") && "Load".equals(loadData.getString("LoadType"), ignoreCase = true)){
            DataStore.getInstance().put(dataManagerKey, null, cacheType)
            ValueStore.getInstance().removeValuesContaining(dataManagerKey)
        }
    }
    fun init(context: Context) {
        appContext = context
        loadAllApis(context)
        ActionHooks.getInstance().init(context)
    }
    // true when no data container is set or when it is a custom one
    fun hasCustomDataContainer(loadData: Data):Boolean  {
        // The dotted path reads dataContainer from the nested actionsData block.
        val dataContainer = loadData.getValueAsString("actionsData.dataContainer")
        if(dataContainer.isNullOrEmpty()){
            return true
        }
        return dataContainer.uppercase().startsWith("CUSTOM_",false)
    }
    /**
     * Without a stored context the request is still stamped and passed to beforeLoad, but no load
     * starts.
     */
    fun load(activity: CcmdActivity?, apiName: String, loadData: Data) {
        loadData.putString("actionName", apiName)
        loadData.putString("LoadType", "Load")
        ActionHooks.getInstance().beforeLoad(loadData)
        if(appContext != null){
            DataLoadCoroutine.load(appContext!!, activity, loadData)
        }
    }

    fun loadWithHelper(activity: CcmdActivity?, apiName: String, loadData: Data, dataLoadHelper: ActionResolver) {
        loadData.putString("actionName", apiName)
        loadData.putString("LoadType", "Load")
        ActionHooks.getInstance().beforeLoad(loadData)
        if(appContext != null){
            DataLoadCoroutine.loadWithHelper(appContext!!, activity, loadData, dataLoadHelper)
        }
    }

    /**
     * The definition's own cmd wins; when it is blank, the nested actionsData.cmd is used, the
     * whole definition is copied into loadData and actionsData is replaced by the nested block,
     * and the !! throws if that block is missing.
     */
    fun loadDataManager(activity: CcmdActivity?, dataManagerKey: String, loadData: Data) {
        if (dataManagerKey.isEmpty()) return
        val apiDefData = dataManagerDefinitions[dataManagerKey]
        if (apiDefData != null && !apiDefData.isEmpty()) {
            var apiName = apiDefData.getString("cmd").uppercase()
            loadData.putData("actionsData", apiDefData)
            if(apiName.isEmpty() || apiName.isBlank() ) {
                val actionsData = apiDefData.getData("actionsData")

                if (actionsData!!.has("cmd")) {
                    apiName = actionsData.getString("cmd")
                    loadData.copyFrom(apiDefData)
                    loadData.putData("actionsData", apiDefData.getData("actionsData")!!)
                }
            }
            if(apiName.isEmpty()){
                return
            }
            loadData.putString("actionName", apiName)
            loadData.putString("LoadType", "Load")
            ActionHooks.getInstance().beforeLoad(loadData)
            if(appContext != null){
                DataLoadCoroutine.load(appContext!!, activity, loadData)
            }
        }
    }

    /**
     * Resolves the action name exactly as loadDataManager does but stamps its own LoadType and
     * does not call the beforeLoad hook.
     */
    fun loadMore(activity: CcmdActivity?, dataManagerKey: String, loadData: Data){
        if (dataManagerKey.isEmpty()) return
        val apiDefData = dataManagerDefinitions[dataManagerKey]
        if (apiDefData != null && !apiDefData.isEmpty()) {
            val cmd = apiDefData.getString("cmd")
            var apiName = cmd.uppercase()
            loadData.putData("actionsData", apiDefData)
            if(apiName.isEmpty() || apiName.isBlank() ) {
                val actionsData = apiDefData.getData("actionsData")
                if (actionsData!!.has("cmd")) {
                    apiName = actionsData.getString("cmd")
                    loadData.copyFrom(apiDefData)
                    loadData.putData("actionsData", apiDefData.getData("actionsData")!!)
                }
            }
            if(apiName.isEmpty()){
                return
            }
            loadData.putString("actionName", apiName)
            loadData.putString("LoadType", "LoaMore")
            if(appContext != null){
                DataLoadCoroutine.load(appContext!!, activity, loadData)
            }
        }

    }
}
