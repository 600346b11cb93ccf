package app.cards

import app.action2.Data
import app.action2.DataStore

/**
 * Holds the member's payment cards of the last GETRETAILERCARDS response, each joined to its
 * participant of the payment card config (PaymentCardConfigData, built by
 * RewardDisplayFormats.buildCardConfig).
 */
object PaymentCardRegistry {

    private var paymentCards: List<Data> = ArrayList()

    /**
     * Gives each card derivedData.participant (the config participant whose udk is the card's
     * orgRetailerId, else its retailerId) and derivedData.singleSwipeToggleEnabled ("true" when
     * that participant shows the single swipe toggle and does not disable it), keeps the cards
     * and returns them.
     */
    fun serialize(cards: List<Data>): List<Data> {
        val participants = (DataStore.getInstance().getData("PaymentCardConfigData")
            ?.getDataListAtPath("derivedData.paymentCardConfig") ?: ArrayList()).mapNotNull { it.getData("participant") }
        for (card in cards) {
            val udk = card.getString("orgRetailerId").ifEmpty { card.getString("retailerId") }
            val participant = participants.firstOrNull { udk.isNotEmpty() && it.getString("udk") == udk }
            val derivedData = card.getData("derivedData") ?: Data()
            val toggleEnabled = participant != null &&
                participant.getString("singleSwipeToggleDisplay").equals("true", true) &&
                !participant.getString("singleSwipeToggleDisabled").equals("true", true)
            if (participant != null) derivedData.putData("participant", participant)
            derivedData.putString("singleSwipeToggleEnabled", toggleEnabled.toString())
            card.putData("derivedData", derivedData)
        }
        paymentCards = cards
        return cards
    }

    /**
     * Writes globalSingleSwipeToggleStatus into summary: "true" when there is a card with the
     * toggle enabled and every such card is opted in to single swipe, else "false".
     */
    fun normalize(summary: Data): Data {
        val enabled = paymentCards.filter { it.getValueAsString("derivedData.singleSwipeToggleEnabled") == "true" }
        val allOptedIn = enabled.isNotEmpty() &&
            enabled.all { it.getValueAsString("enrollmentStatus.SingleSwipe").equals("OptIn", true) }
        summary.putString("globalSingleSwipeToggleStatus", allOptedIn.toString())
        return summary
    }
}
