package app.action2

import android.content.Context
import app.action.EligibilityTracker

/**
 * Runs before every API load that ApiActionManager starts: the action is handed to the
 * [EligibilityTracker], which records the domain events some actions stand for.
 */
class ActionHooks private constructor() {

    private var context: Context? = null

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun beforeLoad(loadData: Data) {
        EligibilityTracker.getInstance()?.trackAction(loadData.getString("actionName"))
    }

    companion object {
        private val instance = ActionHooks()

        @JvmStatic
        fun getInstance(): ActionHooks = instance
    }
}
