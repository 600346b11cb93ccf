/*
 * Post-processes API response Data trees by action name, attaching computed "derivedData" nodes,
 * sorting offers by rank and splitting transaction lists, and rewrites cached offer responses in
 * DataStore when an offer is opted in or requirements become met. manipulateResponse is the entry
 * point for fresh responses and dispatches to processOffers, processTransactions or the
 * RewardDisplayFormats.OfferRules helpers. processOffers is shared with applyRequirements, which
 * passes a set of requirement keys to treat as met. applyFrictionStatus walks the same cache
 * through markOfferOptedIn. All methods work by mutating the Data objects they are given.
 */
package app.action2;

import android.text.TextUtils;

import app.data.DataUtil;
import app.log.Logger;
import app.perf.PerformanceTracer;
import app.rewards.TransactionDetailProcessor;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state of its own; everything read or changed lives in the passed Data objects or the
 * DataStore singleton cache.
 */
public class OfferDataProcessor {

    /**
     * Only the "UserData" action does anything here. A DataException from deriveUserData is
     * swallowed, and because derivedData is attached only as deriveUserData's last step, a failure
     * midway leaves none attached.
     */
    static void applyUserData(String action, Data responseData) {
        try {
            switch (action) {
                case "UserData":
                    deriveUserData(responseData);
                    break;
            }
        } catch (DataException ex) {
            //nothing to do
        }
    }

    /**
     * Runs one response through its action-specific handler inside a performance trace named after
     * the action, and returns the possibly replaced node that the caller should use from then on.
     */
    public static Data manipulateResponse(String actionName, Data data, ActionResolver actionResolver) {
        PerformanceTracer performanceTracer = PerformanceTracer.getInstance();
        String traceName = "Manipulation_trace : " + actionName;
        Trace myTrace = performanceTracer.createTrace(traceName);
        myTrace.start();
        switch (actionName) {
            case "GETOFFERSBYRETAILER":
            case "GETOFFERSBYCATEGORY":
            case "GETLOCATIONOFFERS":
            case "GETOFFERDETAILS":
                data = processOffers(data, null);
                // falls through to also process any category offers
            case "GETFROFFERS":
                // Each category's "OffersData" node is processed in place; the return value can be
                // dropped because processOffers always returns the same object it was given.
                for (Data categoryNode : data.getDataList("categories")) {
                    processOffers(categoryNode.getData("OffersData"), null);
                }
                break;
            case "GETTRANSACTIONSHISTORY":
                data = processTransactions(data);
                break;
            case "GETTRANSACTIONDETAIL":
                data = TransactionDetailProcessor.INSTANCE.process(data);
                break;
            case "GETPAYMENTCARDCONFIG":
                data = RewardDisplayFormats.OfferRules.buildCardConfig(data);
                break;
            case "GETMEMBERATTRIBUTES":
                data = processMemberAttributes(data);
                break;
            case "GETRETAILERCARDS":
                data = RewardDisplayFormats.OfferRules.syncRetailerCards(data);
                break;
            case "GETMEMBERBALANCE":
                data = RewardDisplayFormats.OfferRules.parseBalance(data);
                break;
            case "GETREWARDSINPROGRESS":
                data = RewardDisplayFormats.OfferRules.parseRewardsInProgress(data);
                break;
            default:
                // Action names that merely contain "GETFROFFERS" get only top-level offer
                // processing, with no per-category pass; other unknown actions go to the resolver,
                // and with no resolver the data comes back unchanged.
                if (actionName.contains("GETFROFFERS"))
                    data = processOffers(data, null);
                else if (actionResolver!= null)
                    data = actionResolver.buildNode(actionName, data);
                break;
        }
        // Runs for every action, after manipulation, so it sees the final node rather than the raw
        // response.
        ActionFacade.copySource(actionName, data);

        myTrace.stop();
        return data;
    }

    /**
     * Returns null both for null input and when normalizing throws DataException, so on failure
     * the caller's data becomes null rather than the unmodified response.
     */
    private static Data processMemberAttributes(Data data) {
        if (data == null)
            return null;
        try {
            return RewardDisplayFormats.OfferRules.normalizeMemberAttributes(data);
        } catch (DataException e) {
            //ignore exception
        }
        return null;
    }

    /**
     * Mutates in place and returns the same object. The response path passes a null set, so any
     * empty or "NO" requirement marks the offer unmet; applyRequirements passes keys that should
     * count as met.
     */
    static Data processOffers(Data offersResponse, HashSet<String> setOfRequiremnts) {
        if (offersResponse == null || offersResponse.isEmpty()) return offersResponse;

        if (offersResponse.has("offers")) {
            List<Data> offers = offersResponse.getDataList("offers");
            if (offers != null && offers.size() > 0) {
                // Requirements are derived before the rules run, so deriveOfferData gets an offer
                // whose requirement values and derivedData are already set.
                for (Data offer : offers) {
                    // Requirements are derived before the rules run, so deriveOfferData gets an
                    // offer whose requirement values and derivedData are already set.
                    deriveRequirementsMet(setOfRequiremnts, offer);
                    RewardDisplayFormats.OfferRules.deriveOfferData(offer);
                }
                // The list is removed and re-put so the stored "offers" is the rank-sorted list
                // returned by sortByKey.
                offersResponse.remove("offers");
                offersResponse.putDataList("offers", DataUtil.helper.sortByKey(offers, "rank", true));
            }
        } else if (offersResponse.has("offerDetails")) {
            Data offer = offersResponse.getData("offerDetails");
            if (offer != null && !offer.isEmpty()) {
                deriveRequirementsMet(setOfRequiremnts, offer);
                RewardDisplayFormats.OfferRules.deriveOfferData(offer);
                // Reward aggregation is applied only to a single offerDetails node, never to
                // entries of an offers list.
                RewardDisplayFormats.OfferRules.aggregateAttributeRewards(offer);
            }
        }
        return offersResponse;
    }

    /**
     * Leaves the original "transactions" untouched and adds derivedData with "transactions" (only
     * those with totalRedeemed above zero) and "cpgIssuanceTransactions" (copies holding just
     * their CPG rewards). Example: rewards [CPG, BONUS] with totalRedeemed 2.5 yields one CPG-only
     * copy and one filtered entry.
     */
    static Data processTransactions(Data transactionsResponse) {
        Data derivedData = new Data();
        List<Data> cpgTransactions = new ArrayList<>();
        if (transactionsResponse == null || transactionsResponse.isEmpty() ) return transactionsResponse;

        if (transactionsResponse.has("transactions")) {
            List<Data> transactions = transactionsResponse.getDataList("transactions");
            List<Data> filteredTransactions = new ArrayList<>();
            for (Data transaction : transactions) {
                if (transaction.has("rewards")) {
                    List<Data> rewards = transaction.getDataList("rewards");
                    List<Data> cpgRewards = new ArrayList<>();

                    for (Data reward : rewards) {
                        String issuanceType = reward.getString("issuanceType");
                        if (issuanceType.equalsIgnoreCase("CPG")) {
                            cpgRewards.add(reward);
                        }
                    }
                    if (cpgRewards.size() > 0) {
                        // The copy is a new Data built from the transaction's string form, so
                        // replacing its rewards leaves the original transaction's full rewards
                        // list in place.
                        Data cpgTransaction = new Data(transaction.toString());
                        cpgTransaction.remove("rewards");
                        cpgTransaction.putDataList("rewards", cpgRewards);
                        cpgTransactions.add(cpgTransaction);
                    }
                }
                // A totalRedeemed that cannot be read as a float is printed and the transaction is
                // left out of the filtered list; the loop continues.
                try {
                    if (transaction.has("totalRedeemed") && transaction.getFloat("totalRedeemed") > 0) {
                        filteredTransactions.add(transaction);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
            // When no transaction qualifies, derivedData has no "transactions" key at all, while
            // "cpgIssuanceTransactions" is always written, possibly as an empty list.
            if (!filteredTransactions.isEmpty())
                derivedData.putDataList("transactions", filteredTransactions);
        }
        derivedData.putDataList("cpgIssuanceTransactions", cpgTransactions);
        // Replaces any derivedData already present on the response.
        transactionsResponse.putData("derivedData", derivedData);
        return transactionsResponse;
    }

    /**
     * Picks the first phone whose category is "P" and the first address whose type is "P", matched
     * case-insensitively, and turns the preferences list into a node keyed by each preference's
     * code.
     */
    private static void deriveUserData(Data response) {
        if (response == null || response.isEmpty()) return;
        Data derivedData = new Data();
        if (response.has("phoneNumber")) {
            List<Data> phoneNumbers = response.getDataList("phoneNumber");
            for (Data phoneNumber : phoneNumbers) {
                if (phoneNumber.getString("category").equalsIgnoreCase("P")) {
                    derivedData.putData("primaryPhone", phoneNumber);
                    break;
                }
            }
        }
        if (response.has("address")) {
            List<Data> addressList = response.getDataList("address");
            for (Data address : addressList) {
                if (address.getString("type").equalsIgnoreCase("P")) {
                    derivedData.putData("primaryAddress", address);
                    break;
                }
            }
        }
        if (response.has("preferences")) {
            Data filteredPreferences = new Data();
            for (Data preference : response.getDataList("preferences")) {
                filteredPreferences.putData(preference.getString("code"), preference);
            }
            derivedData.putData("preferences", filteredPreferences);
        }
        response.putData("derivedData", derivedData);

    }

    /**
     * Only an empty value or "NO" in any case counts as unmet; other values such as "Pending"
     * pass. An unmet key found in the set is rewritten to "Yes" in place. Example: {CCLinked:"No",
     * Enrolled:""} with set {CCLinked} becomes CCLinked "Yes", Enrolled still empty,
     * allRequirementsMet "No". With no requirements the result is "Yes".
     */
    private static void deriveRequirementsMet(HashSet<String> setOfRequiremnts, Data offer) {
        Boolean allMet = true;
        if (offer.has("requirements")) {
            Data requirements = offer.getData("requirements");
            Iterator<String> keys = requirements.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = requirements.getString(key);
                if (TextUtils.isEmpty(value) || value.equalsIgnoreCase("NO")) {
                    if (setOfRequiremnts != null && setOfRequiremnts.contains(key)) {
                        requirements.putString(key, "Yes");
                    } else {
                        allMet = false;
                    }
                }
            }
        }
        Data derivedData = new Data();
        derivedData.putString("allRequirementsMet", allMet ? "Yes" : "No");
        // Overwrites the offer's whole derivedData with a node holding just this flag.
        offer.putData("derivedData", derivedData);
    }


    /**
     * Sets frictionOfferStatus to "optIn" on each offer whose id equals offerId ignoring case. A
     * DataException is swallowed, so offers already marked before it stay marked.
     */
    private static void markOfferOptedIn(ApiResponse offersResponse, String offerId) {
        try {
            if (offersResponse == null || offersResponse.isEmpty()) return;
            if (offersResponse.has("offers")) {
                List<Data> offers = offersResponse.getDataList("offers");
                if (offers != null && offers.size() > 0) {
                    for (Data offer : offers) {
                        if (offer.getString("id").equalsIgnoreCase(offerId))
                            offer.putString("frictionOfferStatus", "optIn");
                    }
                    offersResponse.remove("offers");
                    offersResponse.putDataList("offers", offers);
                }
            } else if (offersResponse.has("offerDetails")) {
                Data offer = offersResponse.getData("offerDetails");
                if (offer != null && !offer.isEmpty() && offer.getString("id").equalsIgnoreCase(offerId)) {
                    offer.putString("frictionOfferStatus", "optIn");
                }
            }
        } catch (DataException ex) {
            //ignore
        }
    }

    /**
     * Marks the offer as opted in across every cached response. Top-level offer responses are
     * written back with put, while category OffersData nodes under GETFROFFERS keys are changed in
     * place inside their already cached parent.
     */
    public static void applyFrictionStatus(String offerId) {
        Map<String, Data> cache = DataStore.getInstance().getCache();
        Set<String> keys = cache.keySet();
        for (String key : keys) {
            Data response = cache.get(key);
            if (response != null && (response.has("offers") || response.has("offerDetails"))) {
                Logger.log("paginationDebuging", "before manipulating FrictionStatus Data   :" + response);
                try {
                    markOfferOptedIn((ApiResponse) response, offerId);
                    Logger.log("paginationDebuging", "after manipulating FrictionStatus Data   :" + response);
                    DataStore.getInstance().put(key, response, "no");
                } catch (ClassCastException ex) {
                    // not an ApiResponse; left unchanged
                }
            }
            if (key.contains("GETFROFFERS")) {
                for (Data categoryNode : response.getDataList("categories")) {
                    Data offersResponse = categoryNode.getData("OffersData");
                    try {
                        markOfferOptedIn((ApiResponse) offersResponse, offerId);
                    } catch (ClassCastException ex) {
                        // not an ApiResponse; left unchanged
                    }
                }
            }
        }
    }

    /**
     * Collects requirement keys to treat as met, then reprocesses every cached offer response,
     * which also reruns deriveOfferData and re-sorts by rank. Example: currentRequirement
     * "MCLinked" and offer requirements {Enrolled:"Yes", CCLinked:"No"} give the set {CCLinked,
     * Enrolled}.
     */
    public static void applyRequirements(ApiResponse port_Offer) {
        HashSet<String> setOfRequiremnts = new HashSet<>();
        Data userPaymentCardDetail = DataStore.getInstance().getData("Internal_FrictionData");
        if (userPaymentCardDetail != null) {
            String currentRequirement = userPaymentCardDetail.getString("currentRequirement");
            // Both the MCLinked and CCLinked states add the single key "CCLinked".
            if (currentRequirement.equalsIgnoreCase("MCLinked") || currentRequirement.equalsIgnoreCase("CCLinked")) {
                setOfRequiremnts.add("CCLinked");
            }
        }

        Data requirementGallery = new Data();

        //UPDATE   Requirements status: YES  to setOfRequiremnts from port_offer
        if (port_Offer != null && port_Offer.isSuccess() && port_Offer.getData("offerDetails").getData("requirements") != null) {
            Data offerDetails = port_Offer.getData("offerDetails");
            requirementGallery = offerDetails.getData("requirements");

            Iterator<String> requirementKeys = requirementGallery.keys();
            while (requirementKeys.hasNext()) {
                String key = requirementKeys.next();
                String value = requirementGallery.getString(key);
                // Only values equal to "YES", ignoring case, are added; "No" or empty entries from
                // this offer add nothing.
                if (value.equalsIgnoreCase("YES")) {
                    setOfRequiremnts.add(key);
                }
            }
        }

        Map<String, Data> cache = DataStore.getInstance().getCache();
        Set<String> keys = cache.keySet();
        for (String key : keys) {
            Data response = cache.get(key);
            // mark the requirements in setOfRequiremnts as met in each cached offer response

            if (response instanceof ApiResponse && (response.has("offers") || response.has("offerDetails"))) {
                Logger.log("frictionDebugging*** ", "before manipulating Requirement Data - " + key + " : " + response);
                ApiResponse apiResponse = (ApiResponse) response;
                processOffers(apiResponse, setOfRequiremnts);
                Logger.log("frictionDebugging*** ", "after manipulating Requirement Data - " + key + " : " + response);
                DataStore.getInstance().put(key, response, "no");
            }
        }
        // requirementGallery is still the empty Data created above when port_Offer supplied no
        // usable requirements.
        Logger.log("frictionDebugging*** ", "finished updating req" + requirementGallery.toString());

    }
}
