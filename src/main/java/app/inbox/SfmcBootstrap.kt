/*
 * Starts the Marketing Cloud push SDK from values in the current app configuration; if the
 * application id is still empty, it waits for a config-available event on the event bus, and that
 * event runs the same setup again. When the SDK reports success, InitStatusCallback reads the
 * stored user data and setIdentity commits the contact key and last name through the push module.
 * setIdentity also registers a LogoutEvent callback, which later uses retryInit to swap in a fixed
 * contact key. Separately, openCaseUi loads Salesforce case settings into the shared config
 * fields, configures the Case UI and launches the case publisher. buildHiddenFieldsMap reads those
 * shared fields only when the case SDK calls it back, so openCaseUi must run first.
 */
package app.inbox

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.action.ViewUtils
import app.action2.Data
import app.action2.DataStore
import app.data.TemplateUtils
import app.log.ActionCallback
import app.log.EventBus
import app.log.Logger
import com.quaridor.ccmd.ui.ActionHandler
import com.quaridor.ccmd.ui.CcmdActivity
import com.quaridor.shellfleet.R
import com.salesforce.android.cases.core.CaseClientCallbacks
import com.salesforce.android.cases.core.CaseConfiguration
import com.salesforce.android.cases.ui.CaseUI
import com.salesforce.android.cases.ui.CaseUIClient
import com.salesforce.android.cases.ui.CaseUIConfiguration
import com.salesforce.android.cases.ui.internal.features.publisher.CasePublisherActivity
import com.salesforce.android.service.common.utilities.control.Async
import com.salesforce.marketingcloud.MarketingCloudConfig
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions
import com.salesforce.marketingcloud.notifications.NotificationManager
import com.salesforce.marketingcloud.notifications.NotificationMessage
import com.salesforce.marketingcloud.sfmcsdk.InitializationStatus
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdkModuleConfig
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdkReadyListener
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleInterface
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleReadyListener
import java.util.HashMap
import java.util.Random

/* Bootstrap class for SFMC SDK initialization.
 * This is done after the App Configuration is loaded.
 */
class SfmcBootstrap {

    /*
        Contains the initialization status for the Marketing Cloud Sdk.
        If initialization is successful it sets the identity from the stored user data.
     */
    private object InitStatusCallback : Function1<InitializationStatus, Unit> {
        /**
         * Runs when SFMCSdk.configure reports its outcome; only statuses -1 and 1 are handled, and
         * any other value passes through with no action.
         */
        override fun invoke(initStatus: InitializationStatus) {
            // -1: initialization failed, 1: initialization succeeded
            if (initStatus.status == -1) {
                Logger.e("SFMC","Marketing Cloud initialization failed.  Continuing without Marketing Cloud.")
                return
            } else if (initStatus.status == 1) {
                Logger.d("SFMC_TAG", "SetIdentity after SFMC initialization success.")
                // Reads the profile stored under "UserData"; if it is null or empty, no identity
                // is set here.
                val dataStore = DataStore.getInstance()
                val userData = dataStore.getData("UserData")
                if ((userData != null) && !userData.isEmpty()) {
                    SfmcSetup.setIdentity(userData)
                }

                Logger.d("SFMC","Marketing Cloud initialization successful.")
                // Marketing Cloud SDK successfully initialized. Can now interact with the SFMC SDK.
            }
        }
    }


    companion object SfmcSetup {
        private val TAG = SfmcBootstrap::class.java.simpleName

        /**
         * Assigned on each openCaseUi call and read later by buildHiddenFieldsMap when the case
         * SDK invokes its callback; being lateinit, reading them before openCaseUi has assigned
         * them throws.
         */
        private lateinit var generalConfig: Data
        private lateinit var hiddenFieldsConfig: Data

        /**
         * Initializes Marketing Cloud SDK.
         * SDK will be initialized then set the identity.
         * If SFMC config is blank, it wil wait for AppConfig event.
         */
        @JvmStatic
        fun initSdk(application: Application) {

            val emptyData = Data()
            // Each value is resolved against empty local data, so only the CurrentAppConfig
            // entries can supply it.
            val applicationId = TemplateUtils.resolve("|~ CurrentAppConfig.SFMCApplicationId ~|", emptyData)
            val accessToken = TemplateUtils.resolve("|~ CurrentAppConfig.SFMCAccessToken ~|", emptyData)
            val senderId = TemplateUtils.resolve("|~ CurrentAppConfig.SFMCSenderId ~|", emptyData)
            val mcs = TemplateUtils.resolve("|~ CurrentAppConfig.SFMCMarketingCloudServerUrl ~|", emptyData)
            val mid = TemplateUtils.resolve("|~ CurrentAppConfig.SFMCMid ~|", emptyData)

            Logger.d("SFMC","sFMCApplicationId = ${applicationId}")
            // Logs only whether a token is present, never the token itself.
            Logger.d("SFMC","sFMCAccessToken set = ${!accessToken.isNullOrEmpty()}")
            Logger.d("SFMC","sFMCSenderId = ${senderId}")
            Logger.d("SFMC","sFMCMarketingCloudServerUrl = ${mcs}")
            Logger.d("SFMC","sFMCMid = ${mid}")

            // Only the application id decides whether setup runs; the token, sender id, server URL
            // and mid are passed on as resolved, even if empty.
            if (applicationId.isNotEmpty()) {
                // Configurations for Marketing Cloud SFMC SDK
                val moduleConfigBuilder = SFMCSdkModuleConfig.Builder()
                val marketingCloudConfigBuilder = MarketingCloudConfig.builder()
                marketingCloudConfigBuilder.setApplicationId(applicationId)
                marketingCloudConfigBuilder.setAccessToken(accessToken)
                marketingCloudConfigBuilder.setSenderId(senderId)
                marketingCloudConfigBuilder.setMarketingCloudServerUrl(mcs)
                marketingCloudConfigBuilder.setMid(mid)
                // Custom notification appearance
                val options = NotificationCustomizationOptions.create(
                    R.mipmap.ic_launcher,
                    ::createNotificationPendingIntent,
                    ::createNotificationChannel
                )

                marketingCloudConfigBuilder.setNotificationCustomizationOptions(options)
                marketingCloudConfigBuilder.setInboxEnabled(true)
                marketingCloudConfigBuilder.setAnalyticsEnabled(true)
                // With this flag the SDK holds back device registration until a contact key is
                // set, which happens in registerContact.
                marketingCloudConfigBuilder.setDelayRegistrationUntilContactKeyIsSet(true)

                // Set the MarketingCloudConfig in the Module Builder
                moduleConfigBuilder.setPushModuleConfig(marketingCloudConfigBuilder.build(application))

                // Configuration completes asynchronously; InitStatusCallback receives the result.
                SFMCSdk.configure(application, moduleConfigBuilder.build(), InitStatusCallback)
            }   else {
                Logger.d("SFMC","SFMCApplicationId not available. SFMC SDK not initialized. Will initialize when SFMC config available. ")
                //wait for AppConfiguration completion event
                EventBus.register("AppConfigurationSFMCConfigAvailable", ConfigAvailableCallback(application))
            }
        }

        private fun createNotificationPendingIntent(context: Context, message: NotificationMessage): PendingIntent? {

            // A random request code per notification keeps the PendingIntents of different
            // messages apart; Android treats intents with the same request code and target as one
            // PendingIntent, and FLAG_UPDATE_CURRENT would then overwrite the earlier extras.
            val uniqueRC: Int = Random().nextInt()

            val urlString = message.url()
            Logger.d("SFMC","PushNotification url = $urlString")

            // A message with a URL opens it through ACTION_VIEW, in whatever app handles that URI;
            // a message without one opens CcmdActivity; both paths tag launchFrom.
            return if (!urlString.isNullOrEmpty()) {
                val targetUrl = Uri.parse(urlString)
                val intent = Intent(Intent.ACTION_VIEW, targetUrl)
                intent.data = targetUrl
                intent.putExtra("launchFrom","PushNotification")
                // Apps targeting Android 12 or later must declare PendingIntent mutability, so
                // FLAG_IMMUTABLE is set on both paths.
                PendingIntent.getActivity(context, uniqueRC, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            } else {
                val intent = Intent(context, CcmdActivity::class.java)
                intent.putExtra("launchFrom","PushNotification")
                PendingIntent.getActivity(context, uniqueRC, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            }
        }

        private fun createNotificationChannel(context: Context, message: NotificationMessage): String {
            // Every message goes to the SDK's default channel; the message itself is not
            // consulted.
            return NotificationManager.createDefaultNotificationChannel(context)
        }

        /**
         * Configures the Salesforce Case UI with the hidden fields and opens the case publisher.
         *
         * @return the action's load data.
         */
        fun openCaseUi(action: ActionHandler, context: Context?): Data {
            // A null context skips all configuration and goes straight to the status check below.
            if (context != null) {

                // Overwrites the shared fields, so the hidden fields map reflects the settings
                // from the most recent call.
                generalConfig = ViewUtils.parsePageData("|~ StaticContent.SalesforceConfiguration.GeneralConfiguration.Settings ~|")
                hiddenFieldsConfig = ViewUtils.parsePageData("|~ StaticContent.SalesforceConfiguration.SalesforceHiddenFields.Settings ~|")
                val meshCommunityUrl = TemplateUtils.resolveAll("|~ CurrentAppConfig.salesforceCommunityURL ~|")
                val snapinActionName = TemplateUtils.resolveAll("|~ CurrentAppConfig.salesforceSnapinActionName ~|")

                // Returns early without setting any status, so the "failed" check below is not
                // reached when the community URL is empty.
                if (meshCommunityUrl.isEmpty()) {
                    return action.loadData
                }

                // If either settings block is empty, the Case UI is not opened and only the check
                // below can change the status.
                if (!generalConfig.isEmpty() && !hiddenFieldsConfig.isEmpty()) {

                    // The map is built when the case SDK invokes this callback, not at
                    // configuration time.
                    val clientCallbacks = CaseClientCallbacks {
                        buildHiddenFieldsMap()
                    }

                    val caseConfiguration = CaseConfiguration.Builder(meshCommunityUrl, snapinActionName)
                        .callbacks(clientCallbacks)
                        .build()

                    // Configuration is applied before the uiClient request below, so the client is
                    // created with this community URL and these callbacks.
                    CaseUI.with(context)
                        .configure(CaseUIConfiguration.create(caseConfiguration))
                    CaseUI.with(context)
                        .uiClient().onResult { async, client -> startCasePublisher(context, async, client) }
                        .onError(::onCaseError)
                        .onComplete(::onCaseComplete)
                    // Reports "success" as soon as the client request is issued, before the
                    // publisher activity has actually started.
                    action.onStatusChanged("success")
                }
            }

            // Marks failure only when no status has been set yet. For example, a null context on a
            // fresh action gives "failed", while an action already marked "success" keeps it.
            if (action.actionState.isEmpty()) {
                action.onStatusChanged("failed")
            }

            return action.loadData
        }

        private fun onCaseError(async: Async<*>, throwable: Throwable) {
        }

        private fun onCaseComplete(async: Async<*>) {
        }

        private fun buildHiddenFieldsMap() : MutableMap<String?, String?> {
            val map = HashMap<String?, String?>()

            // Empty values are dropped, except FP_Account_ID__c, which becomes "N/A". For example,
            // {FP_Account_ID__c:"", Origin:"Mobile", Note:""} yields {FP_Account_ID__c:"N/A",
            // Origin:"Mobile"}.
            for (key in hiddenFieldsConfig.keys()) {
                var value = hiddenFieldsConfig.getString(key)

                if (value.isEmpty()) {
                    value = if (key == "FP_Account_ID__c") "N/A" else ""
                }

                if (value.isNotEmpty()) {
                    map[key] = value
                }
            }

            return map
        }

        private fun startCasePublisher(context: Context, async: Async<*>, client: CaseUIClient) {
            val intent = Intent(context, CasePublisherActivity::class.java)
            // The context may not be an Activity, and starting an activity from a non-Activity
            // context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /**
         * Sets the user's account number as contact key in the SFMC SDK and
         * registers a callback for the logout event.
         *
         * @param userData   [Data] holding the logged in user's profile information.
         */
        fun setIdentity(userData: Data) {
            // Both fields are resolved from the given user data through the Local scope, not from
            // the app configuration.
            val accountNumber = TemplateUtils.resolve("|~ Local.accountNumber ~|", userData)
            val lastName = TemplateUtils.resolve("|~ Local.lastName ~|", userData)

            Logger.d("SFMC","accountNumber = $accountNumber")
            Logger.d("SFMC","LastName = $lastName")

            // Without an account number, neither a contact key nor a logout callback is set, so
            // with delayed registration the device stays unregistered.
            if (accountNumber.isNotEmpty()) {

                val sfmcSDKListener = SFMCSdkReadyListener { sfmcsdk ->
                    registerContact(accountNumber, lastName, sfmcsdk)
                }

                // The listener receives the SDK instance once it is available and then registers
                // the contact.
                SFMCSdk.requestSdk(sfmcSDKListener)

                // Each call with an account number adds another LogoutEvent callback; on logout it
                // leads to retryInit.
                EventBus.register("LogoutEvent", RetryCallback())

            } else {
                Logger.d("SFMC","account number is empty - not setting the contact key.")
            }
        }

        private fun registerContact(accountNumber:String, lastName:String, sfmcsdk: SFMCSdk) =
            sfmcsdk.mp(PushModuleReadyListener {
                // mp passes the push module once it is ready; the cast assumes it is the
                // MarketingCloudSdk implementation and throws ClassCastException otherwise.
                it as MarketingCloudSdk

                val registrationManager = it.registrationManager
                val editor = registrationManager.edit()
                // The contact key and the LastName attribute are set in one edit and applied by a
                // single commit, whose result is only logged.
                editor.setContactKey(accountNumber)
                editor.setAttribute("LastName", lastName)
                val status = editor.commit()
                Logger.d("SFMC","Registration Status = $status")
                val sdkState = it.sdkState
                // optJSONObject returns null for a missing key, so the safe call keeps logging
                // from throwing when there is no registration yet.
                val currentRegistration = sdkState.optJSONObject("RegistrationManager")?.optJSONObject("current_registration")
                Logger.d("SFMC","Current Registration = $currentRegistration")
                val otherDatastring: String = it.getSdkState().toString()
                // The SDK state is parsed into Data only to log its NotificationManager and
                // PushMessageManager sections.
                var dataObj = Data(it.getSdkState().toString())
                val notiDataObj = dataObj.getData("NotificationManager")
                var pshDataObj = dataObj.getData("PushMessageManager")
                Logger.d("SFMC", "SDK state Notification Manager = : $notiDataObj")
                Logger.d("SFMC", "SDK state Push Message Manager = : $pshDataObj")

            })

        fun retryInit() {
            // Runs on logout: it waits for the SDK and then hands LogoutReadyListener to the push
            // module.
            SFMCSdk.requestSdk { mp -> registerLogoutListener(mp) }
        }

        /*
            Adds a push module callback that replaces the contact key on logout.
         */
        private fun registerLogoutListener(sfmcsdk: SFMCSdk) =
            sfmcsdk.mp(LogoutReadyListener)

        /**
         * One shared object is used for every logout, because it holds no state of its own.
         */
        object LogoutReadyListener : PushModuleReadyListener {
            /*
                Registers a dummy contact key in place of the logged out user's one.
             */
            override fun ready(sfmcsdk: PushModuleInterface) {

                sfmcsdk as MarketingCloudSdk

                val registrationManager = sfmcsdk.registrationManager
                val editor = registrationManager.edit()
                // The fixed key replaces the logged-out user's account number, so the device stops
                // being registered under that user.
                editor.setContactKey("000000")
                val status = editor.commit()
                Logger.d("SFMC","Logout Dummy Registration Status = $status")
                val sdkState = sfmcsdk.sdkState
                val currentRegistration = sdkState.optJSONObject("RegistrationManager")?.optJSONObject("current_registration")
                Logger.d("SFMC","Logout Dummy Registration = $currentRegistration")

                val otherDatastring: String = sfmcsdk.getSdkState().toString()
                // As in registerContact, the state is parsed only to log two of its sections.
                var dataObj = Data(sfmcsdk.getSdkState().toString())
                val notiDataObj = dataObj.getData("NotificationManager")
                var pshDataObj = dataObj.getData("PushMessageManager")
                Logger.i("SFMC", "Logout SDK state Notification Manager = : $notiDataObj")
                Logger.i("SFMC", "Logout SDK state Push Message Manager = : $pshDataObj")
            }
        }
    }

    /**
     * Holds the Application so the deferred event can run initSdk with the same instance.
     */
    class ConfigAvailableCallback(private val application: Application) : ActionCallback {
        override fun execute() {
            Logger.d("SFMC","SFMC config available now. Initializing SFMC SDK...")
            SfmcSetup.initSdk(application)
        }
    }

    /**
     * Connects LogoutEvent to retryInit, which moves the registration onto the fixed contact key.
     */
    class RetryCallback : ActionCallback {
        override fun execute() {
            SfmcSetup.retryInit()
        }
    }
}
