/*
 * Holds an ordered, mutable list of Data items and offers lookups, condition filtering, grouping
 * by a key's string value, and sorting by one or several keys. Sorting goes through two private
 * comparators. They compare values as floats when both parse as floats, else as longs, else as
 * strings, and they always place items with an empty value after items that have one. Sorted and
 * filtered results are new lists, while add, insert and remove change the backing list that
 * getItems also exposes.
 */
package app.action2

import app.data.Binding
import app.data.TemplateUtils
import org.json.JSONException
import org.json.JSONObject
import java.util.Comparator

class DataList: Iterable<Data> {
    /**
     * Backing list. The second constructor stores the caller's list itself, so changes made
     * through either reference show in both.
     */
    private var items: MutableList<Data>

    constructor() {
        this.items = ArrayList<Data>()
    }

    constructor(dataList: MutableList<Data>) : this() {
        this.items = dataList
    }

    /**
     * Builds the single-key comparator, giving null if construction throws DataException.
     */
    private fun <T> keyComparator(key: String, ascending: Boolean): Comparator<T>? {
        try {
            return KeyComparator<T>(key, ascending)
        } catch (ignored: DataException) {
            return null
        }
    }

    private fun <T> keyListComparator(keys: Array<String>, ascending: Boolean): Comparator<T>? {
        try {
            return KeyListComparator<T>(keys, ascending)
        } catch (ignored: DataException) {
            return null
        }
    }


    fun add(data: Data) {
        try {
            this.items.add(data)
        } catch (ignored: DataException) {
        }
    }

    fun insert(idx: Int, data: Data) {
        try {
            this.items.add(idx, data)
        } catch (ignored: DataException) {
        }
    }

    /**
     * Keeps, in original order, the items for which evaluating conditions against that item yields
     * true. The result is a new list, so removing from it leaves this list unchanged.
     */
    fun filter(conditions: String): MutableList<Data> {
        val dataList: MutableList<Data> = ArrayList<Data>()
        for (data in this.items) {
            if (Binding(conditions, data).evaluate()) {
                dataList.add(data)
            }
        }
        return dataList
    }

    val isEmpty: Boolean
        get() {
            try {
                return this.items.isEmpty()
            } catch (ignored: DataException) {
            }
            return false
        }

    override fun iterator(): MutableIterator<Data> {
        try {
            return this.items.iterator()
        } catch (de: DataException) {
            throw de
        }
    }

    /**
     * Returns the first item whose getString value for key equals value. When none matches, an
     * empty Data comes back rather than null.
     */
    fun <T> findByValue(key: String, value: T): Data? {
        try {
            for (dataItem in this.items) {
                val obj = dataItem.getString(key)
                if (obj == value) {
                    return dataItem
                }
            }
            return Data()
        } catch (ignored: DataException) {
        }
        return null
    }


    /**
     * Matches on each item's whole toString text, ignoring case, and falls back to an empty Data.
     */
    fun findByString(value: String): Data {
        for (data in this.items) {
            val objValue = data.toString()
            if (objValue.equals(value, true)) {
                return data
            }
        }
        return Data()
    }

    fun getItems(): MutableList<Data> {
        return this.items
    }

    fun groupBy(key: String): Map<String, MutableList<Data>>? {
        try {
            return this.groupByIn(key, this.items)
        } catch (ignored: DataException) {
        }
        return null
    }

    /**
     * LinkedHashMap keeps groups in first-seen key order, and items keep list order inside each
     * group. For example, items with values a, b, a give {a=[1st, 3rd], b=[2nd]}.
     */
    fun groupByIn(
        key: String,
        list: List<Data>
    ): MutableMap<String, MutableList<Data>> {
        val result: MutableMap<String, MutableList<Data>> =
            LinkedHashMap<String, MutableList<Data>>()

        for (data in list) {
            val keyValue = data.getValueAsString(key)

            var dataList = result.get(keyValue)
            if (dataList == null) {
                dataList = ArrayList<Data>()
                result.put(keyValue, dataList)
            }
            dataList.add(data)
        }

        return result
    }

    /**
     * Builds a new Data whose JSON has one entry: the key mapped to the entire first item that has
     * that key, not just that key's value.
     */
    @Throws(JSONException::class)
    fun findFirstWithKey(key: String): Data {
        for (dataItem in this.items) {
            if (dataItem.has(key)) {
                val json = JSONObject()
                json.put(key, dataItem.json)
                return Data(json)
            }
        }
        return Data()
    }

    fun remove(data: Data) {
        try {
            this@DataList.items.remove(data)
        } catch (ignored: DataException) {
        }
    }

    /**
     * Returns a new DataList over a sorted copy, leaving this list's order unchanged.
     */
    fun sortedBy(key: String, ascending: Boolean): DataList? {
        try {
            val comparator: Comparator<Data>? =
                this.keyComparator(key, ascending)
            val sortedList = this.items.sortedWith(comparator!!)
            return DataList(sortedList.toMutableList())
        } catch (ignored: DataException) {
        }

        return null
    }

    /**
     * Like sortedBy but with several keys in priority order, and it returns a plain list instead
     * of a DataList.
     */
    fun sortedByKeys(keys: Array<String>, ascending: Boolean): MutableList<Data>? {
        try {
            val comparator: Comparator<Data>? = this.keyListComparator(keys, ascending)
            val sortedList = this.items.sortedWith(comparator!!)

            return sortedList.toMutableList()
        } catch (ignored: DataException) {
        }

        return null
    }

    private class KeyListComparator<T>(keys: Array<String>, ascending: Boolean) : Comparator<T> {
        private val keys: Array<String>
        private val ascending: Boolean

        init {
            this.keys = keys
            this.ascending = ascending
        }

        // The first key that tells the items apart decides the order
        override fun compare(p1: T, p2: T): Int {
            val first = p1 as Data
            val second = p2 as Data
            for (key in this.keys) {
                var keyName = key.trim().toString()
                // A leading dot is dropped, so ".price" and "price" read the same field.
                if (keyName.get(0) == '.') {
                    keyName = keyName.substring(1)
                }
                val data1 = first.getValueAsString(keyName)
                val data2 = second.getValueAsString(keyName)

                val comparison: Int
                // An empty value sorts after any non-empty one in both directions, because this
                // result is not flipped by ascending.
                if (data1.isEmpty()) {
                    comparison = if (data2.isEmpty()) 0 else 1
                } else if (data2.isEmpty()) {
                    comparison = -1
                } else {
                    // Float parsing is tried first. So "10" against "9" ascending compares 10.0 to
                    // 9.0 and yields a positive result, putting "9" first where a string compare
                    // would put "10" first. Descending swaps the operands instead of negating the
                    // result.
                    comparison = if (TemplateUtils.isFloat(data1) && TemplateUtils.isFloat(data2)
                    ) java.lang.Float.compare(
                        if (this.ascending) java.lang.Float.parseFloat(data1) else java.lang.Float.parseFloat(
                            data2
                        ),
                        if (this.ascending) java.lang.Float.parseFloat(data2) else java.lang.Float.parseFloat(
                            data1
                        )
                    ) else if (TemplateUtils.isLong(data1) && TemplateUtils.isLong(data2)
                    ) (if (this.ascending) java.lang.Long.parseLong(data1) else java.lang.Long.parseLong(data2)).compareTo(
                        if (this.ascending) java.lang.Long.parseLong(data2) else java.lang.Long.parseLong(data1)
                    ) else if (this.ascending) data1.compareTo(data2) else data2.compareTo(
                        data1
                    )
                }

                // A tie falls through to the next key. If all keys tie, the items count as equal
                // and sortedWith keeps their original order.
                if (comparison != 0) {
                    return comparison
                }
            }
            return 0
        }
    }

    /**
     * Single-key form of the same ordering, but it reads values with getString rather than
     * getValueAsString and does not strip a leading dot.
     */
    private class KeyComparator<T>(private val key: String, private val ascending: Boolean) :
        Comparator<T> {
        override fun compare(p1: T, p2: T): Int {
            val first = p1 as Data
            val second = p2 as Data
            val data1 = first.getString(this.key)
            val data2 = second.getString(this.key)

            // Empty values go last regardless of ascending.
            if (data1.isEmpty()) {
                return if (data2.isEmpty()) 0 else 1
            } else if (data2.isEmpty()) {
                return -1
            }

            // Same float, then long, then string fallback as the multi-key comparator. The long
            // branch is reached only when a value fails the float check.
            if (TemplateUtils.isFloat(data1) && TemplateUtils.isFloat(data2)) {
                return java.lang.Float.compare(
                    if (this.ascending) java.lang.Float.parseFloat(data1) else java.lang.Float.parseFloat(
                        data2
                    ),
                    if (this.ascending) java.lang.Float.parseFloat(data2) else java.lang.Float.parseFloat(
                        data1
                    )
                )
            } else if (TemplateUtils.isLong(data1) && TemplateUtils.isLong(data2)) {
                return (if (this.ascending) java.lang.Long.parseLong(data1) else java.lang.Long.parseLong(data2)).compareTo(
                    if (this.ascending) java.lang.Long.parseLong(data2) else java.lang.Long.parseLong(data1)
                )
            }

            // The string fallback is case-sensitive and compares character codes, so ascending
            // puts "B" before "a".
            return if (this.ascending) data1.compareTo(data2) else data2.compareTo(data1)
        }
    }
}
