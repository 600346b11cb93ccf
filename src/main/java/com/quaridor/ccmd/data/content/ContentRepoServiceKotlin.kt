/*
 * Runs content loading as background work: enqueueFetch packs the repository type, remote URL and
 * launch data into an intent, and onHandleWork unpacks them and calls fetchContent. fetchContent
 * gets project data from createRepo, or from the bundled project data if that result is empty, and
 * passes it to loadContent. loadContent stores the data, clears the page cache, sets up the image
 * CDN, queues the app tasks on the EventBus and then builds elements through ContentRegistry. Two
 * traces bracket the steps: "FetchingContentJSON" covers the fetch, and "loadApplication" is
 * started just before loading.
 */
package com.quaridor.ccmd.data.content

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import app.log.EventBus
import app.fonts.ImageCdn
import app.project.LocalProjectLoader
import app.project.ProjectLoader
import app.action2.ContentRegistry
import app.action2.Data
import app.action2.DataStore
import app.action2.PageCache
import app.data.DataUtil
import com.quaridor.ccmd.application.CcmdApplication

/**
 * Fetches the content repository in the background and loads it into the application.
 */
class ContentRepoServiceKotlin : JobIntentService() {

    /**
     * Set from applicationContext at the start of each job; fetchContent does nothing while it is
     * null, and createRepo's non-null assertions depend on it being set first.
     */
    private var context: Context? = null

    private val tag = ContentRepoServiceKotlin::class.java.simpleName

    @Override
    override fun onHandleWork(intent: Intent) {
        context = applicationContext
        // Intents with any other action are ignored, and a job missing the repo type or URL extra
        // also does nothing.
        if (ACTION_FETCH_CONTENT == intent.action) {
            val repoType = intent.getStringExtra(EXTRA_REPO_TYPE)
            val remoteUrl = intent.getStringExtra(EXTRA_REMOTE_URL)
            val launchData = intent.getStringExtra(EXTRA_LAUNCH_DATA)
            if (repoType != null && remoteUrl != null) {
                fetchContent(repoType, remoteUrl, Data(launchData))
            }
        }
    }

    private fun fetchContent(repoType: String, remoteUrl: String, launchData: Data) {
        if (context != null) {
            val _app = application as CcmdApplication
            _app.startTrace("FetchingContentJSON")
            // The dataChanged flag comes from the loader's result and is false when that key is
            // absent.
            var data: Data = createRepo(repoType, remoteUrl)
            //Determine if the data changed or not
            var dataChanged: Boolean = data.getBooleanOrFalse("dataChanged")
            //If data is empty, load the default data instead
            if (data.isEmpty()) {
                data = DataUtil.helper.loadProjectData(applicationContext)
                // Fallback data is always reported as changed, whatever the loader returned.
                dataChanged = true
            }
            // The fetch trace is stopped before the load trace starts, so the two timings do not
            // overlap.
            _app.stopTrace("FetchingContentJSON")
            _app.startTrace("loadApplication")
            //Load the content
            loadContent(data, dataChanged, launchData)
        }
    }

    /**
     * The repoType must match "RepoTypeLocal" or "RepoTypeRemote" exactly. Any other value, or a
     * loader that fails, returns an empty Data.
     */
    private fun createRepo(repoType: String, remoteUrl: String): Data {
        if (repoType == "RepoTypeLocal") {
            return LocalProjectLoader().loadLocalProject(context!!, "") ?: Data()
        } else if (repoType == "RepoTypeRemote") {
            return ProjectLoader().loadProject(context!!, remoteUrl) ?: Data()
        }
        return Data()
    }

    private fun loadContent(data: Data, dataChanged: Boolean, launchData: Data) {
        //Start the process of loading this data into a datastore
        DataStore.getInstance().put("ContentRepoData", data, "no")

        //Refresh the page cache
        PageCache.getInstance()!!.clear()

        //Initialize the ImageCDN Client
        ImageCdn.init(applicationContext)

        //Queue the app tasks
        val formatsKey = "AppFormats${ContentRegistry.defaultStatus}"
        // Each key is a fixed prefix followed by ContentRegistry.defaultStatus, so the same task
        // name is queued under a different key for each status value.
        EventBus.enqueue(formatsKey, DataUtil.FormatsLoadTask())
        val stylesKey = "AppStyles${ContentRegistry.defaultStatus}"
        EventBus.enqueue(stylesKey, DataUtil.StylesLoadTask())
        val cdnKey = "AppImageCDN${ContentRegistry.defaultStatus}"
        EventBus.enqueue(cdnKey, DataUtil.ImageCdnTask(applicationContext))
        val extKey = "ExternalizedCode${ContentRegistry.defaultStatus}"
        EventBus.enqueue(extKey, DataUtil.ExternalizedCodeTask())

        //Create all elements
        ContentRegistry.getInstance().createElements(data, dataChanged, launchData)
        // Launch actions are persisted only after createElements has been called with the launch
        // data.
        DataUtil.helper.persistLaunchActions()
    }

    companion object {
        private const val ACTION_FETCH_CONTENT =
            "com.quaridor.ccmd.data.action.FETCH_CONTENT"

        private const val EXTRA_REPO_TYPE =
            "com.quaridor.ccmd.data.extra.REPO_TYPE"

        private const val EXTRA_REMOTE_URL =
            "com.quaridor.ccmd.data.extra.REMOTE_URL"

        private const val EXTRA_LAUNCH_DATA =
            "com.quaridor.ccmd.data.extra.LAUNCH_DATA"

        /** JobIntentService job id for content fetching. */
        private const val jobId = 2002

        /**
         * launchData travels in the intent as its toString form, and onHandleWork rebuilds it by
         * passing that string to Data.
         */
        fun enqueueFetch(
            context: Context,
            repoType: String,
            remoteUrl: String,
            launchData: Data,
        ) {
            val intent = Intent().apply {
                action = ACTION_FETCH_CONTENT
                putExtra(EXTRA_REPO_TYPE, repoType)
                putExtra(EXTRA_REMOTE_URL, remoteUrl)
                putExtra(EXTRA_LAUNCH_DATA, launchData.toString())
            }
            // Every fetch is queued with this class and the same job id, 2002.
            JobIntentService.enqueueWork(
                context,
                ContentRepoServiceKotlin::class.java,
                jobId,
                intent,
            )
        }
    }
}
