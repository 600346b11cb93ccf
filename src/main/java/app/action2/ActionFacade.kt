package app.action2

import app.data.DataUtil
import app.data.TemplateUtils
import com.quaridor.ccmd.ui.ActionHandler

/**
 * The list and data commands of ActionHandler (GROUPBYASARRAY, GROUPBYASMAP, MANIPULATEDATA,
 * FILTER, SORTBY, INDEXEDITEMLOOP, SETVALUEAT, REMOVEDATA). Paths name a DataStore container and
 * a path inside it ("OffersData.offers"), optionally wrapped in "|~ ~|". A list read from a
 * container whose name is an API action ("GETOFFERS.offers") comes from the copy of that action's
 * last processed response ([copySource]), which the list commands never change. Results go to
 * "target" (default: the source); a list stored under a bare container name goes to its "items".
 */
object ActionFacade {

    private val sources = HashMap<String, Data>()

    /** Keeps a copy of an action's processed response as the source of later list commands. */
    @JvmStatic
    fun copySource(actionName: String, data: Data?) {
        synchronized(sources) {
            if (data == null || data.isEmpty) sources.remove(actionName.uppercase())
            else sources[actionName.uppercase()] = data.copy()
        }
    }

    /** Groups the source list by "key" into [{"key": value, "items": [...]}, ...]. */
    @JvmStatic
    fun groupByAsArray(handler: ActionHandler, data: Data): Data {
        return run(handler, data) {
            val actionData = handler.getActionData()
            val groups = DataList(readList(source(actionData))).groupBy(actionData.getString("key")) ?: emptyMap()
            val result = groups.map { (key, items) ->
                Data().apply {
                    putString("key", key)
                    putDataList("items", items)
                }
            }
            storeList(target(actionData), result)
        }
    }

    /** Groups the source list by "key" into {value: [...], ...}. */
    @JvmStatic
    fun groupByAsMap(actionData: Data, data: Data): Data {
        return run(null, data) {
            val groups = DataList(readList(source(actionData))).groupBy(actionData.getString("key")) ?: emptyMap()
            val result = Data()
            for ((key, items) in groups) result.putDataList(key, items)
            storeData(target(actionData), result)
        }
    }

    /**
     * Copies, in each item of the source list, the field named in "source" to the name at the same
     * place in "key" ("source": "id,name", "key": "offerId,title"), then stores the list.
     */
    @JvmStatic
    fun manipulateData(handler: ActionHandler, data: Data): Data {
        return run(handler, data) {
            val actionData = handler.getActionData()
            val listPath = strip(actionData.getStringOr("dataContainer", actionData.getString("target")))
            val list = readList(listPath)
            val pairs = ActionHelpers.instance.expandSourceKeys(actionData).split(",")
            for (item in list) {
                for (pair in pairs) {
                    val from = pair.substringBefore("|").trim()
                    val to = pair.substringAfter("|", "").trim()
                    if (from.isNotEmpty() && to.isNotEmpty()) item.setString(to, item.getValueAsString(from))
                }
            }
            storeList(strip(actionData.getString("target")).ifEmpty { listPath }, list)
        }
    }

    /** Keeps the items of the source list for which "condition" holds (see app.data.Binding). */
    @JvmStatic
    fun filter(handler: ActionHandler, data: Data): Data {
        return run(handler, data) {
            val actionData = handler.getActionData()
            val result = DataList(readList(source(actionData))).filter(actionData.getString("condition"))
            storeList(target(actionData), result)
        }
    }

    /** Sorts the source list by the comma-separated "key" fields ("ascending" defaults to true). */
    @JvmStatic
    fun sortBy(handler: ActionHandler, data: Data): Data {
        return run(handler, data) {
            val actionData = handler.getActionData()
            val keys = actionData.getString("key").split(",").map { it.trim() }.filter { it.isNotEmpty() }
            val list = readList(source(actionData))
            val sorted = DataList(list).sortedByKeys(keys.toTypedArray(), actionData.getBoolean("ascending", true)) ?: list
            storeList(target(actionData), sorted)
        }
    }

    /**
     * Runs "actions" once for each item of the source list, with their relative paths pointed at
     * that item and the index under loopIndexes.<"index" or "i"> of the state they run with.
     */
    @JvmStatic
    fun indexedItemLoop(handler: ActionHandler, payload: Data?, data: Data): Data {
        return run(handler, data) {
            val actionData = handler.getActionData()
            val source = source(actionData)
            val list = readList(source)
            val indexName = actionData.getStringOr("index", "i")
            for (i in list.indices) {
                val state = if (payload == null || payload.isEmpty) Data() else payload.copy()
                val loopIndexes = state.getData("loopIndexes") ?: Data()
                loopIndexes.putString(indexName, i.toString())
                state.putData("loopIndexes", loopIndexes)
                for (action in actionData.getDataList("actions")) {
                    val copy = action.copy()
                    ActionHelpers.instance.rewriteActionPaths(copy, source, i, null, actionData.getString("dmTempDataKey"))
                    ActionHandler(handler.getParent(), copy, handler.getActivity(), handler.getView()).execute(state)
                }
            }
        }
    }

    /** Writes the resolved "value" at the "target" path ("[.i]" takes the loop index). */
    @JvmStatic
    fun setValueAt(handler: ActionHandler, payload: Data?, data: Data): Data {
        return run(handler, data) {
            val actionData = handler.getActionData()
            val target = ActionHelpers.instance.resolveLoopIndexes(strip(actionData.getString("target")), payload)
            val value = TemplateUtils.resolve(actionData.getString("value"), payload) ?: ""
            val root = target.substringBefore('.')
            if (!target.contains('.')) {
                val newData = Data(value)
                if (newData.isEmpty) throw IllegalArgumentException("no object for $root")
                DataStore.getInstance().putDefault(root, newData)
            } else {
                val container = DataStore.getInstance().getData(root) ?: Data()
                if (value.startsWith("{")) {
                    DataStore.getInstance().putDefault(root, container)
                    Data.setNestedValue(target, Data(value))
                } else {
                    container.setString(target.substringAfter('.'), value)
                }
                DataStore.getInstance().putDefault(root, container)
            }
        }
    }

    /** Removes the "target" container, key or list item ("Cart.items[2]"). */
    @JvmStatic
    fun removeData(handler: ActionHandler, payload: Data?, data: Data): Data {
        return run(handler, data) {
            val actionData = handler.getActionData()
            val target = ActionHelpers.instance.resolveLoopIndexes(strip(actionData.getString("target")), payload)
            val root = target.substringBefore('.')
            if (!target.contains('.')) {
                DataStore.getInstance().invalidate(root, "no")
            } else {
                val container = DataStore.getInstance().getData(root) ?: return@run
                val parent = DataUtil.getDataByPath(target.substringBeforeLast('.'))
                val last = target.substringAfterLast('.')
                if (last.endsWith("]")) {
                    val name = last.substringBefore('[')
                    val index = last.substringAfter('[').substringBefore(']').toInt()
                    val list = parent.getDataList(name)
                    list.removeAt(index)
                    parent.remove(name)
                    parent.putDataList(name, list)
                } else {
                    parent.remove(last)
                }
                DataStore.getInstance().putDefault(root, container)
            }
        }
    }

    private inline fun run(handler: ActionHandler?, data: Data, block: () -> Unit): Data {
        val status = try {
            block()
            "success"
        } catch (e: Exception) {
            "failed"
        }
        handler?.onStatusChanged(status)
        data.putString("status", status)
        return data
    }

    private fun strip(path: String?): String = (path ?: "").replace("|~", "").replace("~|", "").trim()

    private fun source(actionData: Data): String = strip(actionData.getString("source"))

    private fun target(actionData: Data): String = strip(actionData.getString("target")).ifEmpty { source(actionData) }

    private fun readList(path: String): MutableList<Data> {
        val root = path.substringBefore('.')
        val copy = synchronized(sources) { sources[root.uppercase()] }
        if (copy != null) {
            val list = if (path.contains('.')) copy.getDataListAtPath(path.substringAfter('.')) else copy.getDataList("items")
            return ArrayList(list.map { it.copy() })
        }
        return ArrayList(DataStore.getInstance().getList(path))
    }

    private fun storeList(target: String, list: List<Data>) {
        val keys = ArrayList(target.split("."))
        val root = keys.removeAt(0)
        val value = Data()
        value.putDataList(if (keys.isEmpty()) "items" else keys.removeAt(keys.size - 1), list)
        storeAt(root, keys, value)
    }

    private fun storeData(target: String, data: Data) {
        val keys = ArrayList(target.split("."))
        val root = keys.removeAt(0)
        if (keys.isEmpty()) {
            DataStore.getInstance().putDefault(root, data)
            return
        }
        Data.setNestedValue(target, Data()) // empties the old map, so no group of an earlier run stays
        val value = Data()
        value.putData(keys.removeAt(keys.size - 1), data)
        storeAt(root, keys, value)
    }

    private fun storeAt(root: String, keys: MutableList<String>, value: Data) {
        value.wrapKeys(keys)
        val container = DataStore.getInstance().getData(root)?.takeIf { !it.isEmpty } ?: Data()
        container.deepReplace(value)
        DataStore.getInstance().putDefault(root, container)
    }
}
