package content

import app.action2.Data
import com.quaridor.ccmd.ui.BaseElement
import com.quaridor.ccmd.ui.CcmdActivity

/**
 * Opens a page afresh: the state cached for the page's elements (selection, tab position, …) is
 * dropped first, so a page left stalled in an old state is built anew.
 */
class Navigator private constructor() {

    fun open(target: String) {
        BaseElement.removeCachedPrefix(target)
        val activity = CcmdActivity.instance ?: return
        val page = Data()
        page.putString("target", target)
        activity.runOnUiThread { activity.navigateTo(page, "") }
    }

    companion object {
        private val instance = Navigator()

        @JvmStatic
        fun getInstance(): Navigator = instance
    }
}
