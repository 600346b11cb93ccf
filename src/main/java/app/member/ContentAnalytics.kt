package app.member

import android.util.Log
import com.quaridor.ccmd.ui.BaseElement

/**
 * Element analytics: "View" when an element shows, "Tap" when it is tapped, each under the
 * element's resolved analytics tag. There is no analytics backend; events are logged. A view is
 * counted once per screen: reset() starts a new screen.
 */
class ContentAnalytics private constructor() {

    private val viewedTags = HashSet<String>()

    /** Records [event] for [element]; ignored when the element has no tag for it. */
    @Synchronized
    fun track(event: String?, element: BaseElement?) {
        if (event == null || element == null) return
        val tag = element.resolveTag(event)
        if (tag.isNullOrEmpty()) return
        if (event.equals("View", ignoreCase = true) && !viewedTags.add(tag)) return
        record("$event:$tag")
    }

    /** An event the user caused, such as a tap; every occurrence counts. */
    @Synchronized
    fun trackEvent(event: String?, element: BaseElement?) {
        if (event == null || element == null) return
        val tag = element.resolveTag(event)
        if (tag.isNullOrEmpty()) return
        record("$event:$tag")
    }

    /** A new screen is shown: its elements' views count again. */
    @Synchronized
    fun reset() {
        viewedTags.clear()
    }

    private fun record(entry: String) {
        Log.d(TAG, entry)
    }

    companion object {
        private const val TAG = "ContentAnalytics"
        private val instance = ContentAnalytics()

        fun getInstance(): ContentAnalytics = instance
    }
}
