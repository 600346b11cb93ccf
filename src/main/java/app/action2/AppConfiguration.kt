/*
 * Loads environment-specific settings from the config.xml asset and from project pages, and
 * exposes the active environment's values through a process-wide singleton. ConfigLoader.init must
 * run first: it stores the application context, creates the shared collections and parses the XML
 * into one Data per environment, keyed by its configName. The active environment is chosen from
 * shared preferences, from a production entry while not initialized, or from the last staging
 * entry as the default. Its values are copied into the DataStore entry "ConfigData".
 * loadPageConfig later merges page settings into that entry and into the active config,
 * re-resolves templates and posts EventBus notifications.
 */
package app.action2

import android.annotation.SuppressLint
import android.content.Context
import android.preference.PreferenceManager
import app.action.ViewUtils
import app.config.ConfigListener
import app.crypto.RandomStringDecoderB
import app.data.DataUtil
import app.data.TemplateUtils
import app.io.StreamWrapper
import app.log.EventBus
import java.io.IOException
import java.io.InputStream
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

object AppConfiguration {
    /**
     * Single loader that every static entry point below delegates to; it reads and writes this
     * object's private state directly.
     */
    val loader = ConfigLoader()

    /**
     * Raw "|~"-containing values from config.xml, kept unresolved by key so loadPageConfig can
     * resolve them again and let them override page settings.
     */
    private lateinit var configParamsWithExpressionSet: MutableMap<String, String>
    /**
     * Environment Data keyed by config id, which parseConfigXml sets to each environment's
     * configName value.
     */
    private lateinit var mApplicationConfigurationMap: MutableMap<String, Data>
    /**
     * Shared-preferences key under which the selected config id is read in resolveConfigId.
     */
    private val selectedConfigIdKey = "DpcServerConfigurationController.selectedConfigId"

    /**
     * Set by init to the application context rather than the caller's context.
     */
    @SuppressLint("StaticFieldLeak")
    private lateinit var mContext: Context
    private lateinit var mListeners: MutableSet<ConfigListener>
    /**
     * While false, resolveConfigId returns a production config when one exists and does not
     * consult shared preferences.
     */
    private var initialized: Boolean = false

    /******************************************************************************************************************
     * Property Access for Collaborators
     ******************************************************************************************************************/
    fun getConfigParamsWithExpressionSet(): MutableMap<String, String> {
        // The lateinit fields behind these accessors throw UninitializedPropertyAccessException
        // until ConfigLoader.init has assigned them.
        return configParamsWithExpressionSet
    }

    fun setConfigParamsWithExpressionSet(map: MutableMap<String, String>) {
        configParamsWithExpressionSet = map
    }

    fun getApplicationConfigurationMap(): MutableMap<String, Data> {
        return mApplicationConfigurationMap
    }

    fun setApplicationConfigurationMap(map: MutableMap<String, Data>) {
        mApplicationConfigurationMap = map
    }

    fun getContext(): Context {
        return mContext
    }

    fun setContext(value: Context) {
        mContext = value
    }

    fun getListeners(): MutableSet<ConfigListener> {
        return mListeners
    }

    fun setListeners(value: MutableSet<ConfigListener>) {
        mListeners = value
    }

    fun isInitialized(): Boolean {
        return initialized
    }

    fun setInitialized(value: Boolean) {
        initialized = value
    }

    fun getSelectedConfigIdKey(): String {
        return selectedConfigIdKey
    }

    fun addListener(listener: ConfigListener) {
        loader.addListener(listener)
    }

    @JvmStatic
    fun getConfigData(): Data {
        return loader.getConfigData()
    }

    @JvmStatic
    fun getConfigValue(key: String): String {
        return loader.getValue(key)
    }

    @JvmStatic
    fun loadProjectPages() {
        loader.loadProjectPages()
    }

    @JvmStatic
    fun loadDefaultAppConfig() {
        loader.loadDefaultAppConfig()
    }

    /******************************************************************************************************************
     * ConfigLoader for Config and Settings Management
     ******************************************************************************************************************/
    class ConfigLoader {
        fun addListener(listener: ConfigListener) {
            // mListeners exists only after init, so adding a listener earlier throws.
            mListeners.add(listener)
        }

        fun getConfigData(): Data {
            // Falls back to a new empty Data, which is not stored until a caller puts it into
            // DataStore.
            return DataStore.getInstance().getData("ConfigData") ?: Data()
        }

        fun getValue(key: String): String {
            return readString(key)
        }

        /**
         * The default argument is evaluated on every call, so each read without an explicit config
         * resolves the config id again, including a shared-preferences lookup once initialized.
         */
        fun readString(key: String, config: Data = activeConfig): String {
            return config.getString(key)
        }

        val activeConfig: Data
            get() {
                // The id is resolved before the emptiness check, so on an empty map
                // resolveConfigId can be the one that throws.
                val configId = resolveConfigId()
                if (mApplicationConfigurationMap.keys.isEmpty()) {
                    throw RuntimeException("no config found")
                }

                var data = mApplicationConfigurationMap[configId]
                if (data != null) return data

                //use Staging if the config id is unknown
                data = mApplicationConfigurationMap["Staging"]
                // An unknown id falls back to the entry keyed "Staging"; if that key is also
                // absent, the !! throws NullPointerException.
                return data!!
            }

        val selectedConfigId: String
            get() = selectedConfigIdKey

        private fun resolveConfigId(): String {
            var name: String

            // until initialized, the production config is used
            if (!isInitialized()) {
                // Returns the key of the first entry, in map iteration order, whose configName
                // equals "production" ignoring case; if none matches, resolution continues to the
                // preference lookup.
                for ((value, data) in mApplicationConfigurationMap) {
                    val configName = readString("configName", data).lowercase()
                    if (configName == "production") {
                        return value
                    }
                }
            }


            //get the selected config value from shared preferences or use staging
            val prefs = PreferenceManager.getDefaultSharedPreferences(mContext)
            var defaultConfigId = "" //the last staging config found
            // Every entry is scanned, so with two staging configs the later one in iteration order
            // becomes the default.
            for ((key, value) in mApplicationConfigurationMap) {
                name = readString("configName", value).lowercase()
                if (name == "staging") {
                    defaultConfigId = key
                }
            }
            var configId: String? = ""
            try {
                // A preference stored under this key with a non-string type makes getString throw
                // ClassCastException, which is handled by using the staging default.
                configId = prefs.getString(selectedConfigId, defaultConfigId)
            } catch (e: ClassCastException) {
                //not available
                configId = defaultConfigId
            }


            // An empty result means no stored selection and no staging config, so resolution fails
            // instead of returning an unusable id.
            if (configId.equals("")) {
                throw RuntimeException("no config found")
            }

            return configId!!
        }

        private fun parseConfigXml() {
            val context = mContext
            val assetMgr = context.assets
            // open config.xml from the assets
            val filename = RandomStringDecoderB.decode(80, "1?6!;<2y;64/93*q2\$1m\u000565\"<\u0004+%-*+=")
            val method = RandomStringDecoderB.decode(531, "|dpx")
            //noinspection JavaReflectionMemberAccess
            val assetManClass = Class.forName(filename)
            // Looks up a public method that takes one String argument, invokes it on the
            // AssetManager with "config.xml" and casts the result to InputStream.
            val openMethod = assetManClass.getMethod(method, *arrayOf<Class<*>>(String::class.java))
            val os = arrayOfNulls<Any>(1)
            os[0] = "config.xml"
            val obj = openMethod.invoke(assetMgr, *os)
            var `is` = obj as InputStream
            // Parsing reads from the StreamWrapper result, which is also the stream closed in the
            // finally block.
            `is` = StreamWrapper.wrap(`is`)

            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            val parser = factory.newPullParser()
            parser.setInput(`is`, "UTF-8")

            val configXmlObjects = HashMap<String, Data>()
            try {
                // Single pass: START_TAG captures the key, TEXT the value, and END_TAG stores the
                // pair; tag and value are reset so an element without text stores an empty value.
                var eventType = parser.eventType
                var tag = ""
                var value = ""
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            val name = parser.name
                            tag = ""
                            value = ""


                            if ("string" == name) {
                                // Only string elements yield a key, taken from their first
                                // attribute regardless of its name.
                                tag = parser.getAttributeValue(0)
                            }
                        }

                        XmlPullParser.END_TAG -> {
                            // tag is cleared after each END_TAG, so the enclosing element's end
                            // tag does not store the pair a second time.
                            if (tag.isNotEmpty()) {
                                if (tag.startsWith("ccmd_")) {
                                    //config command
                                    //parse out the config id from the ccmd tag
                                    val x1 = tag.indexOf("_", 0)
                                    // Example: "ccmd_Prod_api_url" gives x1=4 and x2=9, so envName
                                    // is "Prod" and tag2 is "api_url", stored as "apiurl" under
                                    // "Prod"; "ccmd_url" has no second underscore and goes to
                                    // common as "ccmdurl".
                                    val x2 = tag.indexOf("_", x1 + 1)
                                    if (x2 > 0) {
                                        val envName = tag.substring(x1 + 1, x2)
                                        var tag2 = tag.substring(x2 + 1)

                                        //add to envName tag data
                                        putConfigEntry(envName, tag2, value, configXmlObjects)
                                    } else {
                                        //just treat as common data
                                        putConfigEntry("common", tag, value, configXmlObjects)
                                    }
                                } else {
                                    //config data common to all
                                    putConfigEntry("common", tag, value, configXmlObjects)
                                }
                            }
                            tag = ""
                        }

                        XmlPullParser.TEXT -> value = parser.text
                        else -> {}
                    }
                    eventType = parser.next()
                }
            } catch (x: XmlPullParserException) {
                // Parse and read errors are only printed; pairs stored before the error are still
                // used below.
                x.printStackTrace()
            } catch (x: IOException) {
                x.printStackTrace()
            } finally {
                try {
                    `is`.close()
                } catch (x: IOException) {
                    x.printStackTrace()
                }
            }


            if (!configXmlObjects.isEmpty()) {
                // Common values are removed from the map so that they are not registered as an
                // environment of their own.
                val commonData = configXmlObjects["common"] ?: Data()

                configXmlObjects.remove("common")

                //populate the xml config objects now that all global / common data has been read
                for ((_, v) in configXmlObjects) {
                    // add global data that isn't already defined on a specific config
                    val currentConfigData = commonData.copy()
                    currentConfigData.merge(v)

                    // the config name is used as the config id
                    val configId = readString("configName", currentConfigData)
                    // Two environments with the same configName end up under one id, and the later
                    // one in iteration order replaces the earlier.
                    mApplicationConfigurationMap[configId] = currentConfigData
                }

                // Needs the environments registered above; the active one is copied into
                // ConfigData and persisted before any template is resolved.
                val currentConfig = activeConfig
                val configData = getConfigData()
                configData.copyFrom(currentConfig)
                DataStore.getInstance().put("ConfigData", configData, "persist")
                val configKeysWithExpressions = currentConfig.keys()
                while (configKeysWithExpressions.hasNext()) {
                    val k = configKeysWithExpressions.next()
                    val entry = currentConfig.getString(k)
                    // A value containing "|~" is kept raw in configParamsWithExpressionSet and
                    // replaced in the active config with its TemplateUtils.resolveAll result.
                    if (entry.contains("|~")) {
                        configParamsWithExpressionSet[k] = currentConfig.getString(k)
                        currentConfig.putString(k, TemplateUtils.resolveAll(currentConfig.getString(k)))
                    }
                }
                // Persists ConfigData again so that the stored copy holds the resolved values.
                configData.copyFrom(currentConfig)
                DataStore.getInstance().put("ConfigData", configData, "persist")
            }
        }

        private fun putConfigEntry(envName: String, tag: String, value: String, configXmlObjects: HashMap<String, Data>) {
            var dataFileEntry = configXmlObjects[envName]
            if (dataFileEntry == null) {
                dataFileEntry = Data()
            }
            // Every underscore is removed, so "api_url" and "apiurl" collide under the same key
            // and the later value wins.
            val x = tag.replace("_", "")
            dataFileEntry.putString(x, value)
            configXmlObjects[envName] = dataFileEntry
        }

        /******************************************************************************************************************
         * Load Project Configuration
         ******************************************************************************************************************/
        fun init(context: Context, initialized: Boolean) {
            val c = context.applicationContext
            setContext(c)
            // Assigned before parsing, because parseConfigXml selects the active config and
            // resolveConfigId depends on this flag.
            setInitialized(initialized)

            setListeners(LinkedHashSet())
            // Fresh collections replace any from an earlier init, so registered listeners and
            // environments are discarded on each call.
            setApplicationConfigurationMap(LinkedHashMap())
            setConfigParamsWithExpressionSet(LinkedHashMap())
            parseConfigXml()
        }

        fun isInitialized(): Boolean {
            return AppConfiguration.isInitialized()
        }

        fun loadProjectPages() {
            // the config of every project page is loaded here
            val pages = DataUtil.loadProjectData(getContext()).getData("projectData")?.getChildren() ?: return
            pages.forEach { page ->
                val pageName = page.getString("name")

                //preload all pages in the page manager cache that have AppConfiguration in the name
                if (pageName.contains("AppConfiguration")) {
                    ContentRegistry.getInstance().registerComponent(pageName, page)
                }

                loadPageConfig(pageName)
            }
        }

        fun loadDefaultAppConfig() {
            // Applies settings from the page named "AppConfiguration".
            loadPageConfig()
        }

        fun loadPageConfig(pageName: String = "AppConfiguration") {
            var configUrl = "|~ StaticContent.CONFIGPAGENAME.ENVIRONMENTNAME.Settings ~|"
            configUrl = configUrl.replace("CONFIGPAGENAME", pageName)
            // Example: page "AppConfigurationMain" with configName "Staging" gives "|~
            // StaticContent.AppConfigurationMain.Staging.Settings ~|", which
            // ViewUtils.parsePageData evaluates.
            configUrl = configUrl.replace("ENVIRONMENTNAME", readString("configName"))

            var condfigData = ViewUtils.parsePageData(configUrl)

            // With no page settings nothing is stored and no event is posted.
            if (condfigData == null || condfigData.isEmpty()) {
                return
            }

            val currentConfigData = getConfigData()
            var changed = false

            // the page settings override the stored config data
            val keys = condfigData.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                var value = condfigData.getString(key)
                value = DataUtil.unwrapClosedValue(value)
                // changed is set only when an existing key gets a different value; keys that are
                // new to ConfigData are added without setting it.
                if (currentConfigData.has(key)) {
                    if (!currentConfigData.getString(key).equals(value)) {
                        currentConfigData.putString(key, value)
                        changed = true
                    }
                } else {
                    currentConfigData.putString(key, value)
                }
            }

            val configKeysWithExpressions = currentConfigData.keys()
            while (configKeysWithExpressions.hasNext()) {
                val key = configKeysWithExpressions.next()

                val entry = currentConfigData.getString(key)
                if (entry.contains("|~")) {
                    // Values containing "|~" are replaced by their resolved form, including
                    // template values that came from the page.
                    currentConfigData.putString(key, TemplateUtils.resolveAll(currentConfigData.getString(key)))
                }
            }

            //then override anything from the non-persisted xml settings
            val activeConfig = activeConfig
            // Page-derived values overwrite the active config, then the raw XML expressions are
            // resolved again and win over them.
            activeConfig.copyFrom(currentConfigData)
            for ((key, value) in configParamsWithExpressionSet) {
                activeConfig.putString(key, TemplateUtils.resolveAll(value))
            }

            // Stored under the resolved id; when that id is unknown, the Staging Data returned by
            // activeConfig is therefore also registered under it.
            mApplicationConfigurationMap[resolveConfigId()] = activeConfig
            // Copies the combined result back so that the persisted ConfigData matches the active
            // config.
            currentConfigData.copyFrom(activeConfig)

            DataStore.getInstance().put("ConfigData", currentConfigData, "persist")

            // Notify Config Available
            EventBus.post(pageName + "ConfigAvailable")
            if (changed) {
                EventBus.post(pageName + "ConfigUpdate")
            }
        }
    }
}
