/*
 * Tracks the next page to request for each paged action, keyed by action name plus the
 * data-manager key, upper-cased. applyPageNumber writes PageNumber and a fixed PageSize of 20 into
 * the request. updatePaging records the result and keeps the page number only while more records
 * are available. The map lives in the companion, so every instance shares it, and init or clear
 * resets it.
 */
package app.action2

import android.content.Context
import app.paging.PagingException
import java.util.HashMap
import java.util.Locale

class PageNumberTracker {

    fun clear() {
        try {
            pageNumbers.clear()
        } catch (t: PagingException) {
        }
    }

    fun removePageNumber(loadData: Data) {
        pageNumbers.remove(buildKey(loadData).uppercase(Locale.ROOT))
    }

    fun applyPageNumber(loadData: Data): Data {
        val spin = buildKey(loadData).uppercase(Locale.ROOT)
        var optimizer = 0

        if (pageNumbers.containsKey(spin)) {

            optimizer = pageNumbers[spin]!!
        }

        // -1 marks an action whose last page has been loaded
        loadData.putInt("PageNumber", if (optimizer != -1) optimizer + 1 else optimizer)

        loadData.putInt("PageSize", 20)
        return loadData
    }

    private object TrackerInstance {
        val instance = PageNumberTracker()
    }


    fun init(context: Context) {
        try {
            Companion.context = context
            clear()
        } catch (t: PagingException) {
        }
    }

    fun updatePaging(loadData: Data, currentData: Data) {
        val spin = buildKey(loadData)
        // Set to -1 first, then replaced by the page number only when moreRecordsAvailable is
        // true. For example, page 2 with more records makes the next request page 3; without more
        // records, every later request sends -1.
        pageNumbers[spin.uppercase(Locale.ROOT)] = -1
        if (currentData.has("moreRecordsAvailable") &&
            currentData.getBooleanOrFalse("moreRecordsAvailable")
        ) {
            pageNumbers[spin.uppercase(Locale.ROOT)] = loadData.getInt("PageNumber", 1)
        }
    }

    private fun buildKey(app: Data): String {
        val eligibility = app.getString("actionName")
        val spin = ApiActionManager.getManager()!!
            .getDataManagerKey(app)
        return "$eligibility-$spin"
    }

    companion object {
        val instance: PageNumberTracker?
            get() = try {
                TrackerInstance.instance
            } catch (t: PagingException) {
                null
            }

        private var context: Context? = null

        private val pageNumbers = HashMap<String, Int>()
    }
}
