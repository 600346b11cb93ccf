/*
 * Resolves the user's email from stored user data, and resets member state. initialize clears
 * cached member data, the tokens and UserData, then subscribes UserDataUpdateTask to the
 * "UserDataUpdate" event. When that event fires, the task reads the current UserData from
 * DataStore and passes it to saveUserData. saveUserData identifies the user to DeepLinkHandler and
 * then to SfmcBootstrap.
 */
package app.rewards

import app.action2.Data
import app.action2.DataStore
import app.action2.DeepLinkHandler
import app.inbox.SfmcBootstrap
import app.log.ActionCallback
import app.log.EventBus
import app.log.Logger

class EmailAddressProvider : BaseRequest() {
    /**
     * This is a path into the stored UserData object, not a literal email value; parseAttribute
     * wraps it so it is resolved as a template expression.
     */
    private var emailAddressPath = "UserData.emailAddress"

    /**
     * The result is null when resolution throws BaseElement, and otherwise the resolved string.
     */
    val emailAddress: String?
        get() {
            return try {
                parseAttribute(emailAddressPath)
            } catch (e: BaseElement) {
                null
            }
        }

    class UserDataUpdateTask : ActionCallback {
        override fun execute() {
            Logger.debug("SFMC_TAG", "SetSDKIdentityTask")
            val dataStore = DataStore.getInstance()
            // UserData is read when the event fires, not when the task is subscribed, so it
            // reflects whatever was stored since initialize set it to null.
            val userData = dataStore.getData("UserData")
            UserDataInitializer.saveUserData(userData)
        }
    }

    companion object UserDataInitializer {

        /**
         * Clears the cached member data and nulls the tokens and UserData. It then subscribes
         * UserDataUpdateTask, so the next "UserDataUpdate" event (the next login or sign-up) passes
         * the current UserData to the deep-link helper and SfmcBootstrap.
         */
        fun initialize() {
            val dataStore = DataStore.getInstance()
            dataStore.removePreference("MemberAttributesData")
            dataStore.removePreference("MemberBalanceData")
            dataStore.removePreference("RewardsInProgressData")
            dataStore.removePreference("TransactionsHistoryData")
            dataStore.removePreference("EarnedRewardsData")
            dataStore.removePreference("MemberBalanceDetailsData")
            dataStore.removePreference("RetailerCardsData")
            dataStore.removePreference("CheckInSubmission")

            dataStore.put("ApiAccessTokenContainer", null, "secure")
            dataStore.put("MemberAccessTokenContainer", null, "secure")

            dataStore.put("UserData", null, "secure")

            EventBus.subscribe("UserDataUpdate", UserDataUpdateTask())

            dataStore.put("Internal_BranchReferringParamData", null, "persist")
            DeepLinkHandler.clearSession()
        }

        fun saveUserData(userData: Data) {
            DeepLinkHandler.identifyUser(userData)
            SfmcBootstrap.setIdentity(userData)
        }
    }
}
