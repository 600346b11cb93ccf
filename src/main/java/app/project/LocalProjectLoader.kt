/*
 * Builds a project Data from the bundled Default_Page.json asset. It splits the asset into
 * projectData and componentData when the asset has a projectDetails section. Otherwise it stores
 * the whole parsed document as projectData.
 */
package app.project

import android.content.Context
import app.action2.Data
import app.data.TemplateUtils

class LocalProjectLoader {
    fun loadLocalProject(context: Context, filePath:String): Data? {
        try {
            val data = Data()
            val localProjectJson = TemplateUtils.readAssetFile("Default_Page.json", context)
            if (localProjectJson.isNotEmpty()) {
                val d = Data(localProjectJson)
                val projectDetailsData = d.getData("projectDetails")
                // Without a non-empty projectDetails section, the whole document becomes
                // projectData and no componentData key is set.
                if (projectDetailsData != null && !projectDetailsData.isEmpty()) {
                    val projectContent: Data = projectDetailsData.getData("projectContent")
                    val componentsData: Data = projectDetailsData.getData("components")
                    data.putData("projectData", projectContent)
                    data.putData("componentData", componentsData)
                } else {
                    data.putData("projectData", d)
                }
                data.putBoolean("dataChanged", true)
            }
            // An empty asset yields an empty Data with no dataChanged flag, while a
            // ProjectDataException yields null.
            return data
        } catch (e: ProjectDataException) {
            return null
        }
    }
}
