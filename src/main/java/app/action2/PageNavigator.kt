/*
 * Coordinates the end of app launch with page loading. Each loaded page is checked against the
 * launch target: the deep-link path when launch data has one, otherwise the project's default
 * page. When the needed pages are registered, fetch completion is broadcast. Otherwise a
 * LaunchAction waits on the missing page's status event. Every call posts the loaded page's own
 * status event last, which can fire such a waiting LaunchAction.
 */
package app.action2

import app.data.DataUtil
import app.log.EventBus

object PageNavigator {
  // Called once a page has loaded: finishes the launch on the default page or the
  // deep-link page, or waits for the page that is still missing.
  @JvmStatic fun navigateToPage(
    pageName: String,
    contentData: Data,
    connectionStatus: Boolean?,
    launchData: Data?
  ) {

    val project: Data? = contentData.getData("projectData")
    val pid: String = (if (launchData != null) DataUtil.getDeepLinkPath(launchData) else null) ?: ""

    if (project != null) {
      val defaultPagePath = DataUtil.getDefaultPage(project)

      if (pid.length == 0 && defaultPagePath.equals(pageName, ignoreCase = true)) {
        ContentRegistry.getInstance().broadcastFetchFinished(connectionStatus, launchData)
      }

      if (pid.length > 0 && pid.equals(pageName, ignoreCase = true)) {
        if (ContentRegistry.getInstance().hasComponent(pid)) {
          // A deep link still needs the default page registered before launch finishes. For
          // example, if pid "offers" has loaded but default "home" is not registered, the code
          // subscribes to home's status event.
          launchData?.putString("launchDeepLinkUri", pid)

          if(ContentRegistry.getInstance().hasComponent(defaultPagePath)){
            ContentRegistry.getInstance().broadcastFetchFinished(connectionStatus, launchData)
          }else{
            EventBus
              .subscribe("$defaultPagePath${ContentRegistry.defaultStatus}",
                LaunchAction(connectionStatus,
                  launchData, null
                )
              )
          }
        } else {
          EventBus
            .subscribe("$pid${ContentRegistry.defaultStatus}",
              LaunchAction(connectionStatus,
                launchData, null
              )
            )
        }
      }
    }
    EventBus.post("$pageName${ContentRegistry.defaultStatus}")
  }
}
