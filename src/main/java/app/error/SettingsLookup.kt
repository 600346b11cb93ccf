/*
 * Reads a string by key from the SettingsData entry of the DataStore, giving null when that entry
 * or key is missing or a PageException is thrown.
 */
package app.error

import app.action2.DataStore
import app.functional.Transform

object SettingsLookup : app.functional.Transform<String, String?> {
    fun lookup(key: String): String? {
        return try {
            val settingsData = DataStore.getInstance().getData("SettingsData")
            settingsData?.getStringOr(key, null)
        } catch (ignored: PageException) {
            null
        }
    }

    /**
     * Lets the object serve as a Transform by delegating to lookup.
     */
    override fun apply(input: String): String? {
        return try {
            lookup(input )
        } catch (ignored: PageException) {
            null
        }
    }


}
