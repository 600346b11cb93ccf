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

            // Not the ZipLine resolver, so requests keep their member session.
            return false
        } catch (e: DataSourceException) {
            return false
        }
    }
    override fun normalizePath(path: String): String? {
        try {

            // The endpoint is used as it is.
            return path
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

            // No auth provider of its own; requests take the default auth headers.
            return null
        } catch (e: DataSourceException) {
            return null
        }
    }
}
