/*
 * Enriches a reward balance payload by writing derived views into its "derivedData" object. The
 * companion entry point enrichBalanceData first runs processRewardDetails, which indexes and
 * orders the per-participant rewards, attaches display names and computes currency conversion for
 * each reward type. It then runs buildRewardOffers, which fills in an attribution for each offer
 * from static content, merges offers that share an attribution, and orders the merged list using a
 * priority table. Display names are cached in the session PageCache, and default retailer settings
 * are read from DataStore.
 */
package app.rewards

import app.action2.Data
import app.action2.DataList
import app.action2.DataStore
import app.action2.PageCache
import app.log.Logger
import org.json.JSONObject
import app.action.ViewUtils
import kotlin.math.min

class RewardBalanceProcessor : BaseRequest() {
    /**
     * All processing lives in this companion, so callers use
     * RewardBalanceProcessor.enrichBalanceData without creating an instance.
     */
    companion object BalanceTransformer {
        fun enrichBalanceData(balanceData: Data) : Data? {

            try {
                // A payload without rewardDetails is returned unchanged rather than as null.
                if ( !balanceData.has("rewardDetails")){ return balanceData }

                // The order matters: processRewardDetails stores derivedData first, and
                // buildRewardOffers then reads that stored object and adds sortedRewardsByOffer to
                // it, so both sets of keys end up in the result.
                processRewardDetails(balanceData)
                buildRewardOffers(balanceData)

                return balanceData

            }
            catch(e: ProcessingFailure)
            {
                // Only ProcessingFailure turns into a null result; any other exception thrown by
                // the helpers reaches the caller.
                return null
            }

        }

        private fun buildRewardOffers(balanceData : Data) : Data {
            val rewardDetails = balanceData.getData("rewardDetails")
            // rewardDetails is rebuilt from its string form, and rebuilt again at the next step,
            // before the offer list is read from it.
            val rewardDetails2 = Data(rewardDetails.toString())
            if ( !rewardDetails2.has("rewardOffers")){ return balanceData }
            val rewardOffersCopy = Data(rewardDetails2.toString())
            val rewardOffers : DataList = rewardOffersCopy.getListWrapper("rewardOffers")

            if (rewardOffers.isEmpty) return balanceData

            // If the payload has no derivedData yet, a new empty Data is used and later stored at
            // the end of this method.
            val derivedData = balanceData.getData("derivedData") ?: Data()

            val offerUDKAttributesData = ViewUtils.parsePageData("|~ StaticContent.AppOfferUdkAttributes.Container.AppOfferUdkAttributesContainer ~|")
            val offerUDKPriorityData = ViewUtils.parsePageData("|~ StaticContent.AppOfferUdkAttributes.PriorityContainer.AppOfferUdkAttributesContainer ~|")

            // Each offer gets an attributionUdk before grouping, so offers with no known
            // attribution all carry the string "null" and form one group.
            rewardOffers.getItems().forEach { applyAttributionUdk(it as Data, offerUDKAttributesData) }

            val rewardsByAttributionUdk = DataList()

            // Example: offers X (totalRewards 100) and Y (totalRewards 50) that share
            // attributionUdk "A" become a single entry. It is X with totalRewards 150 and
            // offerUdks holding both offer ids, and X's own offerUdk is removed. Groups with an
            // empty key are dropped.
            rewardOffers.groupBy("attributionUdk")!!.forEach { (offerUdk, offerList) ->
                if (offerUdk.isNotEmpty()) {
                    // The first offer in each group is reused as the merged record, so its other
                    // fields survive and the other offers' fields are discarded.
                    val rewardOffer = offerList[0] as Data
                    var totalAccrual = 0.0
                    var totalRedeemable = 0.0
                    var totalUnRedeemable = 0.0
                    val offerUdks = ArrayList<String>()

                    offerList.forEach { value ->
                        value as Data
                        // Each amount is read as a string and parsed, so a non-numeric value
                        // throws NumberFormatException, which the ProcessingFailure handler in
                        // enrichBalanceData does not catch.
                        totalAccrual += value.getString("totalRewards").toDouble()
                        totalRedeemable += value.getString("redeemableRewards").toDouble()
                        totalUnRedeemable += value.getString("unRedeemableRewards").toDouble()
                        offerUdks.add(value.getString("offerUdk"))
                    }

                    rewardOffer.putDouble("totalRewards", totalAccrual)
                    rewardOffer.putDouble("redeemableRewards", totalRedeemable)
                    rewardOffer.putDouble("unRedeemableRewards", totalUnRedeemable)

                    if ( rewardOffer.has("attributionUdk") ) 
                    // A JSON-null or empty attributionUdk is shown as "Other Reward". The
                    // attribution field below gets the same treatment.
                    if ( rewardOffer.isNullValue("attributionUdk")) rewardOffer.putString("attributionUdk","Other Reward") else
                    if ( rewardOffer.getString("attributionUdk").isEmpty() ) rewardOffer.putString("attributionUdk", "Other Reward") 

                    if ( rewardOffer.has("attribution") ) 
                        if ( rewardOffer.isNullValue("attribution"))  rewardOffer.putString("attribution","Other Reward") else
                        if (rewardOffer.getString("attribution").isEmpty() ) rewardOffer.putString("attribution", "Other Reward")
                 

                    rewardOffer.remove("offerUdk")
                     rewardOffer.putJsonArrayString("offerUdks", offerUdks.toString())

                    rewardsByAttributionUdk.add(rewardOffer)
                }
            }

            // The merged groups are first ordered by totalRewards, and then the offer priority
            // table decides which of them move to the front.
            val sortedStrings = rewardsByAttributionUdk.sortedBy("totalRewards", false)!!
            var sortedList = sortOffersByPriority(sortedStrings, offerUDKPriorityData)

            derivedData.putDataListWrapper("sortedRewardsByOffer", sortedList )

            balanceData.putData("derivedData",   derivedData )

            return balanceData
        }

        private fun processRewardDetails(p : Data) : Data
        {

            if ( !p.has("rewardDetails")){ return p }

            val rewardDetails = p.getData("rewardDetails")

            // Nothing is derived unless at least one of the two source collections is present.
            if (!rewardDetails.has("rewardsByParticipant") && !rewardDetails.has("balanceByRewardType")) return p

            val settingsData = DataStore.getInstance().getData("SettingsData")
            // The default retailer falls back from defaultRetailerUdk to participantUdk, and to an
            // empty string when neither setting is available.
            var defaultRetailer = settingsData?.getString("defaultRetailerUdk") ?: ""
            if (defaultRetailer.isEmpty()) {
                val settingsData = DataStore.getInstance().getData("SettingsData")
                defaultRetailer = settingsData?.getString("participantUdk") ?: ""
            }

            val derivedData : Data = p.getData("derivedData") ?: Data()

            val rewardsByParticipant = rewardDetails.getListWrapper("rewardsByParticipant")

            if (!rewardsByParticipant.isEmpty ) {
                val participants = Data()
                val sortedRewardsByParticipants =
                    rewardsByParticipant.sortedBy("totalRewards", false)!!

                // Display names come from the session cache when present, and otherwise are parsed
                // from static content.
                val participantUdkDisplayName = loadParticipantUdkDisplayNames()

                var defaultRetailerReward : Data = Data();

                sortedRewardsByParticipants.getItems().forEach { rewardsByParticipant ->
                    rewardsByParticipant as Data

                    val participantUdk = rewardsByParticipant.getString("participantUdk")


                    // A participant with no display-name entry of its own uses the "OTHER" entry.
                    // If that entry is also absent, no display name is set.
                    if (participantUdkDisplayName.has(participantUdk)) {
                        rewardsByParticipant.putString(
                            "participantUdkDisplayName",
                            participantUdkDisplayName.getString(participantUdk)
                        )
                    } else if (participantUdkDisplayName.has("OTHER")) {
                        rewardsByParticipant.putString(
                            "participantUdkDisplayName",
                            participantUdkDisplayName.getString("OTHER")
                        )
                    }

                    // The participant whose udk is "49004" is remembered so that it can be moved
                    // to the head of the sorted list below.
                    if (participantUdk == "49004" ){
                        defaultRetailerReward = rewardsByParticipant;
                    }
                    // participants indexes each reward record by its participantUdk. If two
                    // records share a udk, the later one in sorted order replaces the earlier one.
                    participants.putData(participantUdk, rewardsByParticipant)
                }

                // Move the default retailer's rewards to the front of the sorted list
                if ( ! defaultRetailerReward.isEmpty()) {
                    sortedRewardsByParticipants.remove(defaultRetailerReward)
                    sortedRewardsByParticipants.insert(0, defaultRetailerReward)
                }
                derivedData.putData("participants", participants)
                derivedData.putDataListWrapper("sortedRewardsByParticipants", sortedRewardsByParticipants)

                p.putData("derivedData",  derivedData)
            }

            // Any exception while reading or transforming balanceByRewardType is logged, and the
            // participant results already written into derivedData are still stored at the end.
            try {
                val balanceByRewardType = rewardDetails.getData("balanceByRewardType")


                val keys = balanceByRewardType.keys()
                while( keys.hasNext() )
                {
                    val key = keys.next()
                    val rewardByType = balanceByRewardType.getData(key)
                    // Each reward type is written to derivedData under its own key, after its
                    // participants have been converted and the default retailer entry has been
                    // added.
                    derivedData.putData(key, BalanceTransformer.applyDefaultRetailer(rewardByType, defaultRetailer))
                }

            } catch (e: Exception) {
                e.printStackTrace()
                Logger.e("Balance", "Exception : $e")
            }

            p.putData("derivedData",  derivedData)

            return p
        }

        private fun applyDefaultRetailer(p : Data, defaultRetailerUdk : String) : Data
        {
            // Every participant entry in this reward type is replaced with its currency-converted
            // version.
            val rewardsByParticipant = p.getData("rewardsByParticipant")
            var keys = rewardsByParticipant.keys()
            while ( keys.hasNext() )
            {
                val key = keys.next()
                val participant = rewardsByParticipant.getData(key)
                rewardsByParticipant.putData(key, BalanceTransformer.applyCurrencyConversion(participant))
            }

            // When the default retailer has an entry, that same entry is also stored under the key
            // "defaultRetailer", so readers can find it without knowing the udk.
            if(defaultRetailerUdk.isNotEmpty() && rewardsByParticipant.getData(defaultRetailerUdk) != null) {
                rewardsByParticipant.putData(
                    "defaultRetailer",
                   rewardsByParticipant.getData(defaultRetailerUdk)
                )
            }

            p.putData("rewardsByParticipant", rewardsByParticipant )

            return p

        }

        private fun applyCurrencyConversion( data : Data) : Data
        {
            try {
                // Example: redeemable 2500, source value 1000, source limit 2000, destination
                // value 5.0. Progress is 2500 % 1000 = 500. The integer division min(2500, 2000) /
                // 1000 gives 2, so redeemableAmount is 2 × 5.0 = 10.0, and any remainder below one
                // full source unit is dropped.
                val redeemableRewards = data.getInt("redeemableRewards", 0)
                val sourceCurrencyValue = data.getValueAsString("conversion.sourceCurrencyValue").toInt()
                val sourceCurrencyLimit = data.getValueAsString("conversion.sourceCurrencyLimit").toInt()
                // When the destination value is null, the method returns the data untouched before
                // any conversion fields are written.
                val destinationCurrencyValue: Double = data.getValueAsString("conversion.destinationCurrencyValue")?.toDouble() ?: return data
                data.setInt("conversion.progress", redeemableRewards % sourceCurrencyValue)
                data.setDouble(
                    "conversion.redeemableAmount",
                    (min(
                        redeemableRewards,
                        sourceCurrencyLimit
                    ) / sourceCurrencyValue) * destinationCurrencyValue
                )

            } catch (e: Exception) {
                // Failures such as a missing conversion field, a non-numeric value or a zero
                // source value are only printed, and the data is returned as far as it was
                // updated.
                e.printStackTrace()
            }
            return data
        }

        private fun loadParticipantUdkDisplayNames() : Data{
            val pageCache = PageCache
            val cachedParticipantUdkDisplayNamesData =
                pageCache.getInstance()!!.get("session", "AppParticipantUDKDisplayName")

            if (cachedParticipantUdkDisplayNamesData is Data) {
                return cachedParticipantUdkDisplayNamesData
            }

            val participantUdkDisplayNames =
                ViewUtils.parsePageData("|~ StaticContent.AppParticipantUDKDisplayName.Container.AppParticipantUDKDisplayNameContainer ~|")

            // Only a non-empty result is cached, so an empty parse is attempted again on the next
            // call.
            if (!participantUdkDisplayNames.isEmpty()) {
                pageCache.getInstance()!!.put("session","AppParticipantUDKDisplayName", participantUdkDisplayNames)
            }

            return participantUdkDisplayNames
        }


        private fun applyAttributionUdk(p : Data,  offerUDKAttributesData : Data) :Data{
            // This fixed key/value entry is added to the parsed attributes table before matching,
            // so that offer id always maps to that attribution.
            offerUDKAttributesData.putString("EBO443", "Goldinallitsforms")

            for (key in offerUDKAttributesData.keys()) {
                 if (p.has("offerUdk")) {
                     // Offer ids are matched to the table keys case-insensitively. An
                     // attributionUdk that already exists and is not JSON null is left as it is.
                     if (p.getString("offerUdk").equals(key, true)) {
                         if (!p.has("attributionUdk")) p.putString("attributionUdk", offerUDKAttributesData.getString(key))
                         if (p.isNullValue("attributionUdk")) p.putString("attributionUdk", offerUDKAttributesData.getString(key))
                    }
                }
            }

            val attributionUdk = p.getString("attributionUdk")

            // A missing or null attributionUdk is replaced by the string "null", so every offer
            // has a string key for groupBy.
            if (!p.has("attributionUdk")) p.putString("attributionUdk", "null")
            if (p.has("attributionUdk") &&  (attributionUdk == JSONObject.NULL || attributionUdk == null))
                p.putString("attributionUdk", "null")
            else
                if (p.has("attributionUdk")) {
                    if (attributionUdk.contentEquals("null")) {
                        p.putString("attributionUdk", "null")
                    }
                }

            val attribution = p.getString("attribution")

            // The attribution field is normalised in the same way, with missing or null values
            // becoming the string "null".
            if (!p.has("attribution")) p.putString("attribution", "null")
            if (p.has("attribution") && (attribution == JSONObject.NULL || attribution == null))
                p.putString("attribution", "null")
            else
                if (p.has("attribution")) {
                    if (attribution.contentEquals("null")) {
                        p.putString("attribution", "null")
                    }
                }

            return p;
        }

        private fun sortOffersByPriority(s : DataList, offerUDKPriorityData : Data) : DataList?{

            try {

                val returnData = DataList()
                val offerUdks: MutableMap<String, String> = HashMap()
                // "EBO443" always takes the highest priority
                offerUdks.put("EBO443","0")

                val keys = offerUDKPriorityData.keys()
                while( keys.hasNext()) {
                    val key = keys.next()
                    val value = offerUDKPriorityData.getString(key);
                    offerUdks.put(key, value)
                }

                val unsortedIds: List<Pair<String, String>> = offerUdks.toList()
                // Priorities are compared as strings, not numbers. toMap keeps the sorted order,
                // so the loop below visits keys from lowest to highest priority.
                val sortedIds: List<Pair<String, String>> = unsortedIds.sortedWith(OfferUdkComparator<String>())
                val r: Set<Map.Entry<String, String>> = sortedIds.toMap().entries

                for (r1 in r) {
                    // For each priority key, the item found by searching for the quoted key is
                    // moved from s into the result.
                    val o = s.findByString("\"" + r1.key + "\"")
                    if (!o.isEmpty()) {
                        returnData.add(o)
                        s.remove(o)
                    }
                }

                // Items that match no priority key follow in their existing totalRewards order.
                s.forEach { item ->
                    returnData.add(item)
                }
                return returnData
            }
            catch(e: ProcessingFailure)
            {
                return null
            }
        }

        class OfferUdkComparator<T> : Comparator<Any?> {
            override fun compare(o: Any?,  o1: Any?): Int {
                try {
                    // The second element of each pair, the priority string, decides the order. If
                    // an InitFailure is caught, the two entries are treated as equal.
                    return compareValues((o as Pair<*, *>).second as String,(o1 as Pair<*, *>).second as String)
                } catch (e: InitFailure) {
                }
                return 0;
            }
        }


    }

}
