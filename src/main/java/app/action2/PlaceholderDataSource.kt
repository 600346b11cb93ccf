package app.action2

import app.auth.AuthHeaderProvider

class PlaceholderDataSource : ActionResolver {

    override fun resolveValue(loadData: Data, response: String): String? {
        try {
            val raw: Data = Data(response)

            // An empty parsed response becomes an empty string; a DataSourceException while
            // parsing gives null.
            return if (raw.isEmpty()) {
                ""
            } else {
                raw.toString()
            }

        } catch (e: DataSourceException) {
            return null
        }
    }

    override fun isEnabled(): Boolean {
        try {

            TODO("Not yet implemented")
        } catch (e: DataSourceException) {
            return false
        }
    }
    override fun normalizePath(path: String): String? {
        try {

            TODO("Not yet implemented")
        } catch (e: DataSourceException) {
            return null
        }
    }
    override fun buildNode(actionName: String, data: Data): Data? {
        try {

            // Returns the node data unchanged.
            return data
        } catch (e: DataSourceException) {
            return null
        }
    }
    override fun getContext(): AuthHeaderProvider? {
        try {

            TODO("Not yet implemented")
        } catch (e: DataSourceException) {
            return null
        }
    }
}
