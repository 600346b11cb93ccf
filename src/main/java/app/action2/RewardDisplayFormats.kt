/*
 * Turns raw offer, member, card-configuration and retailer-card payloads into display-ready Data,
 * mostly by writing a derivedData section into the payload it was given. All behaviour lives in a
 * companion object whose init fills a table of display templates keyed by offer dimensions joined
 * with double underscores. deriveOfferData sorts an offer into those dimensions, stores them,
 * builds the key and resolves the matching template. aggregateAttributeRewards reads the
 * dimensions that deriveOfferData stored to find its own template. Card configuration is grouped
 * per participant, and retailer cards either trigger a sync action or get processed cards
 * attached; balance and in-progress parsing delegate elsewhere and turn a StateException into
 * null.
 */
package app.action2

import android.text.TextUtils
import app.action.ActionDispatcher
import app.cards.PaymentCardRegistry
import app.data.TemplateUtils
import api.ApiRequest
import app.network.RequestManager
import app.rewards.RewardBalanceProcessor
import app.rewards.RewardsInProgressParser

/**
 * Has no instance state; every member is on the companion, so callers use the class name directly.
 */
class RewardDisplayFormats {

    /**
     * Its maps are process-wide, so every caller shares the same template table.
     */
    companion object OfferRules {

        /**
         * Maps a key built from offer dimensions to a display template. Text between |~ and ~| is
         * filled by TemplateUtils.resolve from the Data passed with the template.
         */
        private val displayFormats = mutableMapOf<String,String>()

        private val cardConfigs = mutableMapOf<String,Data>()

        /**
         * Runs once, the first time the companion is touched, so the table is full before any
         * method below reads it.
         */
        init {
            populateDisplayFormats()
        }

        private fun populateDisplayFormats(){

            // Key layout is
            // rewardType__visitType__offerType__productGroupType__productRewardCategory, the same
            // order deriveOfferData uses to build its lookup key.
            displayFormats["AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW"] = "SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|"
            displayFormats["AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW"] = "Buy |~ Local.products[0].requiredunits ~|, SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|"
            displayFormats["AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW"] = "SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|"
            displayFormats["AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW"] = "SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|"
            displayFormats["AMT_OFF__SINGLE_VISIT__BASKET_OFFER"] = "SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|"
            // Every 100 percent offer shows FREE, whatever its group type or unit rule.
            displayFormats["PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW"] = "FREE"
            displayFormats["PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW"] = "FREE"
            displayFormats["PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW"] = "FREE"
            displayFormats["PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW"] = "FREE"
            displayFormats["PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE__SAME_REQ_REW"] = "FREE"
            displayFormats["PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE__DIFF_REQ_REW"] = "FREE"
            displayFormats["PERCNT_OFF_100__SINGLE_VISIT__BASKET_OFFER"] = "FREE"
            // PERCNT_OFF_1_99 has no multiple-product-group entries and PERCNT_OFF_0 has none at
            // all. Those offers get no match and fall back to DEFAULT.
            displayFormats["PERCNT_OFF_1_99__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW"] = "|~ Local.rewardAmount ~|% OFF"
            displayFormats["PERCNT_OFF_1_99__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW"] = "Buy |~ Local.products[0].requiredunits ~|, Get |~ Local.products[0].rewardunits ~| for |~ Local.rewardAmount ~|% OFF"
            displayFormats["PERCNT_OFF_1_99__SINGLE_VISIT__BASKET_OFFER"] = "|~ Local.rewardAmount ~|% OFF"
            displayFormats["TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW"] = "|~ Local.products[0].rewardunits ~| for |~ Local.rewardAmount FORMAT_CURRENCY ~|"
            displayFormats["TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW"] = "Buy |~ Local.products[0].requiredunits ~|, Get |~ Local.products[0].rewardunits ~| for |~ Local.rewardAmount FORMAT_CURRENCY ~|"
            displayFormats["TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW"] = "Deal Price : |~ Local.rewardAmount FORMAT_CURRENCY ~|"
            displayFormats["TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW"] = "Deal Price : |~ Local.rewardAmount FORMAT_CURRENCY ~|"
            displayFormats["CPG__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW"] = "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal"
            displayFormats["CPG__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW"] = "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal"
            displayFormats["CPG__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW"] = "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal"
            displayFormats["CPG__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW"] = "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal"
            displayFormats["CPG__SINGLE_VISIT__BASKET_OFFER"] = "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal"
            displayFormats["POINTS__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW"] = "|~ Local.rewardAmount ~| PTS"
            displayFormats["POINTS__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW"] = "|~ Local.rewardAmount ~| PTS"
            displayFormats["POINTS__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW"] = "|~ Local.rewardAmount ~| PTS"
            displayFormats["POINTS__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW"] = "|~ Local.rewardAmount ~| PTS"
            displayFormats["POINTS__SINGLE_VISIT__BASKET_OFFER"] = "|~ Local.rewardAmount ~| PTS"
            // Matched only when the incoming rewardType is already LOW_AMT or HIGH_AMT, because
            // deriveOfferData passes non-percentage types through unchanged.
            displayFormats["LOW_AMT__SINGLE_VISIT__BASKET_OFFER"] = "FREE"
            displayFormats["HIGH_AMT__SINGLE_VISIT__BASKET_OFFER"] = "FREE"
            // Fallback template used by deriveOfferData when no key matches or the match is blank.
            displayFormats["DEFAULT"] = "See Details"
            // These keys carry the attributeRewardsDisplayValue prefix and are resolved against
            // the small template Data built in aggregateAttributeRewards, not against the offer.
            // That is why they name singleProduct* and aggregateRewardAmount instead of
            // products[0] and rewardAmount.
            displayFormats["attributeRewardsDisplayValue__TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW"] = "|~ Local.singleProductRewardUnits ~| for |~ Local.aggregateRewardAmount FORMAT_CURRENCY ~|"
            displayFormats["attributeRewardsDisplayValue__TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW"] = "Buy |~ Local.singleProductRequiredUnits ~|, Get |~ Local.singleProductRewardUnits ~| for |~ Local.aggregateRewardAmount FORMAT_CURRENCY ~|"
            displayFormats["attributeRewardsDisplayValue__TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW"] = "Deal Price : |~ Local.aggregateRewardAmount FORMAT_CURRENCY ~|"
            displayFormats["attributeRewardsDisplayValue__TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW"] = "Deal Price : |~ Local.aggregateRewardAmount FORMAT_CURRENCY ~|"
        }

        /**
         * Delegates to RewardBalanceProcessor and reports a StateException as null, so callers
         * must handle a null result.
         */
        fun parseBalance(balanceData: Data) : Data?{
            return try{
                RewardBalanceProcessor.enrichBalanceData(balanceData)
            } catch (se: StateException){
                null
            }
        }

        /**
         * Builds derivedData.tiers, a map from participantId to that participant's attributes,
         * from the memberAttributes list. It also writes the result back into the same input
         * object, which it returns. Input without memberAttributes is returned untouched.
         */
        fun normalizeMemberAttributes(memberAttributesData: Data): Data{

            if(!memberAttributesData.has("memberAttributes")){
                return memberAttributesData
            }

            // Works on a copy made by serialising and reparsing, so the loop reads the original
            // list while results go into the input object.
            val retData = Data(memberAttributesData.toString())
            val derivedData = retData.getData("derivedData") ?: Data()
            val tiers = Data()

            // Entries without a participantId are skipped entirely.
            for (tier in retData.getDataList("memberAttributes")){
                if(tier.getString("participantId") == null){
                    continue
                }
                val tierMap = Data(tier.toString())
                // Only the first progress entry is kept, stored as nextStatus, and the details
                // block is dropped from the stored map whether or not it existed.
                if(tier.getData("details") != null){
                    val details = tier.getData("details")
                    tierMap.putData("nextStatus", details.getDataList("progress")[0])
                }
                tierMap.remove("details")

                var participantId = tier.getString("participantId")
                val name = tier.getString("name")
                val status = tier.getString("status")

                // A name/status pair is added only when all three fields are non-empty. For
                // example, name "gold" with status "active" adds gold -> {status: active} under
                // that participant.
                if(participantId.isNotEmpty() && name.isNotEmpty() && status.isNotEmpty()){
                    // Merge what is already known for this participant
                    if(tiers.has(participantId)){
                        // When the participant was seen earlier, the map already stored for it is
                        // copied into this one before the new name entry is added. The entry
                        // stored last then carries what earlier entries contributed.
                        tierMap.copyFrom(tiers.getData(participantId))
                    }
                    val statusMap = Data()
                    statusMap.putString("status", status)
                    tierMap.putData(name, statusMap)
                }

                // The map is stored even when name or status is empty, replacing any earlier map
                // for the same participant.
                if(participantId.isNotEmpty()) {
                    tiers.putData(participantId, tierMap)
                }
            }


            // derivedData comes from the copy, or is new, and it replaces derivedData on the input
            // object.
            derivedData.putData("tiers", tiers)
            memberAttributesData.putData("derivedData", derivedData)

            // Caps purchaseBalance in nextStatus of the tier keyed 12805 at 6. For example, a
            // stored 9 becomes "6", while 4 is left as is; an empty value skips the check.
            val purchaseBalance = memberAttributesData.getValueAsString("derivedData.tiers.12805.nextStatus.purchaseBalance")
            if(purchaseBalance.isNotEmpty()) {
                if (purchaseBalance.toInt() > 6) {
                    memberAttributesData.setString("derivedData.tiers.12805.nextStatus.purchaseBalance", "6")
                }
            }

            return memberAttributesData

        }

        /**
         * Sums attributeRewards amounts per tag and stores them under derivedData in ascending and
         * descending order. Each sum gets its own resolved display string when a template exists
         * for the offer's derived dimensions. The input is returned early and unchanged when
         * attributeRewards, the list or derivedData is missing.
         */
        fun aggregateAttributeRewards(offerData: Data) : Data{

            // If data set has no attributeRewards, nothing is needed.
            if(!offerData.has("attributeRewards")){
                return offerData
            }

            // If multiple product groups + different Reward Type, nothing is needed.
            var productGroupType = offerData.getValueAsString("derivedData.productGroupType")
            if("MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE".equals(productGroupType, ignoreCase = true)){
                return offerData
            }

            // Get Attribute Rewards
            val aList = offerData.getDataListAtPath("attributeRewards") ?: return offerData

            // Get derived data
            val derivedData = offerData.getData("derivedData") ?: return offerData

            // Aggregate Awards
            val mapAwards = mutableMapOf<String, Double>()
            // Amounts are summed per tag. For example, A 1.5, A 2.0 and B 1.0 give A 3.5 and B
            // 1.0. A missing tag still groups under whatever getString returns for it.
            for(aAward in aList){
                val key = aAward.getString("tag")
                val value = aAward.getDouble("rewardAmount")

                if(mapAwards.containsKey(key)){
                    mapAwards[key] = mapAwards[key]!! + value
                } else{
                    mapAwards[key] = value
                }
            }

            // Rebuilds the five-part key from values deriveOfferData stored and prefixes it. For
            // example,
            // attributeRewardsDisplayValue__TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW
            // resolves to "|~ Local.singleProductRewardUnits ~| for |~ Local.aggregateRewardAmount
            // FORMAT_CURRENCY ~|".
            val aggKey = "attributeRewardsDisplayValue" + "__" + offerData.getValueAsString("derivedData.offerRewardCategory") + "__" + offerData.getValueAsString("derivedData.visitType") + "__" + offerData.getValueAsString("derivedData.offerType") + "__" + offerData.getValueAsString("derivedData.productGroupType") + "__" + offerData.getValueAsString("derivedData.productRewardCategory")
            val aggKeyDisplayValue = displayFormats[aggKey]

            // Put Aggregated Award List
            val aggrRewardDataList = mutableListOf<Data>()

            // Template
            val template = Data()
            // Unit counts come from the first product only and are the same for every tag.
            template.putString("singleProductRequiredUnits", offerData.getValueAsString("products[0].requiredunits"))
            template.putString("singleProductRewardUnits", offerData.getValueAsString("products[0].rewardunits"))

            // Add all aggregated rewards to a list
            for((key,value) in mapAwards){
                val aggAward = Data()
                aggAward.putString("tag", key)
                aggAward.putDouble("aggregateRewardAmount", value)

                // To enable resolving all aggregate keys
                template.putDouble("aggregateRewardAmount",value)

                // Populate the display value per-reward
                if(!(aggKeyDisplayValue == null || aggKeyDisplayValue.isBlank())){
                    // Resolution happens inside the loop, right after aggregateRewardAmount is
                    // overwritten, so each tag's string uses its own sum. When there is no
                    // template or it is blank, the entry simply has no display value.
                    aggAward.putString("attributeRewardsDisplayValue", TemplateUtils.resolve(aggKeyDisplayValue, template))
                }

                aggrRewardDataList += aggAward
            }
            // Sorted by sum, smallest first. In the example, B 1.0 comes before A 3.5, and the
            // descending list is the same list reversed.
            val aggrRewardDataList2 = aggrRewardDataList.sortedWith(compareBy { it.getDouble("aggregateRewardAmount") })

            // Put the aggregated lists
            derivedData.putDataList("aggrAttributeRewardsAscending", aggrRewardDataList2)
            derivedData.putDataList("aggrAttributeRewardsDescending", aggrRewardDataList2.reversed())

            // Put derived in the original data set
            offerData.putData("derivedData", derivedData)

            return offerData
        }

        /*
            VisitType LOOKUP :
            SINGLE_VISIT
            MULTIPLE_VISIT

            OFFER_REWARD_TYPE
            PERCNT_OFF
            AMT_OFF
            POINTS
            CPG
            TARGET_PRC
            TARGET_PRC_x

            OFFER_TYPE
            BASKET_OFFER
            PRODUCT_OFFER

            PRODUCT_GROUP_TYPE
            MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE
            MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE
            SINGLE_PRODUCT_GROUP

            PRODUCT_REWARD_CATEGROY
            SAME_REQ_REW
            DIFF_REQ_REW
         */
        fun deriveOfferData(offerData: Data) : Data{

            // Visit type is always SINGLE_VISIT, so MULTIPLE_VISIT never appears in a key.
            val visitType = "SINGLE_VISIT"

            // rewardType is required; when it is absent the !! throws a NullPointerException
            // before anything is written.
            var offerRewardType = offerData.getString("rewardType")!!
            var offerType = ""
            var productGroupType = ""
            var productRewardCategory = ""
            var offerRewardDisplayCategory = ""

            // The products value is read as a string and parsed as an integer count. When empty it
            // becomes -1, which takes the basket branch.
            val products = if(!offerData.getValueAsString("products").isNullOrEmpty()) offerData.getValueAsString("products").toInt() else -1
            // A missing rewardAmount counts as 0.0. That matters below, where 0.0 makes a
            // percentage offer PERCNT_OFF_0.
            val rewardAmount = if(!offerData.getValueAsString("rewardAmount").isNullOrEmpty()) offerData.getValueAsString("rewardAmount").toDouble() else 0.0

            // Any positive count is a product offer; zero or -1 makes it a basket offer.
            if (products > 0){
                offerType = "PRODUCT_OFFER"

                if(products == 1){
                    productGroupType = "SINGLE_PRODUCT_GROUP"

                    // 4TH DIMENSION
                    // REQUIREDUNITS == 1 and REWARDUNITS = 1 ( SAME_REQ_REW ); REQUIREDUNITS == 2 and REWARDUNITS = 1 &/or 0 ( DIFF_REQ_REW );
                    val offerRequiredUnits = offerData.getValueAsString("products[0].requiredunits")

                    // A single product is SAME_REQ_REW only when requiredunits is non-blank and
                    // equals rewardunits as text. For example, 1 and 1 gives SAME_REQ_REW, while 2
                    // and 1 gives DIFF_REQ_REW. A blank requiredunits always gives DIFF_REQ_REW.
                    if(!(offerRequiredUnits == null || offerRequiredUnits.isBlank()) && offerRequiredUnits == offerData.getValueAsString("products[0].rewardunits")){
                        productRewardCategory = "SAME_REQ_REW"
                    } else {
                        productRewardCategory = "DIFF_REQ_REW"
                    }

                }else{
                    // Each product is compared with the first product's rewardtype, and any
                    // product whose units differ marks the whole offer DIFF_REQ_REW.
                    val products = offerData.getDataList("products")
                    val pRewardType = offerData.getValueAsString("products[0].rewardtype")
                    for(product in products){
                        // SAME_REQ_REW OR DIFF_REQ_REW
                        // REQUIREDUNITS == 1 and REWARDUNITS = 1 ( SAME_REQ_REW ); REQUIREDUNITS == 2 and REWARDUNITS = 1 &/or 0 ( DIFF_REQ_REW );
                        val productRequiredUnits = product.getValueAsString("requiredunits")
                        val productRewardUnits = product.getValueAsString("rewardunits")
                        // Unlike the single-product case, a blank requiredunits here never sets
                        // DIFF_REQ_REW.
                        if(!(productRequiredUnits == null || productRequiredUnits.isBlank()) && productRequiredUnits != productRewardUnits){
                            productRewardCategory = "DIFF_REQ_REW"
                        }

                        // The break ends the loop at the first differing rewardtype, so products
                        // after it are not checked for their units. The unit check on that product
                        // runs before the break.
                        if(pRewardType != product.getValueAsString("rewardtype")){
                            productGroupType = "MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE"
                            break
                        }
                    }

                    // 3RD DIMENSION
                    // If all products have the same reward type, it is MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE else it is MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE
                    if(productGroupType.isBlank()) {
                        productGroupType = "MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE"
                    }

                    // 4TH DIMENSION
                    // PRODUCT_REWARD_CATEGROY
                    if(productRewardCategory.isBlank()) {
                        productRewardCategory = "SAME_REQ_REW"
                    }
                }

            } else {
                // Basket offers leave productGroupType and productRewardCategory empty; the basket
                // key below leaves them out.
                offerType = "BASKET_OFFER"
            }

            // If it is a percentage offer, it can be one of PERCNT_OFF_100 | PERCNT_OFF_1_99 | PERCNT_OFF_0
            val parseDouble = rewardAmount
            val offerUnitType = offerData.getString("unitType")
            // Percentage offers are split by amount: exactly 100.0 becomes PERCNT_OFF_100, exactly
            // 0.0 becomes PERCNT_OFF_0, and anything else becomes PERCNT_OFF_1_99. For example,
            // 25.0 becomes PERCNT_OFF_1_99, and so does 150.0.
            if(offerRewardType == "PERCNT_OFF") {
                if (parseDouble == 100.0) {
                    offerRewardType = "PERCNT_OFF_100"
                } else if (parseDouble == 0.0) {
                    offerRewardType = "PERCNT_OFF_0"
                } else {
                    offerRewardType = "PERCNT_OFF_1_99"
                }
            }

            // Amount bands use closed ranges. For example, 5.0 in AMT_OFF gives AMT_OFF_1_10. A
            // value in no range, such as a negative amount or 0.995, keeps the bare type name.
            offerRewardDisplayCategory = when(offerRewardType) {
                "AMT_OFF" -> {
                    when{
                        parseDouble in 0.0..0.99 -> "AMT_OFF_0_1"
                        parseDouble in 1.0..9.99 -> "AMT_OFF_1_10"
                        parseDouble in 10.0..99.99 -> "AMT_OFF_10_100"
                        parseDouble in 100.0..Double.MAX_VALUE -> "AMT_OFF_Above_100"
                        else -> "AMT_OFF"
                    }
                }
                "CPG" -> {
                    when{
                        parseDouble in 0.0..0.99 -> "CPG_0_1"
                        parseDouble in 1.0..9.99 -> "CPG_1_10"
                        parseDouble in 10.0..99.99 -> "CPG_10_100"
                        parseDouble in 100.0..Double.MAX_VALUE -> "CPG_Above_100"
                        else -> "CPG"
                    }
                }
                "TARGET_PRC" -> {
                    when{
                        parseDouble in 0.0..0.99 -> "TARGET_PRC_0_1"
                        parseDouble in 1.0..9.99 -> "TARGET_PRC_1_10"
                        parseDouble in 10.0..99.99 -> "TARGET_PRC_10_100"
                        parseDouble in 100.0..Double.MAX_VALUE -> "TARGET_PRC_Above_100"
                        else -> "TARGET_PRC"
                    }
                }
                else ->{
                    // Other types, including the percentage types set above, are used unchanged as
                    // the display category.
                    offerRewardType
                }
            }

            // UNIT_TYPE
            val offerRewardDisplayUnitType = offerRewardDisplayCategory


            // Put derived data
            val derivedData = offerData.getData("derivedData") ?: Data()
            derivedData.putString("visitType", visitType)
            derivedData.putString("offerType", offerType)
            derivedData.putString("productGroupType", productGroupType)
            derivedData.putString("productRewardCategory", productRewardCategory)
            // offerRewardCategory holds the possibly bucketed reward type, which
            // aggregateAttributeRewards later puts into its key.
            derivedData.putString("offerRewardCategory", offerRewardType.uppercase())
            derivedData.putString("offerRewardDisplayCategory", offerRewardDisplayCategory.uppercase())
            // Joins the display category and unitType with an underscore. For example,
            // AMT_OFF_1_10 with unit "each" gives AMT_OFF_1_10_EACH.
            derivedData.putString("offerRewardDisplayUnitType", offerRewardDisplayUnitType.uppercase() + "_" + offerUnitType.uppercase())

            // Basket offers use a shorter key than product offers
            val displayValueKey = if(offerType == "BASKET_OFFER") (offerRewardType + "__" + visitType +"__" + offerType) else (offerRewardType + "__" + visitType +"__" + offerType + "__" + productGroupType + "__" + productRewardCategory)
            val displayValue = displayFormats[displayValueKey]

            // Populate Display value
            val offerDisplayValueFormat = if(displayValue == null || displayValue.isBlank()) displayFormats["DEFAULT"] else displayValue

            // Templates are resolved against the whole offer, so their placeholders read fields
            // such as rewardAmount and products[0] from it.
            val resolvedValue = TemplateUtils.resolve(offerDisplayValueFormat, offerData)

            // The key is stored even when it matched nothing, which helps tell which dimensions an
            // offer got.
            derivedData.putString("displayValueKey", displayValueKey)
            derivedData.putString("displayValue", resolvedValue)

            // Put the derived data back into the original data
            offerData.putData("derivedData", derivedData)

            return offerData
        }

        /**
         * Groups CardRange entries by participant name. The first entry for a name builds the
         * participant block, and every entry, the first included, adds its range to that
         * participant's ranges. Output goes under derivedData.paymentCardConfig, and a
         * StateException yields null.
         */
        fun buildCardConfig(cardConfigData: Data) : Data?{
            return try{
                val cardConfig = Data()
                val participants = mutableMapOf<String, Data>()
                val cardRangeList = cardConfigData.getDataList("CardRange")

                for(cardRange in cardRangeList){
                    val participantData: Data = cardRange.getData("participant")
                    val participantName: String  = participantData.getValueAsString("name")
                    val rangeData: Data = cardRange.getData("range")

                    // Participants are built only once per name. The terms download in
                    // buildParticipant therefore happens once per distinct participant, and the
                    // display flags come from that participant's first range.
                    val paymentCardConfig: Data = if( participants.containsKey( participantName ) ) participants[ participantName ]!! else buildParticipant( participantData, rangeData )
                    paymentCardConfig.getData("participant").addToDataList("ranges", buildRange(rangeData))

                    participants[participantName] = paymentCardConfig
                }

                // mutableMapOf keeps insertion order, so participants come out in the order their
                // names first appear in CardRange.
                for(paymentCardConfig in participants){
                    cardConfig.addToDataList("paymentCardConfig", paymentCardConfig.value)
                }

                cardConfigData.putData("derivedData", cardConfig)
                cardConfigData
            } catch (se: StateException){
                null
            }
        }

        /**
         * Copies participant fields into a nested participant block and fills missing or empty
         * flags with defaults. The flags stay strings such as "true" and "false"; given values are
         * passed through without checks.
         */
        private fun buildParticipant(participant: Data, rewardCardRange: Data) : Data{

            val retData = Data()

            // Handle Nested Data within Participant
            val participantData = Data()
            participantData.putString("udk", participant.getValueAsString("udk"))
            participantData.putString("name", participant.getValueAsString("name"))
            // Stores only the file name, without folder or extension, of the first image meant for
            // mobile.
            participantData.putString("imageName", extractImageName(participant.getDataList("image")))
            val termsUrl = participant.getValueAsString("terms.url")
            participantData.putString("termsURL", termsUrl)
            // Performs a network request for the terms text. A null response is stored as an empty
            // string.
            participantData.putString("terms", fetchTermsText(termsUrl) ?: "")
            participantData.putString("singleSwipeToggleDisplay", if(participant.getValueAsString("optIn.display").isNullOrEmpty()) "true" else participant.getValueAsString("optIn.display")) // Default to show the slider switch
            participantData.putString("singleSwipeToggleDefaultValue", if(participant.getValueAsString("optIn.defaultvalue").isNullOrEmpty()) "true" else participant.getValueAsString("optIn.defaultvalue")) // Default to ON
            participantData.putString("singleSwipeToggleDisabled", if(participant.getValueAsString("optIn.disabled").isNullOrEmpty()) "false" else participant.getValueAsString("optIn.disabled")) // Default to enabled
            // Linkable and unlinkable flags come from the range passed in, not the participant.
            // Both default to "true".
            participantData.putString("isLinkable", if(rewardCardRange.getValueAsString("display.isLinkable").isNullOrEmpty()) "true" else rewardCardRange.getValueAsString("display.isLinkable")) // Default to ON
            participantData.putString("isUnLinkable", if(rewardCardRange.getValueAsString("display.isUnlinkable").isNullOrEmpty()) "true" else rewardCardRange.getValueAsString("display.isUnlinkable")) // Default to ON
            participantData.putString("isPLC", if(participant.getValueAsString("isPlc").isNullOrEmpty()) "false" else participant.getValueAsString("isPlc")) // Default to false
            retData.putData("participant", participantData)

            return retData
        }

        /**
         * Copies the range bounds as strings. The zip-code and expiration flags default to "false"
         * when missing or empty.
         */
        private fun buildRange(rewardCardRange: Data) : Data{
            val rangeData = Data()
            rangeData.putString("start", rewardCardRange.getValueAsString("start"))
            rangeData.putString("end", rewardCardRange.getValueAsString("end"))
            rangeData.putString("length", rewardCardRange.getValueAsString("length"))
            rangeData.putString("zipCodeDisabled", if(rewardCardRange.getValueAsString("display.zipCode.disabled").isNullOrEmpty()) "false" else rewardCardRange.getValueAsString("display.zipCode.disabled"))
            rangeData.putString("expirationDisabled", if(rewardCardRange.getValueAsString("display.expiration.disabled").isNullOrEmpty()) "false" else rewardCardRange.getValueAsString("display.expiration.disabled"))
            return rangeData
        }

        /**
         * Returns "" without any request when the URL is empty. Otherwise it sends a plain-text
         * GET and returns whatever executeRequest returns.
         */
        private fun fetchTermsText(termsUrl : String) : String?{

            if(termsUrl == null || termsUrl.isEmpty()) return ""

            val request = ApiRequest(ApiRequest.HttpMethod.GET)
            request.setUrl(termsUrl)
            request.addHeader("Content-Type", "text/plain")
            request.setResponseType("plainText")
            val responseString = RequestManager.getInstance().executeRequest(request)
            return responseString
        }

        /**
         * Picks the URL of the first image that has a usage containing "Mobile" and a non-empty
         * url, then reduces it to a bare file name. When nothing matches, it returns an empty
         * string.
         */
        private fun extractImageName(imgData: List<Data>) : String? {
            var imageUrl : String? = ""
            for (img in imgData){
                for (imageUsage in img.getStringList("usage")){
                    // The match is a substring test, so any usage text containing "Mobile" counts.
                    if(imageUsage.contains("Mobile")){
                        imageUrl = img.getValueAsString("url")
                        break
                    }
                }
                // Stop at the first image that gave a usable url
                if(!imageUrl.isNullOrEmpty()){
                    break
                }
            }

            // Splits on slashes and drops trailing empty parts. For example, "a/b/card.png/" gives
            // [a, b, card.png], and an empty URL gives an empty array.
            val split = imageUrl!!.split(Regex("\\/")).dropLastWhile { it.isEmpty() }.toTypedArray()
            var fileName : String? = ""
            if(split.isNotEmpty()){
                fileName = split[split.size - 1]
            }
            // Strip the file extension
            if(!TextUtils.isEmpty(fileName)){
                // Only the last extension is cut. For example, "card.v2.png" becomes "card.v2",
                // and a name without a dot is kept whole.
                if(fileName!!.contains(".")){
                    fileName = fileName.substring(0, fileName.lastIndexOf('.'))
                }
            }
            return fileName
        }

        /**
         * Does nothing when there are no payment cards. When PaymentCardConfigData is not yet in
         * DataStore, it starts a sync and returns the data unchanged; otherwise it attaches the
         * processed cards.
         */
        fun syncRetailerCards(retailerCardsData: Data) : Data{
            // Without payment cards there is nothing to sync
            if(retailerCardsData.getDataListAtPath("paymentCards").isNotEmpty()){

                val cardConfigData = DataStore.getInstance().getData("PaymentCardConfigData")

                // If Payment Card config data is available do not do sync
                if(cardConfigData == null || cardConfigData.isEmpty()){
                    // The sync runs GETPAYMENTCARDCONFIG with its error suppressed, then
                    // GETRETAILERCARDS.
                    val actionsData = Data("{\"preActions\":[{\"cmd\":\"sync\",\"syncActions\":[{\"cmd\":\"GETPAYMENTCARDCONFIG\",\"suppressError\":\"true\"},{\"cmd\":\"GETRETAILERCARDS\"}]}]}")

                    val preActions = actionsData.getDataList("preActions")

                    // The action list is built from the preActions alone, with every other
                    // argument null, and then applied.
                    val actionList = ActionDispatcher.buildActionList(null, preActions, null, null)
                    ActionDispatcher.applyEach(actionList, null)

                }else{
                    return attachPaymentCards(retailerCardsData)
                }
            }
            return retailerCardsData
        }

        /**
         * Replaces paymentCards with PaymentCardRegistry's serialized form and writes
         * PaymentCardRegistry.normalize's result under derivedData.paymentCards. An empty list
         * returns the input unchanged.
         */
        private fun attachPaymentCards(retailerCardsData: Data) : Data{

            val retailerPaymentCardsList = retailerCardsData.getDataListAtPath("paymentCards")
            if(retailerPaymentCardsList.isEmpty()){
                return retailerCardsData
            }

            // The old list is removed before the serialized list is put under the same key.
            retailerCardsData.remove("paymentCards")
            retailerCardsData.putDataList("paymentCards", PaymentCardRegistry.serialize(retailerPaymentCardsList))

            val derivedData = retailerCardsData.getData("derivedData") ?: Data()

            // normalize is given a new empty Data, not the retailer cards.
            val retCards = PaymentCardRegistry.normalize(Data())
            derivedData.putData("paymentCards",retCards)
            retailerCardsData.putData("derivedData",derivedData)

            return retailerCardsData
        }

        /**
         * Delegates to RewardsInProgressParser's parser and reports a StateException as null, the
         * same way parseBalance does.
         */
        fun parseRewardsInProgress(rewardsInProgressData: Data) : Data?{
            return try{
                RewardsInProgressParser.parser.parse(rewardsInProgressData)
            } catch (se: StateException){
                null
            }
        }

    }

}
