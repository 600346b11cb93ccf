package app.zipline

import app.action2.DataStore
import app.action2.Data

/**
 * Keeps the ZipLine payment auth token (SessionID and Token) and the enrolled ZipLine card in the DataStore.
 */
object PaymentAuthHolder {
    val manager: PaymentAuthManager = PaymentAuthManager()

    class PaymentAuthManager {
        fun handleAction(actionName: String, data: Data): Data? {
            // Only ZipLineGetTransactionToken saves a token. Every action returns its input data.
            if (actionName == "ZipLineGetTransactionToken") {
                return saveAuthToken(data)
            }
            return data
        }

        /**
         * Finds the card enrolled in Zipline and stores it (or null if there is none).
         */
        fun storeEnrolledCard(data: Data) {
            var cardData: Data? = null
            // Every card is checked, so if several list Zipline in enrollmentStatus, the last one
            // is stored. With none, null is stored and replaces any earlier card.
            for (cardObj in data.getDataList("cards")) {
                val status = cardObj.getData("enrollmentStatus")
                if (status != null && !status.isEmpty && status.has("Zipline")) {
                    cardData = cardObj
                }
            }
            DataStore.getInstance().putDefault("ZipLineCardData", cardData)
        }

        private fun saveAuthToken(data: Data): Data? {
            // Existing token data is reused, so a response carrying only SessionID or only Token
            // keeps the other stored value.
            var payAuthDataStore = DataStore.getInstance().getData("ZipLinePaymentAuthTokenData")
            if (payAuthDataStore == null || payAuthDataStore.isEmpty) {
                payAuthDataStore = Data()
            }
            if (data.has("SessionID")) {
                payAuthDataStore!!.setValue("SessionID", data.getString("SessionID"))
            }
            if (data.has("Token")) {
                payAuthDataStore!!.setValue("Token", data.getString("Token"))
            }
            DataStore.getInstance().putDefault("ZipLinePaymentAuthTokenData", payAuthDataStore)
            return data
        }
    }
}
