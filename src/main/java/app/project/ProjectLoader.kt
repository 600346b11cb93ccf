/*
 * Loads a project either from a URL or from strings saved in the default shared preferences. The
 * result is a Data holding projectData, componentData and a dataChanged flag. A non-empty URL
 * sends a GET request and parses its body. An empty URL rebuilds the project from the cached
 * strings and takes the change flag from the last pull response held by DataManager.
 */
package app.project

import android.content.Context
import android.preference.PreferenceManager
import android.text.TextUtils
import app.member.DataManager
import app.network.RequestManager
import api.ApiRequest
import api.ApiRequest.HttpMethod
import app.action2.Data
import app.data.DataUtil

class ProjectLoader {
    private val TAG: String? = ProjectLoader::class.java.simpleName
    /**
     * Always returns a non-null Data, which stays empty when the response body is empty or no
     * cached projectData is stored.
     */
    fun loadProject(context: Context, url:String): Data? {
        val sharedPreference = PreferenceManager.getDefaultSharedPreferences(context)
        var projectData = Data()
        var dataChanged = false
        if (!TextUtils.isEmpty(url)) {
            val request = ApiRequest(HttpMethod.GET)
            request.url = url
            request.addHeader("Content-Type", "application/json")
            val responseBody = RequestManager.getInstance().executeRequest(request)
            if (!TextUtils.isEmpty(responseBody)) {
                val response = Data(responseBody)
                val projectDetailsData = response.getData("projectDetails")
                if (projectDetailsData != null && !projectDetailsData.isEmpty()) {
                    val projectContent: Data = projectDetailsData.getData("projectContent")
                    val componentsData: Data = projectDetailsData.getData("components")
                    projectData.putData("projectData", projectContent)
                    projectData.putData("componentData", componentsData)
                } else {
                    // When the response lacks projectDetails, the raw response becomes
                    // projectData. componentData is borrowed from the default project only when
                    // that project has one.
                    var defaultProject = DataUtil.helper.loadDefaultProjectData(context)
                    projectData.putData("projectData", response)
                    if (defaultProject?.getData("componentData") != null) {
                        projectData.putData("componentData", defaultProject?.getData("componentData"))
                    }
                }
                // A downloaded project is always flagged as changed, whatever the pull response
                // says.
                projectData.putBoolean("dataChanged", true)
            }
        } else {
            val pullResponse = DataManager.getInstance().getPullResponse()
            // dataChanged stays false unless a successful pull response explicitly carries the
            // key.
            if (pullResponse != null && pullResponse.isSuccess() && pullResponse.has("dataChanged")) {
                dataChanged = pullResponse.getBooleanOrFalse("dataChanged")
            }
            // Only the presence of cached projectData is checked. componentData is parsed from
            // whatever string is stored, even an empty default.
            if (!TextUtils.isEmpty(sharedPreference.getString("projectData", ""))) {
                projectData.putData("projectData", Data(sharedPreference.getString("projectData", "")))
                projectData.putData("componentData", Data(sharedPreference.getString("componentData", "")))
                projectData.putBoolean("dataChanged", dataChanged)
            }
        }
        return projectData
    }
}
