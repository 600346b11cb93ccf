package app.log

/**
 * Last status ("initialized", "waiting", "success", "failed", …) that each action command
 * reported, so a later action can tell whether an earlier request is still out or failed.
 */
class CallbackRegistry private constructor() {

    private val statuses = HashMap<String, String>()

    @Synchronized
    fun onStatus(action: String?, status: String?) {
        if (action == null) return
        if (status == null) statuses.remove(action.uppercase()) else statuses[action.uppercase()] = status
    }

    /** The last status of the command, or null when it never ran. */
    @Synchronized
    fun getStatus(action: String): String? = statuses[action.uppercase()]

    companion object {
        private val instance = CallbackRegistry()

        @JvmStatic
        fun getInstance(): CallbackRegistry = instance
    }
}
