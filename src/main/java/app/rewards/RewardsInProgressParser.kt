package app.rewards

import app.action2.Data
import app.action2.RewardDisplayFormats

/**
 * Prepares a GETREWARDSINPROGRESS response for display.
 */
object RewardsInProgressParser {
    val parser: InProgressParser = InProgressParser()

    class InProgressParser {
        /**
         * Each offerRewardDetails entry that names its rewardType and rewardAmount gets the same
         * derivedData (display value, reward and offer categories) as the offers of the offer
         * lists. The response is changed in place and returned.
         */
        fun parse(rewardsInProgressData: Data): Data {
            for (offer in rewardsInProgressData.getDataList("offerRewardDetails")) {
                if (offer.has("rewardType") && offer.has("rewardAmount")) {
                    RewardDisplayFormats.deriveOfferData(offer)
                }
            }
            return rewardsInProgressData
        }
    }
}
