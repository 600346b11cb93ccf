/*
 * Connects Branch session start to the splash screen. handleIntent must run first: it stores the
 * splash activity and the incoming intent, then starts a Branch session whose callback reads both.
 * The callback decides which URI to report. It persists Branch referring params when Branch
 * answers without error, and passes a Data report to the splash screen. It then drops the splash
 * reference, so later callbacks report nothing until handleIntent sets it again. The other methods
 * create, log out, re-initialise or set the identity on the shared Branch instance.
 */
package app.action2

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import app.data.DataUtil
import app.data.TemplateUtils
import app.log.Logger
import com.quaridor.ccmd.application.CcmdApplication
import com.quaridor.ccmd.ui.SplashActivity
import com.quaridor.shellfleet.R
import org.json.JSONObject
import io.branch.referral.Branch
import io.branch.referral.BranchError

class DeepLinkHandler {

  companion object {

    lateinit var intent: Intent

    private var splashActivity: SplashActivity? = null

    // Branch session result: stores the referring params and hands the resolved
    // deep link to the waiting splash screen.
    private val deepLinkCallback = Branch.BranchReferralInitListener { obj: JSONObject?, error: BranchError? ->
      try {
        var redirectUri: Uri? = intent.data
        // Branch params replace the intent URI only when there is no URI, or its host is "open" or
        // the configured app-link host. Any other URI is reported unchanged.
        if (redirectUri == null || redirectUri.host.equals("open", ignoreCase = true) ||
          redirectUri.host.equals(
            splashActivity?.resources?.getString(R.string.branch_app_link_host),
            ignoreCase = true
          )
        ) {
          if (error == null) {
            val application = CcmdApplication.getInstance()!!
            application.setBranchInitialized(true)
            val referringData = Data(obj)
            DataStore.getInstance()
              .put("Internal_BranchReferringParamData", referringData, "persist")
            DataUtil.persistBranchParams(referringData)

            // A referring payload without a $deeplink key leaves no URI, so the splash screen gets
            // an empty report.
            redirectUri = if (obj!!.has("\$deeplink")) {
              Uri.parse(obj.optString("\$deeplink"))
            } else {
              null
            }
          } else {
            Logger.d(javaClass.name, "Branch Error : ${error.message}")
            redirectUri = null
          }
        }
        val branchReportData = Data("{}")
        redirectUri?.let {
          branchReportData.putString("launchDeepLinkUri", it.toString())
        }
        splashActivity?.onLaunchDataReady(branchReportData)
        splashActivity = null
      } catch (e: ApiException) {
      }
    }

    fun initialize(application: Application) {
      try {
        Branch.getAutoInstance(application)
      } catch (e: ApiException) {
      }
    }

    @JvmStatic
    fun handleIntent(activity: SplashActivity, intent: Intent) {
      setSplashActivity(activity)
      // Stored before the session starts so the callback, which may fire later, reads this intent.
      this.intent = intent
      Branch.sessionBuilder(activity).withCallback(deepLinkCallback).withData(intent.data).init()
    }

    fun clearSession() {
      try {
        Branch.getInstance().logout()
      } catch (e: ApiException) {
      }
    }

    @JvmStatic
    fun stopSession(activity: Activity) {
      try {
        Branch.sessionBuilder(activity).reInit()
      } catch (e: ApiException) {
      }
    }

    fun setSplashActivity(activity: SplashActivity?) {
      splashActivity = activity
    }

    fun identifyUser(userData: Data) {
      val userNumber = if (Integer.parseInt("0") != 0) null
      else {
        TemplateUtils.resolve("|~ Local.accountNumber ~|", userData)
      }

      Branch.getInstance().setIdentity(userNumber!!)
    }
  }
}
