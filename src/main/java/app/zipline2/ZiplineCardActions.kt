package app.zipline2

import android.util.Base64
import app.action.ActionDispatcher
import app.action2.Data
import app.action2.DataStore
import app.loader.ActionFileLoader
import app.log.ActionCallback
import app.log.EventBus
import app.rewards.EmailAddressProvider
import app.zipline.EnrollmentFormHolder
import app.zipline.ZipLineDataHandler
import app.rewards.AccountFields
import com.quaridor.ccmd.ui.ActionHandler

/**
 * ZiplineCardActions
 *
 * Card actions provided by ZiplineCardActions.
 *
 */
class ZiplineCardActions() : AccountFields() {
	/**
	 * The address is read once, when this object is built; later changes to it are not picked up
	 * here.
	 */
	private val email: String? = EmailAddressProvider().emailAddress
	private val pinKey = "ZipLineCardData.pin"

	init {
		// These keys point the inherited key properties at the ZipLineCardData entries.
		setPrimaryAttributePath("ZipLineCardData.cardNumber")
		setSecondaryAttributePath("ZipLineCardData.cardType")
		setTertiaryAttributePath("ZipLineCardData.enrollmentStatus.Zipline")
	}

	/**
	 * Adds the member's ZipLine payment: the PIN typed on the page (ZipLinePinInput) is kept with
	 * the ZipLine card data, where the user token request reads it.
	 *
	 * @param data	Original data available to the action.
	 *
	 * @return The data unchanged, or null on a card error.
	 */
	fun validateData(data: Data): Data? {
		try {
			val card = DataStore.getInstance().getData("ZipLineCardData") ?: Data()
			card.setString("pin", data.getValueAsString("formData.ZipLinePinInput"))
			DataStore.getInstance().putDefault("ZipLineCardData", card)
		}
		catch (e: ZiplineCardException) {
			return null;
		}
		return data;
	}

	/**
	 * Shows reset pin page.
	 *
	 * Calls the end point ZIPLINEACHGETRESETPINHTML.
	 *
	 * @param action	Action invocation data, its load data is sent with the request.
	 *
	 * @return The action's load data
	 *
	 * @see fetchData
	 */
	fun showResetPinPage(action:ActionHandler):Data {
		fetchData(action.getActivity(), "ZIPLINEACHGETRESETPINHTML", action.loadData, ZipLineDataHandler())
		return action.loadData;
	}

	/**
	 * Gets users email address.
	 *
	 * @return A string containing the email address
	 **/
	fun getEmail():String?
	{
		return email
	}

	/**
	 * Shows enroll page.
	 *
	 * Stores the enrollment form HTML and reports success.
	 *
	 * @param action	Action invocation data.
	 *
	 * @return The action's load data
	 *
	 * @see onStatusChanged
	 */
	fun showEnrollPage(action:ActionHandler):Data {
		val data = Data()
		val html = EnrollmentFormHolder.builder.buildEnrollmentHtml()
		//encode to base 64
		data.putString("html", Base64.encodeToString(html.toByteArray(), Base64.NO_PADDING))
		// The HTML is stored before success is reported, so it is already in place when the status
		// change is handled.
		DataStore.getInstance().putDefault("ZiplineEnrollUserHTMLData", data)
		action.onStatusChanged("success")
		return action.loadData;
	}

	/**
	 * Gets pin key.
	 *
	 * @return The pin key
	 */
	fun getPinKey():String
	{
		return pinKey;
	}

	/**
	 * Replaces the Zipline ACH card.
	 *
	 * Calls the end point ZipLineACHReplaceCard.
	 *
	 * @param action	Action invocation data, its load data gets the "postParams" for the request
	 * @return The action's load data
	 *
	 * @see fetchData
	 *
	 * @see onStatusChanged
	 *
	 */
	fun replaceAchCard(action:ActionHandler):Data {
		// The email may be null when no address is available; it is passed on unchanged.
		ActionFileLoader.putParam(action.loadData, "postParams", "email", email)
		ActionFileLoader.putParam(action.loadData, "postParams", "oldcardnumber", getPrimaryValue())
		// The listener is registered before the request is sent, so the data-available event has a
		// handler when it fires.
		EventBus.register("ZipLineReplaceCardDataAvailable", ReplaceCardCommand(action))
		action.onStatusChanged("waiting")
		fetchData(action.getActivity(), "ZipLineACHReplaceCard", action.loadData, ZipLineDataHandler())
		return action.loadData;
	}

	/**
	 * Replaces the Zipline card.
	 *
	 * Calls the end point MWSREPLACEZIPLINECARD.
	 *
	 * @param action	Action invocation data, its load data gets the "postParams" for the request
	 * @return The action's load data
	 *
	 * @see fetchData
	 *
	 */
	fun replaceCard(action:ActionHandler):Data {
		ActionFileLoader.putParam(action.loadData, "postParams", "oldCardNumber", getPrimaryValue())
		ActionFileLoader.putParam(action.loadData, "postParams", "cardType", getSecondaryValue())
		ActionFileLoader.putParam(action.loadData, "postParams", "cardStatus", getTertiaryValue())
		EventBus.register("MWSReplaceCardDataAvailable", ReplaceCardResultCallback(action))
		fetchData(action.getActivity(), "MWSREPLACEZIPLINECARD", action.loadData, ZipLineDataHandler())
		return action.loadData;
	}

	/**
	 * Validates the ACH card.
	 *
	 * Calls the end point ZipLineACHValidateCard.
	 *
	 * @param action	Action invocation data, its load data gets the "postParams" for the request
	 *
	 * @return The action's load data
	 *
	 * @see fetchData
	 *
	 */
	fun validateAchCard(action:ActionHandler):Data {
		ActionFileLoader.putParam(action.loadData, "postParams", "email", email)
		fetchData(action.getActivity(), "ZipLineACHValidateCard", action.loadData, ZipLineDataHandler())
		return action.loadData
	}

	/**
	 * Handles the ZipLineReplaceCardDataAvailable event registered in replaceAchCard by starting
	 * the MWSREPLACEZIPLINECARD command.
	 */
	class ReplaceCardCommand : ActionCallback {
		/**
		 * invoked when the replace card data is available; starts the MWSREPLACEZIPLINECARD command
		 */
		override fun execute() {
			val command = Data()
			command.putString("cmd", "MWSREPLACEZIPLINECARD")
			// The new command runs on a clone of the original action rather than a fresh one.
			ActionDispatcher.cloneAction(action, command)
		}

		private var action: ActionHandler

		/*
		* Constructs a command to replace the card
		*
		* @param action original action handler to clone
		*/
		constructor(action:ActionHandler) {
			this.action = action
		}
	}

	/**
	 * Handles the MWSReplaceCardDataAvailable event and reports the outcome stored under
	 * "MWSReplaceCardData".
	 */
	class ReplaceCardResultCallback : ActionCallback {
		override fun execute() {
			try {
				val result =
					DataStore.getInstance().getData("MWSReplaceCardData")
				// A missing result, or any responseCode other than exactly "SUCCESS", reports
				// failure.
				if ((result != null) && (result.getValueAsString("responseCode") == "SUCCESS")) {
					action.onStatusChanged("success")
				} else {
					action.onStatusChanged("failed")
				}
			} catch (e: ZiplineCardException) {
			}
		}

		private var action: ActionHandler

		constructor(action:ActionHandler) {
			this.action = action
		}
	}
}
