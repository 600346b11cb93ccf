/*
 * Turns named app actions into blocking HTTP calls to member, offer, card, location, settings and
 * content endpoints. handleAction resolves the payload's templates into a copy, makes sure
 * pathParams, queryParams and postParams exist, picks a builder by actionName and passes
 * successful replies through OfferDataProcessor. Each builder creates an ApiRequest, sets its URL
 * and auth type, merges the definition's params through addRequestParams, runs it through
 * RequestManager and wraps the raw reply in an ApiResponse. State is shared through DataStore keys
 * such as UserData and CurrentLocation, the static field maps and the context. init must set the
 * maps and context before any form remapping, fetchSettings or syncProject.
 */
package app.member;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.card.CardRepository;
import app.action2.ApiResponse;
import app.action2.AppConfiguration;
import app.action2.Data;
import app.action2.DataStore;
import app.action2.Distance;
import app.action2.GeoBounds;
import app.network.RequestManager;
import api.ApiRequest;
import app.data.TemplateUtils;
import java.util.Iterator;
import app.action2.ValueStore;
import app.data.DataUtil;
import com.google.android.gms.maps.model.LatLngBounds;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.action2.ActionResolver;
import app.action2.OfferDataProcessor;
import app.auth.AuthRegistry;
import app.account.AccountInfo;
import app.network.LogoutHandler;
import app.log.Logger;
import android.os.Bundle;
import app.action2.ApiActionManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.quaridor.ccmd.application.CcmdApplication;

/**
 * Each request method builds an ApiRequest, runs it through RequestManager and wraps the raw reply
 * in an ApiResponse. Member-scoped calls return null when no UserData is stored, so callers must
 * handle null.
 *
 * Builds and sends member, offer and security-question requests. Most calls need logged-in
 * "UserData" in DataStore and return null without it.
 *
 * Builds and sends GET requests to the member services.
 *
 * REST calls for member data, settings, categories and project content.
 * The data needed by a call is passed as a parameter.
 */
public class MemberRequests {

	public static final Map<String, String> codeLookup;
	/**
	 * Password-change form names mapped to body keys. The map is empty until init runs
	 * populateFieldMaps, and submitPasswordChange remaps through it.
	 */
	public static final Map<String, String> cardKeys;
	/**
	 * Payment card form names mapped to body keys, filled in populateFieldMaps. enrollSingleSwipe
	 * applies it to the secure form data before it builds the enrollment body.
	 */
	public static final Map<String, String> billingCardFieldMap;
	public static final Map<String, String> fieldMap;
	/**
	 * Loyalty card form names mapped to body keys. Both createLoyaltyCardLink and
	 * updateLoyaltyCardLink remap the form through it before adding the account number.
	 */
	public static final Map<String, String> cardFieldMap;
	public static final Map<String, String> attributeKeys;
	/* Maps the sign-up form fields to the request body keys. */
	public static final Map<String, String> codeMap;
	public static final Map<String, String> cardLookup;
	public static final Map<String, String> fieldMapping;
	public static final Map<String, String> paramMapping;
	public static final Map<String, String> keyMapping;
	public static final Map<String, String> valueMapping;
	public static final Map<String, String> nameMapping;
	public static final Map<String, String> typeMapping;
	public static final Map<String, String> keyMap;
	public static final Map<String, String> paramMap;
	public static final Map<String, String> valueMap;
	public static final Map<String, String> nameMap;
	/**
	 * Login form names mapped to body keys. login applies it, so a login before init sends a body
	 * built from an empty map.
	 */
	public static final Map<String, String> loginFieldMap;
	/**
	 * Card order form names mapped to the shipping body keys that orderCard sends to the card
	 * fulfillment service.
	 */
	public static final Map<String, String> cardOrderFieldMap;
	private static final String logTag;
	/**
	 * Application context.
	 */
	private Context context;
	private boolean initialized = false;

	static {
		// Each map starts empty here. Within this class only init, through populateFieldMaps,
		// fills six of them, so a remap through any map before init sees no entries.
		codeLookup = new HashMap();
		cardKeys = new HashMap();
		billingCardFieldMap = new HashMap();
		fieldMap = new HashMap();
		cardFieldMap = new HashMap();
		attributeKeys = new HashMap();
		codeMap = new HashMap();
		cardLookup = new HashMap();
		fieldMapping = new HashMap();
		paramMapping = new HashMap();
		keyMapping = new HashMap();
		valueMapping = new HashMap();
		nameMapping = new HashMap();
		typeMapping = new HashMap();
		keyMap = new HashMap();
		paramMap = new HashMap();
		valueMap = new HashMap();
		nameMap = new HashMap();
		loginFieldMap = new HashMap();
		cardOrderFieldMap = new HashMap();
		logTag = MemberRequests.class.getSimpleName();
	}

	/**
	 * Handles UNLINKRETAILERCARD by posting to members/cardunlink with the stored account number
	 * in the body and apiAuthType. Returns null, and sends nothing, when UserData is missing or
	 * empty.
	 */
	private ApiResponse unlinkCard(Data params) {

		// The fresh body holds just the account number; the definition's postParams are merged
		// into this same object further down.
		Data unlinkData = new Data();

		Data userData = DataStore.getInstance().getData("UserData");
		if ((userData != null) && (!userData.isEmpty())) {
			//retrieve the user's account number and insert it into the request data
			unlinkData.putString("accountNumber", userData.getString("accountNumber"));

			ApiRequest r = new ApiRequest(ApiRequest.HttpMethod.POST);
			r.setUrl(ApiRequest.buildUrl("members/cardunlink").toString());
			r.setAuthType("apiAuthType");
			r.setBody(unlinkData);

			// Runs after setBody so postParams land in unlinkData. If it ran before setBody,
			// addRequestParams would create its own body, which setBody would then replace.
			addRequestParams(r, params);

			//dispatch the request via the request manager
			String response = RequestManager.getInstance().executeRequest(r);
			return new ApiResponse(response);
		}

		return null;
	}

	/**
	 * Handles UPDATERETAILERRULES by posting to the definition's url entry, resolved against
	 * global data only (null locals), with memberAuthType. Unlike fetchRewardsInProgress and
	 * similar calls, it does not check UserData, so it also runs when no user is stored.
	 */
	private ApiResponse postMemberRequest(Data params) {

		//build the request object
		ApiRequest r = new ApiRequest(ApiRequest.HttpMethod.POST);
		r.setUrl(ApiRequest.buildUrl(TemplateUtils.resolve(params.getString("url"), null)).toString());
		r.setAuthType("memberAuthType");

		addRequestParams(r, params);

		String response = RequestManager.getInstance().executeRequest(r);
		return new ApiResponse(response);
	}

	/**
	 * GET counterpart of postMemberRequest, used for GETRETAILERRULES. It resolves the url the
	 * same way, uses the same auth type, and also has no UserData check.
	 */
	private ApiResponse fetchFromUrl(Data params) {

		//build the request object
		ApiRequest r = new ApiRequest(ApiRequest.HttpMethod.GET);
		r.setUrl(ApiRequest.buildUrl(TemplateUtils.resolve(params.getString("url"), null)).toString());
		r.setAuthType("memberAuthType");

		addRequestParams(r, params);

		String response = RequestManager.getInstance().executeRequest(r);
		return new ApiResponse(response);
	}

	/**
	 * Handles GETEARNEDREWARDS. It asks the rewardsInProgress path of the stored account with
	 * earnFlag Y, narrowed to a box around CurrentLocation when one is stored. Returns null when
	 * no user data is stored.
	 */
	private ApiResponse fetchRewardsInProgress(Data params) {

		ApiResponse response = null;

		Data userData = DataStore.getInstance().getData("UserData");
		if ((userData != null) && (!userData.isEmpty())) {
			//build the request object
			ApiRequest r = new ApiRequest(ApiRequest.HttpMethod.GET);
			// The placeholder is filled from stored UserData, and params supplies any Local
			// values. For an account A1 this resolves to members/A1/rewardsInProgress before
			// buildUrl turns it into the request URL.
			r.setUrl(ApiRequest.buildUrl(TemplateUtils.resolve("members/|~ UserData.accountNumber ~|/rewardsInProgress", params)).toString());

			//include the latitude/longitude of the pin
			Location pinLocation = new Location("ccmdCustom");

			//grab the data from the current location and change it into a Location obj.
			Data myloc = DataStore.getInstance().getData(
					"CurrentLocation");

			// Without a stored location the request goes out with no location params. When a
			// location is stored, its latitude and longitude must be numeric strings, since
			// Double.parseDouble throws on null or non-numeric text.
			if (myloc != null) {
				pinLocation.setLatitude(Double.parseDouble(myloc.getString(
						"latitude")));
				pinLocation.setLongitude(Double.parseDouble(myloc.getString(
						"longitude")));

				//define the bounds we are going to search for pins in
				GeoBounds bounds = GeoBounds.fromCenter(pinLocation, new Distance(
						Distance.DistanceUnit.KM, Double.parseDouble(
								AppConfiguration.getConfigValue("mapRadius"))));

				//add the query parameters to the URL
				r.addParam("minLatitude", String.valueOf(bounds.getMinLatitude()));
				r.addParam("maxLatitude", String.valueOf(bounds.getMaxLatitude()));
				r.addParam("minLongitude", String.valueOf(bounds.getMinLongitude()));
				r.addParam("maxLongitude", String.valueOf(bounds.getMaxLongitude()));
				r.addParam("latitude", myloc.getString("latitude"));
				r.addParam("longitude", myloc.getString("longitude"));
			}

			// Apart from the location box, these flags are the only difference from
			// checkRewardsInProgress: earnFlag is Y here and N there. Both use the same path and
			// combinedAuthType.
			r.addParam("rewardsInProgress", "Y");
			r.addParam("earnFlag", "Y");
			r.setAuthType("combinedAuthType");

			// Called after the fixed params, so the definition's queryParams are added after
			// rewardsInProgress, earnFlag and the location values.
			addRequestParams(r, params);

			//dispatch the request via the request manager
			String json = RequestManager.getInstance().executeRequest(r);
			response = new ApiResponse(json);
		}

		return response;
	}

	/**
	 * Handles GETRETAILERCARDS. It fetches the account's cards and, on success, splits
	 * retailerCards into loyaltyCards, paymentCards, frCards and achCards, then stores the full
	 * list in CardRepository. Returns null when no user data is stored; a failed reply is returned
	 * unsplit.
	 */
	private ApiResponse fetchCardsByType(Data params) {

		ApiResponse response = null;

		Data userData = DataStore.getInstance().getData("UserData");
		if ((userData != null) && (!userData.isEmpty())) {

			ApiRequest r = new ApiRequest(ApiRequest.HttpMethod.GET);
			r.setUrl(ApiRequest.buildUrl(TemplateUtils.resolve("members/|~ UserData.accountNumber ~|/cards", params)).toString());
			r.setAuthType("memberAuthType");

			addRequestParams(r, params);

			String json = RequestManager.getInstance().executeRequest(r);
			response = new ApiResponse(json);

			//handle the response
			if (response.isSuccess()) {
				List<Data> localCards = new ArrayList<Data>();
				List<Data> localPaymentCards = new ArrayList<Data>();
				List<Data> localFRCards = new ArrayList<Data>();
				List<Data> localAchCards = new ArrayList<Data>();

				List<Data> cards = response.getDataList("retailerCards");
				for (Data card : cards) {
					String cardType = card.getString("cardType");
					String retailerId = card.getString("retailerId");

					// The checks run in order and the first match wins: cardType payment, then
					// cardType ACH, then retailerId 10001, else loyalty. A card with cardType ACH
					// and retailerId 10001 therefore goes to achCards. All comparisons ignore
					// case.
					if (!(TextUtils.isEmpty(cardType)) && ("payment".equalsIgnoreCase(cardType))) {
						localPaymentCards.add(card);
					} else if ((!TextUtils.isEmpty(cardType) && "ACH".equalsIgnoreCase(cardType))) {
						localAchCards.add(card);
					} else if ((!(TextUtils.isEmpty(retailerId)) && "10001".equalsIgnoreCase(retailerId))) {
						localFRCards.add(card);
					} else {
						//any other card is treated as a loyalty card
						localCards.add(card);
					}
				}
				// The raw list is dropped from the reply and replaced by the four sorted lists,
				// whose sizes add up to the original count. Callers must read the new keys, not
				// retailerCards.
				response.remove("retailerCards");
				response.putDataList("loyaltyCards", localCards);
				response.putDataList("paymentCards", localPaymentCards);
				response.putDataList("frCards", localFRCards);
				response.putDataList("achCards", localAchCards);

				// CardRepository gets every card, unsorted, in a new Data under the key cards.
				// This happens only on a successful reply.
				Data cardDataDictionary = new Data();
				cardDataDictionary.putDataList("cards", cards);
				CardRepository.storeCards(cardDataDictionary);

			}

		}

		return response;
	}

	/**
	 * Used for GETLOCATIONSFORINPROGRESSOFFER. The method argument is passed on as
	 * getNearbyLocations' offerId, and an ApiException becomes a null result instead of
	 * propagating to handleAction.
	 */
	private ApiResponse tryRequest(String method, Data data) {
		ApiResponse response;
		try {
			response = getNearbyLocations(method, data);
		} catch (ApiException ex) {
			response = null;
		}
		return response;
	}

	/**
	 * Handles GETUSERPREFERENCES by GETting members/{accountNumber}/preferences with
	 * memberAuthType. The path is joined from the stored account number instead of resolved from a
	 * template. Returns null without user data.
	 */
	private ApiResponse fetchPreferences(Data params) {
		ApiResponse response = null;
		Data userData = DataStore.getInstance().getData("UserData");
		if ((userData != null) && (!userData.isEmpty())) {

			String accountId = userData.getString("accountNumber");
			ApiRequest r = new ApiRequest(ApiRequest.HttpMethod.GET);
			r.setUrl(ApiRequest.buildUrl("members/" + accountId + "/preferences").toString());
			r.setAuthType("memberAuthType");

			addRequestParams(r, params);
			String json = RequestManager.getInstance().executeRequest(r);
			response = new ApiResponse(json);
		}

		return response;
	}

	/**
	 * Handles GETLOYALTYCARDS. It posts to the retailer cards path of the stored account and the
	 * participantUDK config value, and on success copies a card number into UserData. Returns null
	 * without user data.
	 */
	private ApiResponse fetchCardNumber(Data params) {

		ApiResponse response = null;

		Data userData = DataStore.getInstance().getData("UserData");
		if ((userData != null) && (!userData.isEmpty())) {

			String accountId = userData.getString("accountNumber");
			String retailerId = AppConfiguration.getConfigValue("participantUDK");
			ApiRequest r = new ApiRequest(ApiRequest.HttpMethod.POST);
			r.setUrl(ApiRequest.buildUrl("members/" + accountId + "/retailers/" + retailerId + "/cards").toString());
			r.setAuthType("memberAuthType");

			addRequestParams(r, params);
			String json = RequestManager.getInstance().executeRequest(r);
			response = new ApiResponse(json);

			//handle the response
			if (response.isSuccess()) {

				//get list of cards from response
				List<Data> cards = response.getDataList("retailerCards");

				// Only the first card is used. An empty list leaves UserData unchanged, and the
				// reply is still returned to the caller.
				if (cards.size() > 0) {
					Data card = cards.get(0);

					//append card number to UserData object
					userData.putString("cardNumber", card.getString("cardNumber"));

					// The changed UserData is put back under the same key with the secure cache
					// type, so later reads of UserData see cardNumber.
					DataStore.getInstance().put("UserData", userData, "secure");
				}
			}
		}
		return response;
	}

	/**
	 * Handles GETREWARDSINPROGRESS. It uses the same rewardsInProgress path as
	 * fetchRewardsInProgress, but with earnFlag N and no location box. Returns null without user
	 * data.
	 */
	private ApiResponse checkRewardsInProgress(Data params) {

		ApiResponse response = null;

		Data userData = DataStore.getInstance().getData("UserData");
		if ((userData != null) && (!userData.isEmpty())) {
			//build the request object
			ApiRequest r = new ApiRequest(ApiRequest.HttpMethod.GET);
			r.setUrl(ApiRequest.buildUrl(TemplateUtils.resolve("members/|~ UserData.accountNumber ~|/rewardsInProgress", params)).toString());

			r.addParam("rewardsInProgress", "Y");
			r.addParam("earnFlag", "N");
			r.setAuthType("combinedAuthType");

			addRequestParams(r, params);

			//dispatch the request via the request manager
			String json = RequestManager.getInstance().executeRequest(r);
			response = new ApiResponse(json);
		}

		return response;
	}



    /**
     * Handles GETTRANSACTIONSHISTORY. pageNumber and pageSize come from the top level of
     * handleAction's payload and may be empty, in which case they are left off the query.
     */
    private ApiResponse fetchTransactionHistory(Data params, String pageNumber, String pageSize) {
        Data userData = DataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }
        ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.GET);
        String url = "members/|~ UserData.accountNumber ~|/txnhistory";
        String resolvedUrl = TemplateUtils.resolve(url, params);
        apiRequest.setUrl(ApiRequest.buildUrl(resolvedUrl).toString());
        // Paging params go in before addRequestParams, so a pageNumber entry in the definition's
        // queryParams is added after the one set here.
        addPagingParams(pageNumber,pageSize,apiRequest);
        apiRequest.setAuthType("combinedAuthType");
        addRequestParams(apiRequest, params);
        String responseData = RequestManager.getInstance().executeRequest(apiRequest);
        ApiResponse response = new ApiResponse(responseData);
        return response;
    }

    /**
     * Adds each paging value only when it is non-empty; null and empty strings are skipped. For
     * pageNumber "2" and pageSize "" the query gets pageNumber=2 and no pageSize.
     */
    private void addPagingParams(String pageNumber, String pageSize, ApiRequest apiRequest) {
        if (!TextUtils.isEmpty(pageNumber)) {
            apiRequest.addParam("pageNumber", pageNumber);
        }
        if (!TextUtils.isEmpty(pageSize)) {
            apiRequest.addParam("pageSize", pageSize);
        }
    }

    /**
     * Handles LINKRETAILERCARDFORFR. It PUTs the remapped form with the stored account number to
     * the cardlink service URL and turns the service's linkResult into responseCode or error.
     * Returns null without user data or on ApiException.
     */
    private ApiResponse updateLoyaltyCardLink(Data data, Data params) {
        try {
            Data userData = DataStore.getInstance().getData("UserData");
            if (userData == null || userData.isEmpty()) {
                return null;
            }
            ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.PUT);
            apiRequest.setUrl(ApiRequest.buildServiceUrl("cardlink").toString());
            apiRequest.setAuthType("apiAuthType");
            // With null form data no body is set here, and addRequestParams then builds one from
            // postParams alone.
            if (data != null) {
                // remapKeys returns the mapped result, so data is reassigned. With cardFieldMap,
                // CardNumberInput becomes cardNumber and retailerId keeps its name.
                data = data.remapKeys(MemberRequests.cardFieldMap);
                data.putString("accountNumber", userData.getString("accountNumber"));
                apiRequest.setBody(data);
            }

            addRequestParams(apiRequest, params);
            String responseData = RequestManager.getInstance().executeRequest(apiRequest);
            ApiResponse updateResponse = new ApiResponse(responseData);
            // A linkResult of linked, in any case, adds responseCode SUCCESS, and any other
            // linkResult adds error ERROR. A reply without linkResult is left as the service sent
            // it, and the isSuccess check below reads the result.
            if (updateResponse.has("linkResult")) {
                if ("linked".equalsIgnoreCase(updateResponse.getString("linkResult"))) {
                    updateResponse.putString("responseCode", "SUCCESS");
                } else {
                    updateResponse.putString("error", "ERROR");
                }
            }
            if ( updateResponse.isSuccess() ){
                // Reset the cached card range match
                DataStore.getInstance().put("MatchingLoyaltyCardRangeData", null, "no");
                ValueStore.getInstance().removeValue("MatchingLoyaltyCardRangeData.retailers[selected]");
            }

            return updateResponse;
        } catch (ApiException e) {
            return null;
        }
    }

    /**
     * addReferringParams
     *
     * Copies the "$exc_" prefixed referring params into the request params
     * and adds all referring params as a list under the given name.
     */
    private void addReferringParams(ApiRequest apiRequest, String arrayName) {
        Data referringParams = DataStore.getInstance().getData("Internal_BranchReferringParamData");
        // Reads the body as it stands. Callers must have set or created the body before calling,
        // because the entries below are written into it.
        Data requestParams = apiRequest.getBody();

        // When nothing is stored, the request is left unchanged and no list is added.
        if (referringParams == null || referringParams.isEmpty()) {
            return;
        }

        Iterator<String> keys = referringParams.keys();
        String prefix = "$exc_";
        while (keys.hasNext()) {
            String key = keys.next();
            // Example: key $exc_source with value x puts source: x into the body. String.replace
            // removes every occurrence of the prefix, not only the leading one.
            if (key.startsWith(prefix)){
                String value = referringParams.getString(key);
                requestParams.putString(key.replace(prefix,""), value);
            }
        }
        // All stored params, prefixed or not, go to the helper. The resulting list is added under
        // arrayName only when it has at least one entry.
        List<Data> referringParamsList = DataUtil.helper.splitPartnerAttributes(referringParams);
        if ( referringParamsList.size() > 0 ){
            requestParams.putDataList(arrayName, referringParamsList );
        }
    }



    /**
     * Handles LINKRETAILERCARD by posting the remapped form, plus the stored account number, to
     * members/cardlink with apiAuthType. data must be non-null, since it is remapped before the
     * UserData check. Returns null without user data.
     */
    private ApiResponse createLoyaltyCardLink(Data data, Data params) {
        data = data.remapKeys(MemberRequests.cardFieldMap);

        Data userData = DataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        data.putString("accountNumber", userData.getString("accountNumber"));

        ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.POST);
        apiRequest.setUrl(ApiRequest.buildUrl("members/cardlink").toString());
        apiRequest.setAuthType("apiAuthType");
        apiRequest.setBody(data);
        addRequestParams(apiRequest, params);

        String responseData = RequestManager.getInstance().executeRequest(apiRequest);
        ApiResponse response = new ApiResponse(responseData);
        // Here the raw reply decides success, with no linkResult translation as in
        // updateLoyaltyCardLink. A success clears the same cached range match and selected
        // retailer.
        if ( response.isSuccess() ){
            // Reset the cached card range match
            DataStore.getInstance().put("MatchingLoyaltyCardRangeData", null, "no");
            ValueStore.getInstance().removeValue("MatchingLoyaltyCardRangeData.retailers[selected]");
        }

        return response;
    }


    /**
     * Fills inputDataSet in place from the personal-detail form fields for verifyMember, and
     * returns it. A null form returns inputDataSet unchanged, and a null inputDataSet is replaced
     * by a new Data. Absent form fields add nothing.
     */
    private Data buildPersonalDetails(Data data, Data inputDataSet) {
        if (data == null) {
            return inputDataSet;
        }

        if (inputDataSet == null) {
            inputDataSet = new Data();
        }
        if (data.has("FirstNameInput")) {
            inputDataSet.putString("firstName", data.getString("FirstNameInput"));
        }
        if (data.has("LastNameInput")) {
            inputDataSet.putString("lastName", data.getString("LastNameInput"));
        }
        if (data.has("MiddleNameInput")) {
            inputDataSet.putString("middleName", data.getString("MiddleNameInput"));
        }
        if (data.has("GenderInput")) {
            inputDataSet.putString("gender", data.getString("GenderInput"));
        }
        if (data.has("DateOfBirthInput")) {
            inputDataSet.putString("dateOfBirth", data.getString("DateOfBirthInput"));
        }
        if (data.has("EmailAddressInput")) {
            inputDataSet.putString("emailAddress", data.getString("EmailAddressInput"));
        }

        // PhoneInput appends a mobile primary entry (type M, category P) to any phoneNumber list
        // already in inputDataSet.
        if (data.has("PhoneInput")) {
            Data phoneNumber = new Data();
            phoneNumber.putString("number", data.getString("PhoneInput"));
            phoneNumber.putString("type", "M");
            phoneNumber.putString("category", "P");
            inputDataSet.addToDataList("phoneNumber", phoneNumber);
        }

        // PrimaryPhoneInput replaces the whole phoneNumber list, so when both phone fields are
        // present only this entry remains.
        if (data.has("PrimaryPhoneInput")) {
            Data phoneNumber = new Data();
            phoneNumber.putString("number", data.getString("PrimaryPhoneInput"));
            phoneNumber.putString("category", "P");
            phoneNumber.putString("type", "M");

            // The type becomes O only when the image flag is present and false. A true or absent
            // flag keeps M.
            if (data.has("PrimaryPhoneMobileTypeImage") && !data.getBooleanOrFalse("PrimaryPhoneMobileTypeImage")) {
                phoneNumber.putString("type", "O");
            }
            List<Data> phoneList = new ArrayList<>();
            phoneList.add(phoneNumber);
            inputDataSet.putDataList("phoneNumber", phoneList);
        }

        // An address is added only when zip, state, street1 and city are all present; street2 is
        // optional. A form missing city, for instance, sends no address. The entry is appended to
        // any existing address list.
        if (data.has("ZipInput") && data.has("StateInput") && data.has("Street1Input") && data.has("CityInput")) {
            Data addressList = new Data();
            addressList.putString("street1", data.getString("Street1Input"));
            if(data.has("Street2Input")){
                addressList.putString("street2", data.getString("Street2Input"));
            }
            addressList.putString("city", data.getString("CityInput"));
            addressList.putString("stateCode", data.getString("StateInput"));
            addressList.putString("zipCode", data.getString("ZipInput"));
            inputDataSet.addToDataList("address", addressList);
        }


        return inputDataSet;
    }

    /**
     * Handles LOCATIONCLICK by posting to the definition's url with its headers and params. The
     * second setAuthType call leaves the auth type null, so the request does not go out with
     * apiAuthType.
     */
    private ApiResponse postToUrl(Data params) {
        ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.POST);

        String url = params.getString("url");
        String resolvedUrl = TemplateUtils.resolve(url, null);
        apiRequest.setUrl(ApiRequest.buildUrl(resolvedUrl).toString());
        apiRequest.setAuthType("apiAuthType");
        apiRequest.setAuthType(null);
        // Header values are resolved against global data in addHeaders before the params are
        // merged.
        addHeaders(apiRequest, params);
        addRequestParams(apiRequest, params);
        String responseData = RequestManager.getInstance().executeRequest(apiRequest);
        return new ApiResponse(responseData);
    }


    /**
     * Builds the profile update body for updateMember. Where several form fields feed one key, the
     * later check overwrites the earlier one, so plain Input fields win over their Profile
     * variants. It also rewrites MemberIdStatusToggle in the caller's form data.
     */
    private Data buildProfileDetails(Data data, Data inputDataSet) {
        if (data == null) {
            return inputDataSet;
        }
        if (inputDataSet == null) {
            inputDataSet = new Data();
        }
        if (data.has("EmailAddressTextInput")) {
            inputDataSet.putString("userId", data.getString("EmailAddressTextInput"));

        }
        // Checked after EmailAddressTextInput, so when both are present userId holds the
        // UserIdInput value.
        if (data.has("UserIdInput")){
            inputDataSet.putString("userId", data.getString("UserIdInput"));
        }
        // PinInput takes priority; memberPinInputProfile is read only when PinInput is absent.
        if (data.has("PinInput")) {
            inputDataSet.putString("memberPin", data.getString("PinInput"));
        } else if (data.has("memberPinInputProfile")) {
            inputDataSet.putString("memberPin", data.getString("memberPinInputProfile"));
        }
        // true becomes INACT and false becomes ACT, compared ignoring case and written back into
        // data. Any other value is copied unchanged into memberIdStatus.
        if (data.has("MemberIdStatusToggle")) {
            if (data.getString("MemberIdStatusToggle").equalsIgnoreCase("true")) {
                data.putString("MemberIdStatusToggle", "INACT");
            } else if (data.getString("MemberIdStatusToggle").equalsIgnoreCase("false")) {
                data.putString("MemberIdStatusToggle", "ACT");
            }

            inputDataSet.putString("memberIdStatus", data.getString("MemberIdStatusToggle"));
        }
        if (data.has("ProfileFnameTextInput")) {
            inputDataSet.putString("firstName", data.getString("ProfileFnameTextInput"));
        }
        if (data.has("FirstNameInput")) {
            inputDataSet.putString("firstName", data.getString("FirstNameInput"));
        }
        // Three phone fields feed phoneNumber in this order: MobileNumberInput sets a one-entry
        // list, PrimaryPhoneInput replaces it, and PhoneInput appends. With all three present, the
        // body holds the primary and the PhoneInput entries.
        if (data.has("MobileNumberInput")) {
            Data phoneNumber = new Data();
            phoneNumber.putString("number", data.getString("MobileNumberInput"));
            phoneNumber.putString("type", "M");
            phoneNumber.putString("category", "P");
            List<Data> phoneList = new ArrayList<>();
            phoneList.add(phoneNumber);
            inputDataSet.putDataList("phoneNumber", phoneList);
        }
        if (data.has("PrimaryPhoneInput")) {
            Data phoneNumber = new Data();
            phoneNumber.putString("number", data.getString("PrimaryPhoneInput"));
            phoneNumber.putString("category", "P");
            phoneNumber.putString("type", "M");
            if (data.has("PrimaryPhoneMobileTypeImage") && !data.getBooleanOrFalse("PrimaryPhoneMobileTypeImage")) {
                phoneNumber.putString("type", "O");
            }
            List<Data> phoneList = new ArrayList<>();
            phoneList.add(phoneNumber);
            inputDataSet.putDataList("phoneNumber", phoneList);
        }
        if (data.has("PhoneInput")) {
            Data phoneNumber = new Data();
            phoneNumber.putString("number", data.getString("PhoneInput"));
            phoneNumber.putString("type", "M");
            phoneNumber.putString("category", "P");
            inputDataSet.addToDataList("phoneNumber", phoneNumber);
        }

        // Either zip field starts a primary (type P) address. Each part prefers the plain field
        // over the Profile field when both exist, and parts with neither field are left out.
        if (data.has("ZipcodeInputProfile") || data.has("ZipcodeInput")) {
            Data addressList = new Data();
            if (data.has("ZipcodeInputProfile")) {
                addressList.putString("zipCode", data.getString("ZipcodeInputProfile"));
            }
            if (data.has("ZipcodeInput")) {
                addressList.putString("zipCode", data.getString("ZipcodeInput"));
            }
            addressList.putString("type", "P");
            if (data.has("StateInputProfile")) {
                addressList.putString("stateCode", data.getString("StateInputProfile"));
            }
            if (data.has("StateInput")) {
                addressList.putString("stateCode", data.getString("StateInput"));
            }
            if (data.has("CityInputProfile")) {
                addressList.putString("city", data.getString("CityInputProfile"));
            }
            if (data.has("CityInput")) {
                addressList.putString("city", data.getString("CityInput"));
            }
            if (data.has("Street1InputProfile")) {
                addressList.putString("street1", data.getString("Street1InputProfile"));
            }
            if (data.has("Street1Input")) {
                addressList.putString("street1", data.getString("Street1Input"));
            }
            if (data.has("Street2InputProfile")) {
                addressList.putString("street2", data.getString("Street2InputProfile"));
            }
            if (data.has("Street2Input")) {
                addressList.putString("street2", data.getString("Street2Input"));
            }
            List<Data> addressList1 = new ArrayList<>();
            addressList1.add(addressList);

            inputDataSet.putDataList("address", addressList1);
        }
        // A shipping zip builds a type S address that replaces the address list, so when both zip
        // kinds are present only the shipping address is sent.
        if (data.has("ShippingZipcodeInput")) {
            Data addressList = new Data();
            if (data.has("ShippingZipcodeInput")) {
                addressList.putString("zipCode", data.getString("ShippingZipcodeInput"));
            }
            addressList.putString("type", "S");
            if (data.has("ShippingStateInput")) {
                addressList.putString("stateCode", data.getString("ShippingStateInput"));
            }
            if (data.has("ShippingCityInput")) {
                addressList.putString("city", data.getString("ShippingCityInput"));
            }
            if (data.has("ShippingStreet1Input")) {
                addressList.putString("street1", data.getString("ShippingStreet1Input"));
            }
            if (data.has("ShippingStreet2Input")) {
                addressList.putString("street2", data.getString("ShippingStreet2Input"));
            }
            List<Data> addressList1 = new ArrayList<>();
            addressList1.add(addressList);
            inputDataSet.putDataList("address", addressList1);
        }
        // The same override order holds for date of birth, gender and the household fields: the
        // Profile value is set first, and the plain Input value replaces it when present.
        if (data.has("DateOfBirthInputProfile")) {
            inputDataSet.putString("dateOfBirth", data.getString("DateOfBirthInputProfile"));
        }
        if (data.has("DateOfBirthInput")) {
            inputDataSet.putString("dateOfBirth", data.getString("DateOfBirthInput"));
        }
        if (data.has("LastNameInput")) {
            inputDataSet.putString("lastName", data.getString("LastNameInput"));
        }
        if (data.has("GenderInputProfile")) {
            inputDataSet.putString("gender", data.getString("GenderInputProfile"));
        }
        if (data.has("GenderInput")) {
            inputDataSet.putString("gender", data.getString("GenderInput"));
        }
        if ( data.has("HouseholdSizeInputProfile")) {
            inputDataSet.putString("householdSize", data.getString("HouseholdSizeInputProfile"));
        }
        if ( data.has("HouseholdSizeInput")) {
            inputDataSet.putString("householdSize", data.getString("HouseholdSizeInput"));
        }
        if ( data.has("HouseholdIncomeInputProfile")){
            inputDataSet.putString("householdIncome", data.getString("HouseholdIncomeInputProfile"));
        }
        if ( data.has("HouseholdIncomeInput")){
            inputDataSet.putString("householdIncome", data.getString("HouseholdIncomeInput"));
        }

        return inputDataSet;
    }


    // -------------------------
    // Singleton helpers
    // -------------------------
    public static MemberRequests getInstance() {
        // Holder idiom: InstanceHolder is loaded on the first call, so the singleton is built
        // lazily, and JVM class initialisation runs that exactly once, even with concurrent
        // callers.
        return MemberRequests.InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        public static final MemberRequests INSTANCE;
        static {
            MemberRequests instance;
            try {
                instance = new MemberRequests();
            } catch (ApiException e) {
                // If the constructor throws ApiException, the holder stores null and getInstance
                // returns null from then on.
                instance = null;
            }
            INSTANCE = instance;
        }
    }


    /**
     * Handles MWSREPLACEZIPLINECARD by PUTting to the member path followed by the definition's
     * url, with memberAuthType. For account A1 and url /x, the path becomes members/A1/x. Returns
     * null without user data.
     */
    private ApiResponse getMember(Data actionData) {
        ApiResponse result = null;
        Data userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.PUT);
            String memberPath = TemplateUtils.resolve("members/|~ UserData.accountNumber ~|", actionData);
            String url = TemplateUtils.resolve(actionData.getString("url"), null);
            apiRequest.setUrl(ApiRequest.buildUrl(memberPath + url).toString());
            apiRequest.setAuthType("memberAuthType");
            addRequestParams(apiRequest, actionData);

            String responseValue = RequestManager.getInstance().executeRequest(apiRequest);
            result = new ApiResponse(responseValue);
        }
        return result;
    }

    /**
     * Handles OFFEROPTIN by posting to the offer id path of the stored account. On success,
     * OfferDataProcessor.applyFrictionStatus gets the same resolved offer id. Returns null without
     * user data.
     */
    private ApiResponse addOffer(Data actionData) {
        ApiResponse result = null;
        Data userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.POST);

            // A null payload becomes empty Data, so the offer id placeholder then resolves without
            // any Local values.
            if (null == actionData) {
                actionData = new Data();
            }
            String offerId = TemplateUtils.resolve("|~ Local.pathParams.offerId ~|", actionData);
            String url = TemplateUtils.resolve("members/|~ UserData.accountNumber ~|/offerids/|~ Local.pathParams.offerId ~|", actionData);
            apiRequest.setUrl(ApiRequest.buildUrl(url).toString());
            apiRequest.setAuthType("memberAuthType");
            // An empty body is set first so that postParams, including the offerOptStatus default
            // from handleAction, are written into it.
            Data body = new Data();
            apiRequest.setBody(body);
            addRequestParams(apiRequest, actionData);

            String responseValue = RequestManager.getInstance().executeRequest(apiRequest);
            result = new ApiResponse(responseValue);

            if (result.isSuccess()) {
                OfferDataProcessor.applyFrictionStatus(offerId);
            }
        }
        return result;
    }

    /**
     * Fallback for actions without their own case. It builds the request from the definition's
     * requestMethod, url, headers, responseFormat and params, and a resolver, when given, can
     * reshape the path, the auth and the reply.
     */
    private ApiResponse executeRequest(Data actionData, ActionResolver resolver) {
        ApiRequest apiRequest = null;

        String requestMethod = actionData.getString("requestMethod");

        // requestMethod must be present, since a switch on a null String throws
        // NullPointerException. Matching is case-sensitive, so "get" or any value other than GET,
        // POST, PUT or DELETE leaves apiRequest null and the method returns null.
        switch (requestMethod) {
            case "GET":
                apiRequest = new ApiRequest(ApiRequest.HttpMethod.GET);
                break;

            case "POST":
                apiRequest = new ApiRequest(ApiRequest.HttpMethod.POST);
                break;

            case "PUT":
                apiRequest = new ApiRequest(ApiRequest.HttpMethod.PUT);
                break;
            case "DELETE":
                apiRequest = new ApiRequest(ApiRequest.HttpMethod.DELETE);
                break;
        }

        if (apiRequest == null) {
            return null;
        }

        final String endpoint = TemplateUtils.resolve(actionData.getString("url"), null);
        // Without a resolver the definition's url is used as it is
        apiRequest.setUrl(endpoint);

        // The resolver, when given, shapes the endpoint, the auth and the response
        if (resolver != null) {
            apiRequest.setUrl(resolver.normalizePath(endpoint));
            // applyAuthTypes may hand back a different request, so the result is reassigned before
            // setSkipSession, and the later steps use the returned object.
            apiRequest = AuthRegistry.INSTANCE.getApplier().applyAuthTypes(apiRequest, actionData, resolver);

            if (resolver.isEnabled()) {
                apiRequest.setSkipSession();
            }
        }
        apiRequest = addHeaders(apiRequest, actionData);

        if (actionData.has("responseFormat")) {
            apiRequest.setResponseType(actionData.getString("responseFormat"));
        }

        addRequestParams(apiRequest, actionData);

        String responseValue = RequestManager.getInstance().executeRequest(apiRequest);
        // The resolver rewrites the raw reply only when it is non-null and non-empty; otherwise
        // ApiResponse gets the raw value as it is.
        if (responseValue != null && responseValue.length() > 0 && resolver != null) {
            responseValue = resolver.resolveValue(actionData, responseValue);
        }

        return new ApiResponse(responseValue);
    }

    /**
     * Handles DELETEACCOUNT by DELETEing the definition's url with headers and skipSession but
     * without addRequestParams, so queryParams and postParams are not sent. Returns null without
     * user data or on ApiException.
     */
    private ApiResponse deleteMember(Data actionData) {
        ApiResponse result = null;
        try {
            Data userData = DataStore.getInstance().getData("UserData");
            if (userData != null && !userData.isEmpty()) {
                ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.DELETE);
                String url = TemplateUtils.resolve(actionData.getString("url"), null);
                apiRequest.setUrl(ApiRequest.buildUrl(url).toString());
                apiRequest.setAuthType("memberAuthType");
                apiRequest.setSkipSession();
                addHeaders(apiRequest, actionData);
                String responseValue = RequestManager.getInstance().executeRequest(apiRequest);
                result = new ApiResponse(responseValue);
            }
        } catch (ApiException apiException) {
        }
        return result;
    }

    /**
     * Handles SUBMITMEMBERIDSTATUS. actionData is the form data and userData the resolved payload.
     * It PUTs a body holding memberIdStatus to the member path. actionData must be non-null.
     * Returns null without stored user data.
     */
    private ApiResponse updateMemberStatus(Data actionData, Data userData) throws JSONException {
        ApiResponse result = null;
        Data currentUserData = DataStore.getInstance().getData("UserData");
        if (currentUserData != null && !currentUserData.isEmpty()) {
            JSONObject bodyObject = new JSONObject();
            // true becomes INACT and false becomes ACT, ignoring case. Without the toggle field
            // the JSON body starts empty and holds only what postParams add.
            if (actionData.has("MemberIdStatusToggle")) {
                if (actionData.getString("MemberIdStatusToggle").equalsIgnoreCase("true")) {
                    actionData.setValue("MemberIdStatusToggle", "INACT");
                } else if (actionData.getString("MemberIdStatusToggle").equalsIgnoreCase("false")) {
                    actionData.setValue("MemberIdStatusToggle", "ACT");
                }
                bodyObject.put("memberIdStatus", actionData.getString("MemberIdStatusToggle"));
            }

            ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.PUT);
            String url = TemplateUtils.resolve("members/|~ UserData.accountNumber ~|", userData);
            apiRequest.setUrl(ApiRequest.buildUrl(url).toString());
            apiRequest.setAuthType("memberAuthType");
            Data body = new Data(bodyObject);
            // The body is set before addRequestParams so that postParams merge into it.
            apiRequest.setBody(body);
            addRequestParams(apiRequest, userData);

            String responseValue = RequestManager.getInstance().executeRequest(apiRequest);
            result = new ApiResponse(responseValue);
        }
        return result;
    }

    /**
     * Handles OPTPAYMENTCARD by PUTting to the paymentcard opt service path of the stored account,
     * with params from the payload. Returns null without user data.
     */
    private ApiResponse updatePaymentCardOptions(Data actionData, Data userData) {
        ApiResponse result = null;
        Data currentUserData = DataStore.getInstance().getData("UserData");
        if (currentUserData != null && !currentUserData.isEmpty()) {
            String url = TemplateUtils.resolve("members/|~ UserData.accountNumber ~|/paymentcard/opt", userData);
            ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.PUT);
            apiRequest.setUrl(ApiRequest.buildServiceUrl(url).toString());
            apiRequest.setAuthType("memberAuthType");
            addRequestParams(apiRequest, userData);
            String responseValue = RequestManager.getInstance().executeRequest(apiRequest);
            result = new ApiResponse(responseValue);
        }
        return result;
    }

    /**
     * Handles REDEEMPOINTS with the original, unresolved payload. It posts to
     * members/{accountNumber}/convert/ with that payload's params. Returns null without user data.
     */
    private ApiResponse convertMember(Data actionData) {
        ApiResponse result = null;
        Data userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            String accountNumber = userData.getString("accountNumber");
            ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.POST);
            apiRequest.setUrl(ApiRequest.buildUrl("members/" + accountNumber + "/convert/").toString());
            apiRequest.setAuthType("memberAuthType");
            addRequestParams(apiRequest, actionData);
            String responseValue = RequestManager.getInstance().executeRequest(apiRequest);
            result = new ApiResponse(responseValue);
        }
        return result;
    }

    /**
     * Handles REPORTPERMISSIONS by posting to the definition's url with headers and params,
     * skipping the session. It has no UserData check, and an ApiException yields null.
     */
    private ApiResponse submitRequest(Data actionData) {
        ApiResponse result = null;
        try {
            ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.POST);
            String url = TemplateUtils.resolve(actionData.getString("url"), null);
            apiRequest.setUrl(ApiRequest.buildUrl(url).toString());
            apiRequest.setAuthType("memberAuthType");
            apiRequest.setSkipSession();
            addHeaders(apiRequest, actionData);
            addRequestParams(apiRequest, actionData);

            String responseValue = RequestManager.getInstance().executeRequest(apiRequest);
            result = new ApiResponse(responseValue);
        } catch (ApiException ignored) {
        }
        return result;
    }

    /**
     * Shared by GETLOCATIONS, GETLOCATIONSFOREARNEDOFFER and GETLOCATIONSFORINPROGRESSOFFER. It
     * GETs locations inside a box around CurrentLocation, optionally filtered by offerId and
     * paged. Returns null without user data or without a stored location.
     */
    private ApiResponse getNearbyLocations(String offerId, Data actionData) {
        ApiResponse result = null;
        Data userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            String pageNumber = null, pageSize = null;
            // PageSize is read only when PageNumber is present. Otherwise both stay null, and
            // addPagingParams skips them.
            if (actionData.has("PageNumber")) {
                pageNumber = actionData.getString("PageNumber");
                pageSize = actionData.getString("PageSize");
            }

            LatLngBounds bounds = null;
            // When the visible map region is sent, the helper parses it, and that region later
            // replaces the radius box.
            if (actionData.has("latlongBoundForVisibleRegion")) {
                final String latLongBounds = actionData.getString("latlongBoundForVisibleRegion");
                bounds = DataUtil.helper.parseLatLngBounds(latLongBounds);
            }

            // The stored selected map index is cleared on every call that has user data, even when
            // no request follows because no location is stored.
            DataStore.getInstance().put("selectedMapIndex", null, "no");
            String accountNumber = userData.getString("accountNumber");
            Location location = new Location("ccmdCustom");

            Data dataCurrentLocation = DataStore.getInstance().getData("CurrentLocation");

            if (dataCurrentLocation != null) {
                location.setLatitude(Double.parseDouble(dataCurrentLocation.getString("latitude")));
                location.setLongitude(Double.parseDouble(dataCurrentLocation.getString("longitude")));
                GeoBounds geoBounds;
                // With a visible region, the box comes from GeoBounds.fromBounds. Without one, it
                // comes from mapRadius kilometres around the location, as in
                // fetchRewardsInProgress.
                if (bounds != null) {
                    geoBounds = GeoBounds.fromBounds(location, bounds);
                } else {
                    String mapRadiusValue = AppConfiguration.getConfigValue("mapRadius");
                    geoBounds = GeoBounds.fromCenter(location, new Distance(Distance.DistanceUnit.KM, Double.parseDouble(mapRadiusValue)));
                }
                ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.GET);
                // Headers are added before the URL and params. The center latitude and longitude
                // are sent below as the stored text, not the parsed doubles.
                addHeaders(apiRequest, actionData);
                apiRequest.setUrl(ApiRequest.buildUrl("locations").toString());
                apiRequest.addParam("accountNumber", accountNumber);
                apiRequest.addParam("minLatitude", String.valueOf(geoBounds.getMinLatitude()));
                apiRequest.addParam("maxLatitude", String.valueOf(geoBounds.getMaxLatitude()));
                apiRequest.addParam("minLongitude", String.valueOf(geoBounds.getMinLongitude()));
                apiRequest.addParam("maxLongitude", String.valueOf(geoBounds.getMaxLongitude()));
                apiRequest.addParam("latitude", dataCurrentLocation.getString("latitude"));
                apiRequest.addParam("longitude", dataCurrentLocation.getString("longitude"));
                apiRequest.addParam("rewardsInProgress", "Y");
                // offerId is null for GETLOCATIONS and a resolved selected offer id for the two
                // offer variants. An empty value adds no filter.
                if (!TextUtils.isEmpty(offerId)) {
                    apiRequest.addParam("offerId", offerId);
                }
                addPagingParams(pageNumber, pageSize, apiRequest);
                apiRequest.setAuthType("apiAuthType");

                // These callers pass the raw payload, so params come from its nested actionsData.
                // When actionsData is missing, addRequestParams returns without adding anything.
                Data params = actionData.getData("actionsData");
                addRequestParams(apiRequest, params);
                String apiResponse = RequestManager.getInstance().executeRequest(apiRequest);
                result = new ApiResponse(apiResponse);
            }
        }
        return result;
    }

    /**
     * Handles GENERATEACHCARD by GETting the definition's url with apiAuthType. It has no UserData
     * check.
     */
    private ApiResponse getUrlRequest(Data actionData) {
        ApiResponse result = null;

        ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.GET);

        String url = TemplateUtils.resolve(actionData.getString("url"), null);
        apiRequest.setUrl(ApiRequest.buildUrl(url).toString());
        apiRequest.setAuthType("apiAuthType");
        addRequestParams(apiRequest, actionData);

        String responseValue = RequestManager.getInstance().executeRequest(apiRequest);
        result = new ApiResponse(responseValue);

        return result;
    }

	
	/**
	 * Handles SETUSERPREFERENCES with the raw payload by posting optin true or false to the
	 * preference id path. actionsData must exist, since it is read before the UserData check. A
	 * missing optInstatus sends false.
	 */
	private ApiResponse optInPreference(Data data) {
		ApiResponse response = null;		
		Data actionsData = data.getData("actionsData");
		String optInPreferenceId = actionsData.getString("preferenceId");
		boolean optIsEnabled = actionsData.getBooleanOrFalse("optInstatus");
		Data userData = DataStore.getInstance().getData("UserData");
		if (userData != null && !userData.isEmpty()) {
			String accountNumber = userData.getString("accountNumber");
			ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
			request.setUrl(ApiRequest.buildUrl("members/" + accountNumber + "/preferences/" + optInPreferenceId).toString());
			Data requestBody = new Data();
			requestBody.putBoolean("optin", optIsEnabled);
			request.setBody(requestBody);
			request.setAuthType("memberAuthType");
			// Params are read again from the raw actionsData, so handleAction's template
			// resolution does not apply to them.
			addRequestParams(request, data.getData("actionsData"));
			String apiResponseString = RequestManager.getInstance().executeRequest(request);
			response = new ApiResponse(apiResponseString);			
		}
		return response;
	}
	
	/**
	 * Handles SUBMITSIGNUP. It remaps the form through codeMap and posts it to members with
	 * referring params and a device tag header. On success it either marks a pending verification
	 * or completes a local login.
	 */
	private ApiResponse signUp(Data data, Data actionsData) {
		// Form fields not in codeMap are left out of the body. tcAction is then set to true on
		// every request this method sends.
		Data requestBody = data.remapKeys(codeMap);
		requestBody.putString("tcAction", "true");
		// primaryPhoneType is M unless the form has PrimaryPhoneMobileTypeImage set to false,
		// which makes it O. It is set only when the remapped body has primaryPhone.
		if(requestBody.has("primaryPhone")) {
			requestBody.putString("primaryPhoneType", "M");
			if(data.has("PrimaryPhoneMobileTypeImage") && !data.getBooleanOrFalse("PrimaryPhoneMobileTypeImage")) {
				requestBody.putString("primaryPhoneType", "O");
			}
		}
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
		request.setUrl(ApiRequest.buildUrl("members").toString());
		request.setAuthType("apiAuthType");
		request.setBody(requestBody);
		// Called after setBody, so the $exc_ values and the partnerAttributes list go into
		// requestBody.
		addReferringParams(request, "partnerAttributes");
		addRequestParams(request, actionsData);
		request.addHeader("tags", DataUtil.helper.getDeviceTag());
		String apiResponseString = RequestManager.getInstance().executeRequest(request);
		ApiResponse response = new ApiResponse(apiResponseString);
		if (response.isSuccess()) {
			// signup request is successful.
			if (response.has("nextStep")) {
				// A nextStep of login, in any case, keeps the whole reply under
				// SignupVerificationPendingData and skips the local login. Any other nextStep does
				// nothing here.
				if (response.getString("nextStep").equalsIgnoreCase("login")) {
					DataStore.getInstance().putDefault("SignupVerificationPendingData", response);
				}
			} else {
				// Without nextStep, the reply updates AccountInfo. The cache is then cleared
				// before the system values are written, the biometric flag is turned off, and the
				// form is saved for login.
				AccountInfo.getInstance().update(apiResponseString);
				DataStore.getInstance().clearCache();
				String userId = data.getString("EmailAddressInput");
				/* A new user signed up, so the biometric flag is reset. */
				DataStore.getInstance().putSystemBoolean("biometricAuthenticationEnabled", false);
				DataStore.getInstance().putSystemString("lastLoggedInUser", userId);
				/* Invoking the Login step. */
				LoginStore.saveLoginFormData(data);
			}
			// The sign-up event is tracked for every successful reply, with or without nextStep.
			ScreenTracker.getInstance().trackEvent("UserSignedUp", null);
		}
		// Runs whether or not the request succeeded.
		if (response.isSessionExpired()) {
			LogoutHandler.logout();
		}
		return response;
	}
	
	/**
	 * Handles GETCATALOG with the raw payload by GETting the catalog of the stored account and the
	 * participantUDK retailer. Returns null without user data.
	 */
	private ApiResponse getCatalog(Data data) {
		ApiResponse catalogResponse = null;
		Data userData = DataStore.getInstance().getData("UserData");
		if (userData != null && !userData.isEmpty()) {
			String accountNumber = userData.getString("accountNumber");
			String retailerId = AppConfiguration.getConfigValue("participantUDK");
			ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
			request.setUrl(ApiRequest.buildUrl("members/" + accountNumber + "/retailers/" + retailerId + "/catalog").toString());
			request.setAuthType("memberAuthType");
			addRequestParams(request, data);
			String apiResponseString = RequestManager.getInstance().executeRequest(request);
			catalogResponse = new ApiResponse(apiResponseString);			
		}
		return catalogResponse;
	}	
	
	/**
	 * Handles GETCATALOGREWARDS. It uses the same path as getCatalog plus /rewards, also with the
	 * raw payload, and returns null without user data.
	 */
	private ApiResponse getRewards(Data data) {
		ApiResponse rewardsResponse = null;
		Data userData = DataStore.getInstance().getData("UserData");
		if (userData != null && !userData.isEmpty()) {
			String accountNumber = userData.getString("accountNumber");
			String retailerId = AppConfiguration.getConfigValue("participantUDK");
			ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
			request.setUrl(ApiRequest.buildUrl("members/" + accountNumber + "/retailers/" + retailerId + "/catalog/rewards").toString());
			request.setAuthType("memberAuthType");
			addRequestParams(request, data);
			String apiResponseString = RequestManager.getInstance().executeRequest(request);
			rewardsResponse = new ApiResponse(apiResponseString);			
		}
		return rewardsResponse;
	}
	
	/*
	 * Creates an account from the sign-up form fields and posts it to the
	 * endpoint given by the "url" entry of the action data.
	 */
	private ApiResponse createAccount(Data data, Data eventData) {
		// Handles SUBMITSWEEPSTAKE. data is the resolved payload with the url, and eventData is
		// the raw form. The body starts empty, so with a null form only postParams fill it.
		Data postData = new Data();
		if (eventData != null) {
			/* Map the required fields. */
			if (eventData.has("FirstNameInput")) {
				postData.putString("firstName", eventData.getString("FirstNameInput"));
			}
			if (eventData.has("LastNameInput")) {
				postData.putString("lastName", eventData.getString("LastNameInput"));
			}
			if (eventData.has("EmailAddressInput")) {
				postData.putString("userId", eventData.getString("EmailAddressInput"));
			}
			if (eventData.has("MobileNumberInput")) {
				postData.putString("phone", eventData.getString("MobileNumberInput"));
			}
			// The flag is copied as text into phoneType, not turned into M or O as in signUp.
			if (eventData.has("PrimaryPhoneMobileTypeImage")) {
				postData.putString("phoneType", eventData.getString("PrimaryPhoneMobileTypeImage"));
			}
			if (eventData.has("CategoryInput")) {
				postData.putString("category", eventData.getString("CategoryInput"));
			}
			// termsAcceptance is sent as the string true only when TermsOptInImage is present and
			// true; otherwise it is false. It is set whenever the form is non-null.
			if (eventData.has("TermsOptInImage") && eventData.getBooleanOrFalse("TermsOptInImage")) {
				postData.putString("termsAcceptance", "true");
			} else {
				postData.putString("termsAcceptance", "false");
			}			
			/* Mapping the address. */
			Data addressData = new Data();
			if (eventData.has("StreetInput")) {
				addressData.putString("street", eventData.getString("StreetInput"));
			}
			if (eventData.has("CityInput")) {
				addressData.putString("city", eventData.getString("CityInput"));
			}
			if (eventData.has("StateInput")) {
				addressData.putString("state", eventData.getString("StateInput"));
			}
			if (eventData.has("ZipcodeInputSignup")) {
				addressData.putString("zip", eventData.getString("ZipcodeInputSignup"));
			}
			// The nested address object is added only when at least one of its four fields is
			// present.
			if (!addressData.isEmpty()) {
				postData.putData("address", addressData);
			}
			if (eventData.has("GenderInput")) {
				postData.putString("gender", eventData.getString("GenderInput"));
			}
			if (eventData.has("DateOfBirthInput")) {				
				postData.putString("dateOfBirth", eventData.getString("DateOfBirthInput"));
			}
		}
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
		String endPoint = data.getString("url");
		endPoint = TemplateUtils.resolve(endPoint, null);
		request.setUrl(ApiRequest.buildUrl(endPoint).toString());
		request.setBody(postData);
		request.setAuthType("memberAuthType");
		request.useJsonBody();
		addRequestParams(request, data);
		String apiResponseString = RequestManager.getInstance().executeRequest(request);
		ApiResponse response = new ApiResponse(apiResponseString);
		return response;
	}
	
	 /**
     * Sends the card link request for the signed-in member.
     * 
     * @param template
     *            {@link Data} object with the request params
     * 
     */
    private ApiResponse linkCard(Data template) {
        // handleAction routes UNLINKRETAILERCARDFORFR here. The method PUTs to the cardlink
        // service URL with a body from postParams only and treats a linkResult of unlinked, in any
        // case, as success. Returns null without user data.
        ApiResponse link = null;

        Data userData = DataStore.getInstance().getData("UserData");

        if (userData != null && !userData.isEmpty()) {
        	ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);

        	/* Set the request URL. */
        	request.setUrl(ApiRequest.buildServiceUrl("cardlink").toString());

        	request.setAuthType("apiAuthType");

        	addRequestParams(request, template);

        	String response = RequestManager.getInstance().executeRequest(request);

        	link = new ApiResponse(response);
        	if(link.has("linkResult")) {
        		if("unlinked".equalsIgnoreCase(link.getString("linkResult"))) {
        			link.putString("responseCode", "SUCCESS");
        		} else {
        			link.putString("error", "ERROR");
        		}
        	}
        }

        return link;
    }

	/* Unlinks the payment card of the signed-in member. */
	private ApiResponse unlinkCard2( Data data) {
        // Handles UNLINKPAYMENTCARD by posting to the paymentcard unlink service path of the
        // stored account. Returns null without user data.
        ApiResponse response = null;
        String path = "members/|~ UserData.accountNumber ~|/paymentcard/unlink";
        Data userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
	        path = TemplateUtils.resolve(path, data);
	        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
	        request.setUrl(ApiRequest.buildServiceUrl(path).toString());
	        request.setAuthType("memberAuthType");
	        addRequestParams(request, data);
	        String responseString = RequestManager.getInstance().executeRequest(request);
	        response = new ApiResponse(responseString);
        }
        return response;
    }

	/**
	 * Builds the offers screen for GETFROFFERS and for actions whose name contains it. It fetches
	 * categories, appends categories from app content, and attaches an OffersData object to each
	 * one. Later pages skip those steps and return offers alone.
	 */
	public ApiResponse getCategories(Data eventData) throws JSONException {
		String pageNumber = "";
		if(eventData.has("PageNumber"))
		{
			pageNumber = eventData.getString("PageNumber");
		}
		/* Pages after the first only load the offers of the requested categories. */
		if (!TextUtils.isEmpty(pageNumber) && Integer.parseInt(pageNumber) > 1) {
			// From page 2 on, the categoryIds query value of actionsData is the filter. PageNumber
			// must be numeric, since parseInt throws otherwise.
			return getOffersByCategory(eventData.getValueAsString("actionsData.queryParams.categoryIds"), eventData);
		}

		Data actionData = eventData.getData("actionsData");
		ApiResponse apiResponse = fetchCategories(actionData);
		// A reply without categories starts an empty list, so content categories can still be
		// added to it.
		List<Data> categories = apiResponse.getDataList("categories");
		if (categories == null) {
			categories = new ArrayList<Data>();
		}
		// The content value is a JSON array of arrays of name/value items, and each inner array
		// becomes one flat category. Example: [[{name: id, value: C1}]] adds the category {id:
		// C1}.
		String categoriesCarousel = TemplateUtils.resolveAll("|~ Content.AppAdditionalCategories.Container.AdditionalCategoriesContainer ~|");
		if (!TextUtils.isEmpty(categoriesCarousel)) {
			JSONArray dynamicCategories = new JSONArray(categoriesCarousel);
			for(int c = 0; c < dynamicCategories.length(); c++) {
				Data formattedObjToAddAtArray = new Data();
				for(Data categoryItem : new Data("items", dynamicCategories.optJSONArray(c)).getDataList("items")){
					formattedObjToAddAtArray.putString(categoryItem.getString("name"), categoryItem.getString("value"));
				}
				categories.add(formattedObjToAddAtArray);
			}
		}

		for (Data category : categories) {
			String categoryId = category.getString("id");
			// A category with jsonURL is loaded from that full URL with no auth type set. The
			// others get offers by their id from getOffersByCategory, which may return null when
			// no user data or location is stored.
			if (category.has("jsonURL")) {
				String jsonURL = category.getString("jsonURL");
				ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
				request.setUrl(jsonURL);
				request.addHeader("Content-Type", "application/json");
				String categoryResponse = RequestManager.getInstance().executeRequest(request);
				category.putData("OffersData", new Data(categoryResponse));
			} else {
				Data categoryOffersData = getOffersByCategory(categoryId, eventData);
				category.putData("OffersData", categoryOffersData);
			}
		}
		// The list, now holding the content categories and each OffersData, replaces the one in
		// the reply.
		apiResponse.remove("categories");
		apiResponse.putDataList("categories", categories);
		return apiResponse;
	}


    /**
     * Handles UPDATEMEMBERATTRIBUTES by sending the stored referring params as member attributes.
     * With nothing stored it returns a synthetic SUCCESS reply and sends nothing. Without user
     * data it returns null.
     */
    public ApiResponse updateMemberAttributes(final Data data) {
        ApiResponse postAttributeResponse = null;
        if (DataStore.getInstance().getData("Internal_BranchReferringParamData") == null) {
            return new ApiResponse("{\"responseCode\":\"SUCCESS\"}");
        }
        final Data userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            final ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.POST);
            apiRequest.setUrl(ApiRequest.buildUrl(TemplateUtils.resolve("members/attributes", data)).toString());
            apiRequest.setAuthType("apiAuthType");
            // The fixed fields below write into getBody(), which exists only because
            // addRequestParams created it from postParams. handleAction makes sure postParams is
            // present.
            this.addRequestParams(apiRequest, data);
            apiRequest.getBody().put("accountNumber", DataStore.getInstance().getData("UserData").getString("accountNumber"));
            apiRequest.getBody().put("attributeId", "14");
            apiRequest.getBody().put("auditUserId", "");
            apiRequest.getBody().put("auditUser", "");
            apiRequest.getBody().put("reasonCode", "Mobile");
            this.addReferringParams(apiRequest, "memberAttributes");
            final String executeRequest = RequestManager.getInstance().executeRequest(apiRequest);
            postAttributeResponse = new ApiResponse(executeRequest);
            // A success clears the stored referring params with the persist cache type, so a later
            // call takes the early SUCCESS path without sending again.
            if (postAttributeResponse.isSuccess()) {
                DataStore.getInstance().put("Internal_BranchReferringParamData", null, "persist");
            }
        }
        return postAttributeResponse;
    }

    /**
     * Handles GETJSONFROMURL by GETting the target entry as a full URL, with no auth type and a
     * JSON content type. Without target it returns an empty reply with no responseCode.
     */
    public ApiResponse fetchByTarget(final Data message) {
        if (message.has("target")) {
            String target = message.getString("target");
            ApiRequest request;
            if (Integer.parseInt("0") != 0) {
                request = null;
            }
            else {
                request = new ApiRequest(ApiRequest.HttpMethod.GET);
            }
            request.addHeader("Content-Type", "application/json");
            if (Integer.parseInt("0") == 0) {
                request.setAuthType(null);
            }
            request.setUrl(target);
            if (Integer.parseInt("0") == 0) {
                this.addRequestParams(request, message);
            }
            final String executeRequest = RequestManager.getInstance().executeRequest(request);
            ApiResponse response;
            // Any non-empty body counts as success and gets SUCCESS added. A null or empty body
            // gives an empty reply marked ERROR.
            if (executeRequest != null && !TextUtils.isEmpty(executeRequest)) {
                response = new ApiResponse(executeRequest);
                response.put("responseCode", "SUCCESS");
            }
            else {
                response = new ApiResponse("{}");
                response.put("responseCode", "ERROR");
            }
            return response;
        }
        return new ApiResponse("{}");
    }

    /**
     * Posts the payload's postParams to the validation endpoint. For VALIDATESECURITYANSWERS,
     * handleAction has filled postParams with userId and questionsAndAnswers.
     */
    public ApiResponse validateSecurityQuestions(final Data data) {
        final ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.POST);
        apiRequest.setUrl(ApiRequest.buildUrl("members/security/questions/validate").toString());
        apiRequest.setAuthType("apiAuthType");
        apiRequest.setBody(data.getData("postParams"));
        this.addRequestParams(apiRequest, data);
        return new ApiResponse(RequestManager.getInstance().executeRequest(apiRequest));
    }

    /**
     * Handles GETLOCATIONS with the raw payload and no offer filter. An ApiException becomes null.
     */
    public ApiResponse requestSafely(final Data data) {
        try {
            return this.getNearbyLocations(null, data);
        }
        catch (final ApiException ex) {
            return null;
        }
    }

    /**
     * Handles GETMEMBERATTRIBUTES by GETting the attributes of the stored account. The raw reply
     * is also written to the error log. Returns null without user data.
     */
    public ApiResponse getMemberAttributes(final Data data) {
        final Data userData = DataStore.getInstance().getData("UserData");
        ApiResponse apiResponse = null;
        if (userData != null && !userData.isEmpty()) {
            final ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.GET);
            apiRequest.setUrl(ApiRequest.buildUrl(TemplateUtils.resolve("members/|~ UserData.accountNumber ~|/attributes", data)).toString());
            apiRequest.setAuthType("memberAuthType");
            this.addRequestParams(apiRequest, data);
            final String executeRequest = RequestManager.getInstance().executeRequest(apiRequest);
            Logger.error("PageFragment", "MemberAttributes = " + executeRequest);
            apiResponse = new ApiResponse(executeRequest);
        }
        return apiResponse;
    }

    /**
     * Handles GETMEMBERBALANCE with memberAuthType; returns null without user data.
     */
    public ApiResponse getMemberBalances(final Data data) {
        final Data userData = DataStore.getInstance().getData("UserData");
        ApiResponse apiResponse = null;
        if (userData != null && !userData.isEmpty()) {
            final ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.GET);
            apiRequest.setUrl(ApiRequest.buildUrl(TemplateUtils.resolve("members/|~ UserData.accountNumber ~|/balances", data)).toString());
            apiRequest.setAuthType("memberAuthType");
            this.addRequestParams(apiRequest, data);
            apiResponse = new ApiResponse(RequestManager.getInstance().executeRequest(apiRequest));
        }
        return apiResponse;
    }

    /**
     * Handles GETMEMBERBALANCEDETAILS with memberAuthType; returns null without user data.
     */
    public ApiResponse getBalanceDetails(final Data data) {
        final Data userData = DataStore.getInstance().getData("UserData");
        ApiResponse apiResponse = null;
        if (userData != null && !userData.isEmpty()) {
            final ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.GET);
            apiRequest.setUrl(ApiRequest.buildUrl(TemplateUtils.resolve("members/|~ UserData.accountNumber ~|/balance/details", data)).toString());
            apiRequest.setAuthType("memberAuthType");
            this.addRequestParams(apiRequest, data);
            apiResponse = new ApiResponse(RequestManager.getInstance().executeRequest(apiRequest));
        }
        return apiResponse;
    }

    public ApiResponse fetchMemberInfo(final Data data) {
        try {
            final Data userData = DataStore.getInstance().getData("UserData");
            if (userData == null || userData.isEmpty()) {
                return null;
            }
            // Handles GETMEMBERPROFILE by GETting members/{accountNumber}. Missing user data or an
            // ApiException gives null.
            final String accountNumber = userData.getString("accountNumber");
            ApiRequest request;
            if (Integer.parseInt("0") != 0) {
                request = null;
            }
            else {
                request = new ApiRequest(ApiRequest.HttpMethod.GET);
            }
            if (Integer.parseInt("0") == 0) {
                request.setUrl(ApiRequest.buildUrl("members/" + accountNumber).toString());
                request.setAuthType("memberAuthType");
            }
            if (Integer.parseInt("0") == 0) {
                this.addRequestParams(request, data);
            }
            String response = null;
            if (Integer.parseInt("0") == 0) {
                response = RequestManager.getInstance().executeRequest(request);
            }
            final ApiResponse apiResponse = new ApiResponse(response);
            // The session token is not handed on to callers
            if (apiResponse.has("token")) {
                apiResponse.remove("token");
            }
            return apiResponse;
        }
        catch (final ApiException ex) {
            return null;
        }
    }

    public ApiResponse getOffers(final String accountNumber, final String siteId, final Data data, final String pageNumber, final String pageSize) {
        // Handles GETLOCATIONOFFERS. An empty account number returns null without a request.
        // siteId comes from queryParams or the selected location, and paging is added when given.
        if (TextUtils.isEmpty(accountNumber)) {
            return null;
        }
        ApiRequest request;
        if (Integer.parseInt("0") != 0) {
            request = null;
        }
        else {
            request = new ApiRequest(ApiRequest.HttpMethod.GET);
            request.setUrl(ApiRequest.buildUrl("offers").toString());
            request.addParam("accountNumber", accountNumber);
            request.addParam("siteId", siteId);
            request.addParam("rewardsInProgress", "Y");
            request.setAuthType("apiAuthType");
        }
        this.addPagingParams(pageNumber, pageSize, request);
        if (Integer.parseInt("0") == 0) {
            this.addRequestParams(request, data);
        }
        String executeRequest = null;
        if (Integer.parseInt("0") == 0) {
            executeRequest = RequestManager.getInstance().executeRequest(request);
        }
        return new ApiResponse(executeRequest);
    }

    /**
     * Searches offers by category near the user, for GETOFFERSBYCATEGORY and getCategories.
     * Returns null without user data or a stored location. The box comes from the visible region
     * when one is sent, else from mapRadius.
     */
    public ApiResponse getOffersByCategory(final String categoryIds, final Data data) {
        final Data userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            String pageNumber = "";
            String pageSize = "";
            // PageSize is read only together with PageNumber. Empty values are then skipped by
            // addPagingParams.
            if (data.has("PageNumber")) {
                pageNumber = data.getString("PageNumber");
                pageSize = data.getString("PageSize");
            }
            LatLngBounds latLngBounds;
            if (data.has("latlongBoundForVisibleRegion")) {
                latLngBounds = DataUtil.helper.parseLatLngBounds(data.getString("latlongBoundForVisibleRegion"));
            }
            else {
                latLngBounds = null;
            }
            final String accountNumber = userData.getString("accountNumber");
            final Location location = new Location("ccmdCustom");
            final Data currentLocation = DataStore.getInstance().getData("CurrentLocation");
            if (currentLocation != null) {
                location.setLatitude(Double.parseDouble(currentLocation.getString("latitude")));
                location.setLongitude(Double.parseDouble(currentLocation.getString("longitude")));
                // Visible map region if known, else the configured radius around the user
                GeoBounds geoBounds;
                if (latLngBounds != null) {
                    geoBounds = GeoBounds.fromBounds(location, latLngBounds);
                }
                else {
                    geoBounds = GeoBounds.fromCenter(location, new Distance(Distance.DistanceUnit.KM, Double.parseDouble(AppConfiguration.getConfigValue("mapRadius"))));
                }
                ApiRequest request;
                if (Integer.parseInt("0") != 0) {
                    request = null;
                }
                else {
                    request = new ApiRequest(ApiRequest.HttpMethod.GET);
                    request.setUrl(ApiRequest.buildUrl("offers").toString());
                    request.addParam("accountNumber", accountNumber);
                }
                if (Integer.parseInt("0") == 0) {
                    this.addLocationParams(currentLocation, geoBounds, request);
                }
                request.addParam("rewardsInProgress", "Y");
                // A null or empty categoryIds sends no category filter, so offers of all
                // categories in the box come back.
                if (categoryIds != null && !categoryIds.isEmpty()) {
                    request.addParam("categoryIds", categoryIds);
                }
                this.addPagingParams(pageNumber, pageSize, request);
                if (Integer.parseInt("0") == 0) {
                    request.setAuthType("apiAuthType");
                    addRequestParams(request, data);
                }
                final String executeRequest = RequestManager.getInstance().executeRequest(request);
                Logger.debug("paginationDebuging", " Offers by Cat PageNumbe :" + pageNumber);
                Logger.debug("paginationDebuging", " Offers by Cat response :" + executeRequest);
                return new ApiResponse(executeRequest);
            }
        }
        return null;
    }

	
	/**
	 * Fetches the retailer offers for the current account number.
	 * 
	 * URL : retailer/offers
	 * 
	 * @param locals
	 *            Data object with the values added to the request
	 * @return ApiResponse built from the response data.
	 */
	public ApiResponse fetchOffers(Data locals, String OFFERS_PAGE_SIZE, String OFFERS_PAGE_NUMBER){
		
		// Handles GETOFFERSBYRETAILER. accountNumber is resolved from global UserData, not from
		// locals, and there is no UserData check.
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
		
		request.setUrl(ApiRequest.buildUrl("retailer/offers").toString());
		request.addParam("accountNumber", TemplateUtils.resolveAll("|~ UserData.accountNumber ~|"));
		
		// handleAction passes pageNumber into the parameter named OFFERS_PAGE_SIZE and pageSize
		// into OFFERS_PAGE_NUMBER. This call passes them on in that order, so pageNumber still
		// lands on the pageNumber query key.
		addPagingParams(OFFERS_PAGE_SIZE, OFFERS_PAGE_NUMBER, request);
		
		request.setAuthType("apiAuthType");
		
		addRequestParams(request, locals);
		
		String responseData = RequestManager.getInstance().executeRequest(request);;

		ApiResponse response = new ApiResponse(responseData);
		
		return response;
	}
	
	/**
	 * Initiates an offer detail request and returns the response.
	 * 
	 * URL : offers/|~ Local.pathParams.offerId ~|
	 * 
	 * @param locals
	 *            Data object holding the path params
	 */
	public ApiResponse fetchOfferDetails(Data locals){
		
		// Stored OfferDetailsData is cleared before the request, so it stays cleared even if the
		// request fails.
		DataStore.getInstance().put("OfferDetailsData", null, "no");
		
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
		
		// offerId comes from pathParams, which handleAction fills from the selected offer or the
		// stored friction data when it is missing.
		request.setUrl(ApiRequest.buildUrl(TemplateUtils.resolve("offers/|~ Local.pathParams.offerId ~|", locals)).toString());
		
		request.setAuthType("apiAuthType");
		
		addRequestParams(request, locals);
		
		String responseData = RequestManager.getInstance().executeRequest(request);;

		ApiResponse response = new ApiResponse(responseData);
		
		Logger.debug("frictionDebugging*** ","offerdetails request " + request.toString());
		Logger.debug("frictionDebugging*** ","offerdetails response " + response.toString());
		
		return response;
	}
	
	/**
	 * Retrieves the card configuration.
	 * 
	 * URL : card/config
	 */
	public ApiResponse fetchCardConfig(Data locals){
		
		// Handles GETPAYMENTCARDCONFIG by GETting card/config through buildCardUrl, with no auth
		// type and a JSON content type. A null locals becomes empty Data.
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
		
		request.addHeader("Content-Type", "application/json");
		request.setAuthType(null);
		
		request.setUrl(ApiRequest.buildCardUrl("card/config").toString());
		locals = locals == null ? new Data() : locals;
		addRequestParams(request, locals);
		
		String responseData = RequestManager.getInstance().executeRequest(request);;

		ApiResponse response = new ApiResponse(responseData);
		
		return response;
	}
	
	/**
	 * Returns terms for linked payment cards.
	 * 
	 * URL : paymentcard/terms
	 *
	 * @param locals
	 *            Data object with the values added to the request
	 */
	public ApiResponse fetchPaymentCardTerms(Data locals){
		
		// Handles GETPAYMENTTERMS. The reply goes through mapRetailerTerms, which returns null on
		// RequestException.
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
		
		request.setUrl(ApiRequest.buildCardUrl("paymentcard/terms").toString());
		
		request.setAuthType("apiAuthType");
		
		addRequestParams(request, locals);
		
		String responseData = RequestManager.getInstance().executeRequest(request);;

		ApiResponse response =  mapRetailerTerms(new ApiResponse(responseData));
		
		return response;
	}
	
	/**
	 * 
	 * Get personal prices of a member around the current location.
	 * 
	 * URL : members/|~ UserData.accountNumber ~|/personalprice
	 * 
	 * @param locals
	 * @return the response, or null without user data or current location
	 */
	public ApiResponse fetchPersonalPrice(Data locals){
		// construct the url
		Data userInfo = DataStore.getInstance().getData("UserData");
		// Handles GETPERSONALPRICE. It needs both user data and a stored location; if either is
		// missing, it returns null without a request.
		if (userInfo == null || userInfo.isEmpty()){
			//User is not logged in
			return null;
		}
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
		
		request.setUrl(ApiRequest.buildUrl(TemplateUtils.resolve("members/|~ UserData.accountNumber ~|/personalprice", locals)).toString());
		
		request.setAuthType("memberAuthType");
		
		// locations are required params
		Location location = new Location("ccmdCustom");
		Data currentLocationData = DataStore.getInstance().getData("CurrentLocation");
		if (currentLocationData != null) {
			location.setLatitude(Double.parseDouble(currentLocationData.getString("latitude")));
			location.setLongitude(Double.parseDouble(currentLocationData.getString("longitude")));
			// The box uses mapRadius kilometres around the stored location, the same way as
			// fetchRewardsInProgress.
			GeoBounds geoBounds = GeoBounds.fromCenter(location,
					new Distance(Distance.DistanceUnit.KM, Double.parseDouble(AppConfiguration.getConfigValue("mapRadius"))));
			request.addParam("minLatitude", String.valueOf(geoBounds.getMinLatitude()));
			request.addParam("maxLatitude", String.valueOf(geoBounds.getMaxLatitude()));
			request.addParam("minLongitude", String.valueOf(geoBounds.getMinLongitude()));
			request.addParam("maxLongitude", String.valueOf(geoBounds.getMaxLongitude()));
			request.addParam("latitude", currentLocationData.getString("latitude"));
			request.addParam("longitude", currentLocationData.getString("longitude"));
			
			addRequestParams(request, locals);
			
			String responseData = RequestManager.getInstance().executeRequest(request);;

			ApiResponse response = new ApiResponse(responseData);
			
			return response;
		}
		
		return null;
	}

	/**
	 * Get the program details of a retailer.
	 * 
	 * URL : retailer/programid/NA/retailerid/|~ Local.actionsData.pathParams.retailerId ~|
	 * 
	 * @param locals
	 *            Data object with the values added to the request
	 *            
	 */
	public ApiResponse fetchRetailerProgram(Data locals){
		
		// Handles GETRETAILERDETAILS, including the per-retailer calls from loadRetailerDetails. A
		// reply with retailerId is marked SUCCESS; any other reply is returned unmarked.
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
		
		request.setUrl(ApiRequest.buildProgramUrl(TemplateUtils.resolve("retailer/programid/NA/retailerid/|~ Local.actionsData.pathParams.retailerId ~|", locals)).toString());
		
		request.setAuthType("apiAuthType");
		
		addRequestParams(request, locals);
		
		String responseData = RequestManager.getInstance().executeRequest(request);;

		ApiResponse response;
		response = new ApiResponse(responseData);
		if (response.has("retailerId")){
			response.putString("responseCode", "SUCCESS");
		}
		
		return response;
	}
	
	/**
	 * Fetches the retailers around the current location and hands them to
	 * {@link #fetchRetailerDetails}. Returns null without a current location.
	 */
	public ApiResponse fetchRetailers(Data parent, ActionResolver resolver) throws JSONException {
		// Handles GETRETAILERS by asking for retailers within the fixed radius in the path around
		// CurrentLocation. Returns null without a stored location.
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
		request.setAuthType("apiAuthType");
		Data currentLocation = DataStore.getInstance().getData("CurrentLocation");
		if (currentLocation != null) {
            // actionsData is read from the resolved payload. When it is absent, the URL template
            // has no Local values and addRequestParams adds nothing.
            Data actionData = parent.getData("actionsData");
            String URL_RETAILERS_PROGRAMID_NA_RADIUS_RETAILERTYPE_ALL_DISPLAYINSUPPPORTLIST_BOTH_SUPPORTSCARDLINKING_TRUE_SUPPORTSCARDREGISTRATION_BOTH_LATITUDE_CURRENTLOCATION_LATITUDE_LONGITUDE_CURRENTLOCATIONLONGITUDE_COOKIE = TemplateUtils
					.resolve("retailers/programid/NA/radius/20/retailertype/ALL/displayinsupportlist/both/supportscardlinking/true/supportscardregistration/both/latitude/|~ CurrentLocation.latitude ~|/longitude/|~ CurrentLocation.longitude ~|", actionData);
			request.setUrl(ApiRequest.buildProgramUrl(URL_RETAILERS_PROGRAMID_NA_RADIUS_RETAILERTYPE_ALL_DISPLAYINSUPPPORTLIST_BOTH_SUPPORTSCARDLINKING_TRUE_SUPPORTSCARDREGISTRATION_BOTH_LATITUDE_CURRENTLOCATION_LATITUDE_LONGITUDE_CURRENTLOCATIONLONGITUDE_COOKIE).toString());
			addRequestParams(request, actionData);
			String responseData = RequestManager.getInstance().executeRequest(request);;
			ApiResponse response = new ApiResponse(responseData);
			// With retailers present, the reply is marked SUCCESS, and loadRetailerDetails sends
			// one GETRETAILERDETAILS request per retailer before this method returns.
			if (response.has("retailers")) {
				response.putString("responseCode", "SUCCESS");
				List<Data> retailersList = response.getDataList("retailers");
				loadRetailerDetails(retailersList, resolver);
			}
			return response;
		}
		return null;
	}
	
	/**
	 * Invoke the promo code activation
	 * 
	 * URL : promocodeactivation/programid/NA/accountNumber/|~ UserData.accountNumber ~|/promotionCode/|~ Local.formData.RewardCodeInput ~|
	 * 
	 * @param formData
	 *            form values, stored in locals under "formData"
	 * @param locals
	 *            Data object the URL is resolved against
	 *            
	 */
	public ApiResponse submitRewardCodeActivation(Data formData, Data locals){
		// Handles SUBMITREWARDCODEACTIVATION with a GET to the activation path; returns null
		// without user data.
		Data userInfo = DataStore.getInstance().getData("UserData");
		if (userInfo == null || userInfo.isEmpty()){
			//User is not logged in
			return null;
		}
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
		// The form is put into locals under formData so that Local.formData.RewardCodeInput
		// resolves. This changes the caller's payload.
		locals.putData("formData", formData);
		
		request.setUrl(ApiRequest.buildProgramUrl(TemplateUtils.resolve("promocodeactivation/programid/NA/accountNumber/|~ UserData.accountNumber ~|/promotionCode/|~ Local.formData.RewardCodeInput ~|", locals)).toString());
		
		request.setAuthType("apiAuthType");
		
		addRequestParams(request, locals);
		
		String responseData = RequestManager.getInstance().executeRequest(request);;
		
		ApiResponse response;
		response = new ApiResponse(responseData);

		// ValidCode true adds SUCCESS. A false or absent ValidCode leaves the reply unmarked.
		if(response.has("ValidCode")){
			if(response.getBooleanOrFalse("ValidCode")){
				response.putString("responseCode", "SUCCESS");
			}
		}
		
		return response;
	}
	
	/**
	 * Retrieves a list of security questions.
	 * 
	 * URL : members/security/questions
	 * 
	 * @param locals
	 *            Data object with the values added to the request
	 *            
	 */
	public ApiResponse fetchSecurityQuestions(Data locals){
		
		// Handles GETSECURITYQUESTIONS. When userId is absent, handleAction adds it to queryParams
		// from the stored UserData.
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
		
		request.setAuthType("apiAuthType");
		request.setUrl(ApiRequest.buildUrl("members/security/questions").toString());
		
		addRequestParams(request, locals);
		
		String responseData = RequestManager.getInstance().executeRequest(request);;

		ApiResponse response = new ApiResponse(responseData);
		
		return response;
	}
	
	/**
	 * 
	 * Fetch transaction details of a member
	 * 
	 * URL : members/|~ UserData.accountNumber ~|/txndetail/|~ Local.pathParams.referenceId ~|
	 * 
	 * @param locals
	 */
	public ApiResponse fetchTransactionDetail(Data locals){
		// construct the url
		Data userInfo = DataStore.getInstance().getData("UserData");
		// Handles GETTRANSACTIONDETAIL; returns null without user data. referenceId comes from
		// pathParams.
		if (userInfo == null || userInfo.isEmpty()){
			//User is not logged in
			return null;
		}
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
		
		request.setUrl(ApiRequest.buildUrl(TemplateUtils.resolve("members/|~ UserData.accountNumber ~|/txndetail/|~ Local.pathParams.referenceId ~|", locals)).toString());
		
		request.setAuthType("memberAuthType");
		
		addRequestParams(request, locals);
		
		String responseData = RequestManager.getInstance().executeRequest(request);;

		ApiResponse response = new ApiResponse(responseData);
		
		return response;
	}

	/**
	 * Adds every entry of the "headers" object in locals to the request,
	 * with its value resolved as a template.
	 */
	public ApiRequest addHeaders(ApiRequest request, Data locals){
		// Null, empty or header-less locals return the request untouched.
		if (locals == null || locals.isEmpty() || !locals.has("headers")) {
			return request;
		}
		Data headers = locals.getData("headers");
		@SuppressWarnings("unchecked")
		Iterator<String> headerKeys = headers.keys();
		while(headerKeys.hasNext()){
			String key = headerKeys.next();
			String value = headers.getString(key);
			// Each value is resolved against global data. Example: a header value |~
			// UserData.accountNumber ~| is sent as the stored account number, and plain values
			// pass through.
			request.addHeader(key, TemplateUtils.resolveAll(value));
		}
		return request;
	}


    public void init(final Context context) {
        try {
            // getApplicationContext keeps a process-wide context. fetchSettings and syncProject
            // use it, so init must run before them.
            this.context = context.getApplicationContext();
            // A second init puts the same keys again, so repeated calls keep the same mappings.
            this.populateFieldMaps();
            // A RequestException from clearing the card repository is swallowed, and init returns
            // normally.
            CardRepository.INSTANCE.clear();
        } catch (RequestException ex){
        }
    }

    /**
     * Maps the input element names of the forms to the request field names. Data.remapKeys drops
     * every form field that its map does not name.
     */
    private void populateFieldMaps() {
        // login form (SUBMITLOGIN)
        loginFieldMap.put("EmailAddressInput", "userId");
        loginFieldMap.put("PasswordInput", "password");
        // sign-up form (SUBMITSIGNUP) and security code request (GENERATESECURITYCODE*)
        codeMap.put("EmailAddressInput", "userId");
        codeMap.put("PasswordInputSignup", "password");
        codeMap.put("FirstNameInput", "firstName");
        codeMap.put("LastNameInput", "lastName");
        codeMap.put("PrimaryPhoneInput", "primaryPhone");
        codeMap.put("ZipcodeInputSignup", "zipCode");
        codeMap.put("DateOfBirthInput", "dateOfBirth");
        codeMap.put("GenderInput", "gender");
        // password change form (SUBMITPASSWORDCHANGE)
        cardKeys.put("SecurityCodeInput", "securityCode");
        cardKeys.put("NewPasswordInput", "newPassword");
        // loyalty card link forms (LINKRETAILERCARD, LINKRETAILERCARDFORFR)
        cardFieldMap.put("CardNumberInput", "cardNumber");
        cardFieldMap.put("retailerId", "retailerId");
        // payment card form (SUBMITPAYMENTCARD, secureFormData)
        billingCardFieldMap.put("CardNumberInput", "cardNumber");
        billingCardFieldMap.put("ExpirationMonthInput", "expirationMonth");
        billingCardFieldMap.put("ExpirationYearInput", "expirationYear");
        billingCardFieldMap.put("ZipcodeInput", "zipCode");
        billingCardFieldMap.put("SingleSwipeToggle", "singleSwipe");
        // card order form (ORDERFRCARD), the shipping address
        cardOrderFieldMap.put("FirstNameInput", "firstName");
        cardOrderFieldMap.put("LastNameInput", "lastName");
        cardOrderFieldMap.put("ShippingStreet1Input", "street1");
        cardOrderFieldMap.put("ShippingStreet2Input", "street2");
        cardOrderFieldMap.put("ShippingCityInput", "city");
        cardOrderFieldMap.put("ShippingStateInput", "stateCode");
        cardOrderFieldMap.put("ShippingZipcodeInput", "zipCode");
    }

    public void clearSession() {
        try {
            // login calls this after a success, so cards of an earlier session are dropped. A
            // RequestException is ignored.
            CardRepository.INSTANCE.clear();
        } catch (RequestException ex) {
        }
    }

    /**
     * Send a request to the member api.
     *
     * @param action The action that corresponds to the endpoint in the member api.
     * @param data   The data map used to populate the request.
     * @return The response to the request, or null if it failed.
     */
    public ApiResponse sendRequest(final String action, final Data data) {
        try {
            // action is passed as the offerId filter of the locations request.
            // GETLOCATIONSFOREARNEDOFFER calls this with the selected earned offer id.
            return this.getNearbyLocations(action, data);
        } catch (RequestException ex) {
        }
        return null;
    }


    /**
     * Map the retailer terms data.
     *
     * @param terms The data to map.
     * @return The mapped data.
     */
    public ApiResponse mapRetailerTerms(final ApiResponse terms) {
        try {
            // Example: terms [{retailerId: R1}] with SettingsData.paymentRetailers {R1: K} puts
            // that entry under key K; without a mapping it goes under R1. The terms list is then
            // removed.
            final DataStore store = DataStore.getInstance();
            final Data settings = store.getData("SettingsData");
            final Data displayMap = settings != null ? settings.getData("paymentRetailers") : null;
            List<Data> listTerms = null;
            if (terms.has("terms")) {
                listTerms = terms.getDataList("terms");
            }

            // Do the full map only if there are terms.
            if (listTerms != null && listTerms.size() > 0) {
                // A repeated retailerId, or two ids mapped to one key, keeps the later entry. A
                // missing or empty terms list leaves the reply as it is.
                for (int i = 0; i < listTerms.size(); i++) {
                    final String retailerId = listTerms.get(i).getString("retailerId");
                    if (displayMap != null && displayMap.has(retailerId)) {
                        terms.putData(displayMap.getString(retailerId), listTerms.get(i));

                    } else {
                        terms.putData(retailerId, listTerms.get(i));
                    }
                }
                terms.remove("terms");
            }

        } catch (RequestException ex) {
            return null;
        }

        return terms;
    }

    /**
     * Add the bounds and the position to the query of a request.
     *
     * @param data    The data holding the latitude and longitude.
     * @param bounds  The bounds to add.
     * @param request The request the parameters are added to.
     */
    public void addLocationParams(final Data data, final GeoBounds bounds, final ApiRequest request) {
        // The box corners come as computed by GeoBounds, and the center as the stored text.
        request.addParam("minLatitude", String.valueOf(bounds.getMinLatitude()));
        request.addParam("maxLatitude", String.valueOf(bounds.getMaxLatitude()));
        request.addParam("minLongitude", String.valueOf(bounds.getMinLongitude()));
        request.addParam("maxLongitude", String.valueOf(bounds.getMaxLongitude()));
        request.addParam("latitude", data.getString("latitude"));
        request.addParam("longitude", data.getString("longitude"));
    }

    /**
     * Add a map of request parameters not specified in the json definition. The params are
     * within the top level 'queryParams' and 'postParams' keys.
     *
     * @param request        The request the parameters are added to.
     * @param actionsRequest The json definition of the request.
     */
    public void addRequestParams(final ApiRequest request, final Data actionsRequest) {

        // A null request or a null definition adds nothing.
        if (request == null || actionsRequest == null) {
            return;
        }

        // Query params.
        if (actionsRequest.has("queryParams")) {
            final Data params = actionsRequest.getData("queryParams");
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = params.getString(key);
                // Query values are resolved against global data only (null locals), then added
                // under their keys.
                value = TemplateUtils.resolve(value, null);
                request.addParam(key, value);

                // configName must be configured, since equalsIgnoreCase on a null value throws.
                // When it is Generic, the keys categoryIds, offerType and retailerUdk get a fixed
                // value added after the resolved one.
                String configName = AppConfiguration.getConfigValue("configName");
                if (configName.equalsIgnoreCase("Generic")) {
                    if (key.equalsIgnoreCase("categoryIds")) {
                        request.addParam(key, "GENERIC,FUEL,DINE,NOURIA,SHOPATSHELL");
                    }
                    if (key.equalsIgnoreCase("offerType")) {
                        request.addParam(key, "NPROD,LATP,NOCPO,EBO,DPC,NBKT,NMVP,NSVB,NDEPT");
                    }
                    if (key.equalsIgnoreCase("retailerUdk")) {
                        request.addParam(key, "1P_Smittyscr");
                    }
                }
            }
        }

        // Post params.
        if (actionsRequest.has("postParams")) {
            final Data params = actionsRequest.getData("postParams");
            Iterator<String> keys = params.keys();

            // Make sure there is Data to load in.
            Data data = request.getBody();
            // A body is created when none is set, so postParams work without a prior setBody. An
            // existing body receives the entries instead.
            if (data == null) {
                request.setBody(new Data());
                data = request.getBody();
            }
            while (keys.hasNext()) {
                String key = keys.next();
                // Arrays go in as a JSON array string, plain strings as they are without template
                // resolution, and objects as Data. Other values are resolved as templates and
                // parsed.
                if (params.isArray(key)) {
                    data.putJsonArrayString(key, params.getDataListString(key));
                } else if (params.isPlainString(key)) {
                    data.putString(key, params.getString(key));
                } else if (params.isObject(key)) {
                    data.putData(key, params.getData(key));
                } else {
                    String replaced = TemplateUtils.resolve(params.getString(key), null);
                    Data replacedData = new Data(replaced);
                    // If the map is empty, just use the string.
                    if (replacedData.isEmpty()) {
                        // When the resolved text yields no entries, the text itself is stored;
                        // otherwise the parsed object is stored.
                        data.putString(key, replaced);
                    } else {
                        data.putData(key, replacedData);
                    }
                }
            }
        }
    }

    /**
     * Log in with the given credentials.
     *
     * @param credentials    The login form data.
     * @param actionsRequest The json definition of the request.
     * @return The response to the request.
     */
    public ApiResponse login(final Data credentials, final Data actionsRequest) {
        // Handles SUBMITLOGIN. Fields not in loginFieldMap are left out of the body. Unlike
        // signUp, the device tag goes in as a query param.
        final Data loginData = credentials.remapKeys(MemberRequests.loginFieldMap);
        final ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
        request.setUrl(ApiRequest.buildUrl("login").toString());
        request.setAuthType("apiAuthType");
        request.setBody(loginData);
        this.addRequestParams(request, actionsRequest);
        request.addParam("tags", DataUtil.helper.getDeviceTag());

        final String responseString = RequestManager.getInstance().executeRequest(request);
        final ApiResponse ret = new ApiResponse(responseString);
        // A success updates AccountInfo and the launch count. A password login also saves the form
        // and may clear the stored login state, and the card session is then cleared.
        if (ret.isSuccess()) {
            AccountInfo.getInstance().update(responseString);
            DataStore.getInstance().incrementLoggedInLaunchCount();
            // actionsRequest must be non-null here, since its isFingerprintLogin flag is read. A
            // missing flag counts as a password login.
            if (!actionsRequest.getBooleanOrFalse("isFingerprintLogin")) {
                final String email = credentials.getString("EmailAddressInput");
                // Forget the stored fingerprint credentials when another user logs in.
                if (!TemplateUtils.resolveAll("|~ SystemData.lastLoggedInUser ~|").equals(email)) {
                    // The comparison runs before saveLoginFormData. A different user than
                    // lastLoggedInUser clears the stored login state.
                    LoginStore.clearLoginState();
                }
                LoginStore.saveLoginFormData(credentials);
            }
            this.clearSession();
        } else if (!ret.isSuccess() && actionsRequest.getBooleanOrFalse("isFingerprintLogin")) {
            // A failed fingerprint login clears the stored login state. A failed password login
            // leaves it.
            LoginStore.clearLoginState();
        }
        // Session expiry triggers logout whatever the outcome of the login.
        if (ret.isSessionExpired()) {
            LogoutHandler.logout();
        }
        return ret;
    }


    /**
     * Link a payment card to the member's account.
     *
     * @param payment The payment card data.
     * @param data    The data map used to populate the request.
     * @return The response to the request.
     */
    public ApiResponse enrollSingleSwipe(final Data payment, Data data) {
        // Handles SUBMITPAYMENTCARD with the secure form. payment must be non-null, since it is
        // remapped before the UserData check. Returns null without user data.
        final Data paymentMethodDetails = payment.remapKeys(MemberRequests.billingCardFieldMap);

        DataStore store = DataStore.getInstance();
        Data userData = store.getData("UserData");

        // Requires stored user data.
        ApiResponse ret =  null;
        if (userData != null && !userData.isEmpty()) {
            String definition = "members/|~ UserData.accountNumber ~|/paymentcard/link";
            definition = TemplateUtils.resolve(definition, data);

            final Data programDetails = new Data();
            // singleSwipe true becomes enrollmentStatus {singleSwipe: OptIn} and false becomes
            // OptOut, compared ignoring case. Any other text gives an empty enrollmentStatus. The
            // flat singleSwipe field is removed either way.
            if (paymentMethodDetails.has("singleSwipe")) {
                String isUserSingleSwipe = paymentMethodDetails.getString("singleSwipe");
                if(isUserSingleSwipe.equalsIgnoreCase("true")) {
                    programDetails.putString("singleSwipe", "OptIn");
                } else if(isUserSingleSwipe.equalsIgnoreCase("false")) {
                    programDetails.putString("singleSwipe", "OptOut");
                }
                paymentMethodDetails.remove("singleSwipe");
                paymentMethodDetails.putData("enrollmentStatus", programDetails);
            }

            final ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
            request.setUrl(ApiRequest.buildServiceUrl(definition).toString());
            request.setAuthType("memberAuthType");
            // The body is set before addRequestParams so that postParams merge into it.
            request.setBody(paymentMethodDetails);
            this.addRequestParams(request, data);
            String responseString = null;

            responseString = RequestManager.getInstance().executeRequest(request);
            ret = new ApiResponse(responseString);
        }
        // Also logs when ret is null, that is, when no user data was stored.
        Logger.debug("frictionDebugging*** ", "submit payment card response " + ret);

        return ret;
    }


    /**
     * @param data The data map used to populate the request.
     * @return The response to the request.
     */
    public ApiResponse updateSingleSwipe(final Data data) {
        // Handles OPTCARDFORSINGLESWIPE by PUTting to the singleswipe service path of the stored
        // account with params only; returns null without user data.
        final DataStore store = DataStore.getInstance();
        final Data userData = store.getData("UserData");

        ApiResponse ret =  null;
        if (userData != null && !userData.isEmpty()) {
            String definition = "members/|~ UserData.accountNumber ~|/cards/singleswipe";
            definition = TemplateUtils.resolve(definition, data);
            ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
            // build request
            request.setUrl(ApiRequest.buildServiceUrl(definition).toString());
            request.setAuthType("memberAuthType");
            this.addRequestParams(request, data);

            // Get the response.
            String responseString = null;
            responseString = RequestManager.getInstance().executeRequest(request);
            ret = new ApiResponse(responseString);
        }
        return ret;
    }


    public ApiResponse orderCard(final Data data, Data actionsRequest) {
        // Handles ORDERFRCARD. data must be non-null, since it is remapped first. Returns null
        // without user data.
        final Data cardOrder = data.remapKeys(MemberRequests.cardOrderFieldMap);
        final ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
        request.setUrl(ApiRequest.buildServiceUrl("cardfulfillment").toString());
        request.setAuthType("apiAuthType");

        if (actionsRequest == null) {
            actionsRequest = new Data();
        }

        DataStore store = DataStore.getInstance();

        // add user id to request

        Data userData = store.getData("UserData");

        ApiResponse ret =  null;
        if (userData != null && !userData.isEmpty()) {
            String userId = userData.getString("accountNumber");

            // The fixed order fields are programId NA, the stored account number, quantity 1 and
            // the shipping address type.
            cardOrder.putString("programId", "NA");
            cardOrder.putString("accountNumber", userId);
            cardOrder.putString("cardQuantity", "1");
            cardOrder.putString("addressType", "Shipping");

            // The card order replaces any postParams the definition carried, so addRequestParams
            // writes the order entries into the body as well.
            actionsRequest.putData("postParams", cardOrder);
            request.setBody(cardOrder);
            // Referring params are added once the body is set, so they go into it.
            this.addReferringParams(request, "partnerAttributes");

            this.addRequestParams(request, actionsRequest);

            String responseString = null;
            responseString = RequestManager.getInstance().executeRequest(request);
            ret = new ApiResponse(responseString);
            // Success is judged from Card Order Status equal to Successful order, in any case.
            // SUCCESS and a timestamp from system data are then added.
            if ((ret.has("Card Order Status")) && (ret.getString("Card Order Status").equalsIgnoreCase("Successful order"))) {
                ret.putString("responseCode", "SUCCESS");
                ret.putString("FRCardOrderedTimeStamp", DataStore.getInstance().getSystemDataWithNow().getString("now"));
            }
        }

        return ret;
    }


    public ApiResponse getTxnToken(final Data data) {
        DataStore store = DataStore.getInstance();
        Data userData = store.getData("UserData");

        // Requires stored user data.
        ApiResponse ret =  null;
        // Handles LINKPAYMENTCARD by GETting a transaction token for the stored account; returns
        // null without user data.
        if (userData != null && !userData.isEmpty()) {
            final String definition = TemplateUtils.resolve("members/|~ UserData.accountNumber ~|/txntoken", data);
            final ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
            request.setUrl(ApiRequest.buildServiceUrl(definition).toString());
            request.setAuthType("memberAuthType");
            this.addRequestParams(request, data);

            // Get the response.
            String responseString = null;
            responseString = RequestManager.getInstance().executeRequest(request);
            ret = new ApiResponse(responseString);
        }
        return ret;
    }

    /**
     * Fetch the details of each retailer and store the successful responses.
     *
     * @param retailers The retailers to fetch.
     * @param resolver  The resolver passed on to each action.
     */
    public void loadRetailerDetails(List<Data> retailers, ActionResolver resolver) throws JSONException {
        // dataManagerKey and cacheType of the GETRETAILERDETAILS definition decide where the
        // collected details are stored.
        final Data actionDefinition = new Data(String.valueOf(ApiActionManager.Companion.getManager().getApiDefinition("GETRETAILERDETAILS")));
        final String dataManagerKey = actionDefinition.getString("dataManagerKey");
        final String cacheType = actionDefinition.getString("cacheType");
        final Data actionRequest = new Data();
        final Data actionsData = new Data();
        new Bundle();
        if (retailers != null && retailers.size() > 0) {
            final Data details = new Data();
            // actionRequest and actionsData are reused across the loop, with pathParams replaced
            // each time. handleAction resolves from a copy, so each request carries only its own
            // retailer id.
            for (int i = 0; i < retailers.size(); i++) {
                final String retailerId = retailers.get(i).getString("retailerId");
                final Data pathParams = new Data();
                pathParams.putString("retailerId", retailerId);
                actionsData.putData("pathParams", pathParams);
                actionRequest.putData("actionsData", actionsData);
                actionRequest.putString("actionName", "GETRETAILERDETAILS");
                final ApiResponse response = getInstance().handleAction(actionRequest, resolver);
                // Only successful replies are kept, keyed by retailerId. Nothing is stored when
                // the list is null or empty.
                if (response != null && response.isSuccess()) {
                    details.putData(retailerId, response);
                }
            }
            DataStore.getInstance().put(dataManagerKey, details, cacheType);
        }
    }


    public ApiResponse handleAction(Data actionPayload, ActionResolver resolver) throws JSONException {
        // Without actionName, an ApiResponse built from an empty string is returned and nothing is
        // sent.
        String actionType = actionPayload.has("actionName") ? actionPayload.getString("actionName") : "";

        if (TextUtils.isEmpty(actionType)) return new ApiResponse("");

        String pageNumber = "";
        String pageSize = "";

        // Paging values come from the top level of the payload, and PageSize is read only when
        // PageNumber exists.
        if (actionPayload.has("PageNumber")) {
            pageNumber = actionPayload.getString("PageNumber");
            pageSize = actionPayload.getString("PageSize");
        }
        Data successHandler = actionPayload.getData("successHandling");
        Data errorHandler = actionPayload.getData("errorHandling");

        // Template placeholders are resolved into a copy; the original payload stays untouched
        Data payload = new Data(TemplateUtils.resolve(actionPayload.toString(), actionPayload));

        // The handler objects from the original payload replace their resolved copies, so their
        // placeholders stay unresolved here.
        if (successHandler != null) payload.putData("successHandling", successHandler);
        if (errorHandler != null) payload.putData("errorHandling", errorHandler);

        // All three param objects are made to exist so the cases below can add defaults, and
        // addRequestParams creates a request body even from an empty postParams.
        Data pathParams = payload.getData("pathParams");
        if (pathParams == null) {
            pathParams = new Data("{}");
            payload.putData("pathParams", pathParams);
        }

        Data queryParams = payload.getData("queryParams");
        if (queryParams == null) {
            queryParams = new Data("{}");
            payload.putData("queryParams", queryParams);
        }

        Data postParams = payload.getData("postParams");
        if (postParams == null) {
            postParams = new Data("{}");
            payload.putData("postParams", postParams);
        }

        ApiResponse apiResponse = null;
        // Cases pass either payload, the resolved copy, or actionPayload, the original. Changing
        // which one a case gets changes whether its templates are resolved before the request is
        // built.
        switch (actionType) {
            case "GETUSERPREFERENCES":
                apiResponse = fetchPreferences(payload);
                break;
            case "SETUSERPREFERENCES":
                apiResponse = optInPreference(actionPayload);
                break;
            case "SUBMITLOGIN":
                Data formDataPayload = actionPayload.getData("formData");
                apiResponse = login(formDataPayload, payload);
                break;
            case "SUBMITSIGNUP":
                apiResponse = signUp(actionPayload.getData("formData"), payload);
                break;
            case "GETTRANSACTIONSHISTORY":
                apiResponse = fetchTransactionHistory(payload, pageNumber, pageSize);
                break;
            case "GETTRANSACTIONDETAIL":
                if (!pathParams.has("referenceId")) {
                    // Without referenceId, the id of the selected stored transaction is used.
                    String referenceId = TemplateUtils.resolve("|~ TransactionsHistoryData.transactions[selected].referenceId ~|", null);
                    pathParams.putString("referenceId", referenceId);
                }
                apiResponse = fetchTransactionDetail(payload);
                break;
            case "VERIFYELIGIBILITY":
                apiResponse = verifyMember(actionPayload.getData("formData"), payload);
                break;
            case "SUBMITCHECKIN":
                apiResponse = postRequest(payload);
                break;
            case "REDEEMPOINTS":
                apiResponse = convertMember(actionPayload);
                break;
            case "SUBMITSWEEPSTAKE":
                apiResponse = createAccount(payload, actionPayload.getData("formData"));
                break;
            case "DELETEACCOUNT":
                apiResponse = deleteMember(payload);
                break;
            case "SUBMITREWARDCODEACTIVATION":
                apiResponse = submitRewardCodeActivation(actionPayload.getData("formData"), payload);
                break;
            case "GETPERSONALPRICE":
                apiResponse = fetchPersonalPrice(payload);
                break;
            case "GETCATALOG":
                apiResponse = getCatalog(actionPayload);
                break;
            case "GETFROFFERS":
                apiResponse = getCategories(actionPayload);
                break;
            case "GETCATALOGREWARDS":
                apiResponse = getRewards(actionPayload);
                break;
            case "GETEARNEDREWARDS":
                apiResponse = fetchRewardsInProgress(payload);
                break;
            case "GETREWARDSINPROGRESS":
                apiResponse = checkRewardsInProgress(payload);
                break;
            case "GETOFFERSBYRETAILER":
                apiResponse = fetchOffers(payload, pageNumber, pageSize);
                break;
            case "GETMEMBERBALANCE":
                apiResponse = getMemberBalances(payload);
                break;
            case "GETPAYMENTTERMS":
                apiResponse = fetchPaymentCardTerms(payload);
                break;
            case "GETMEMBERBALANCEDETAILS":
                apiResponse = getBalanceDetails(payload);
                break;
            case "GETCATEGORIES":
                apiResponse = fetchCategories(payload);
                break;
            case "GETRETAILERDETAILS":
                apiResponse = fetchRetailerProgram(payload);
                break;
            case "GETRETAILERS":
                apiResponse = fetchRetailers(payload, resolver);
                break;
            case "GETOFFERSBYCATEGORY":
                // The category comes from the selected one in stored CategoriesData, not from the
                // payload.
                String categoryId = TemplateUtils.resolve("|~ CategoriesData.categories[selected].id ~|", null);
                apiResponse = getOffersByCategory(categoryId, payload);
                break;
            case "VALIDATEREWARDCODE":
                apiResponse = validatePromoCode(actionPayload.getData("formData"), payload);
                break;
            case "GETSECURITYQUESTIONS":
                if (!queryParams.has("userId")) {
                    // userId defaults to the stored email address.
                    queryParams.putString("userId", DataStore.getInstance().getValue("UserData.emailAddress"));
                }
                apiResponse = fetchSecurityQuestions(payload);
                break;
            case "VALIDATESECURITYANSWERS":
                Data securityFormData = actionPayload.getData("formData");

                if (!postParams.has("userId")) {
                    postParams.putString("userId", DataStore.getInstance().getValue("UserData.emailAddress"));
                }
                Data answerData = new Data();
                // Only the first stored question is answered. Its id must be numeric, since
                // parseInt throws otherwise, and formData must be present.
                answerData.putInt("questionId", Integer.parseInt(DataStore.getInstance().getValue("SecurityQuestionsData.questions[0].id")));
                answerData.putString("answer", securityFormData.getString("SecurityAnswerInput"));
                List<Data> list = new ArrayList();
                list.add(answerData);
                postParams.putDataList("questionsAndAnswers", list);
                apiResponse = validateSecurityQuestions(payload);
                break;
            case "VALIDATEEMAIL":
                apiResponse = lookupEmail(actionPayload.getData("formData"), payload);
                break;
            case "VALIDATEPHONE":
                apiResponse = validatePhone(actionPayload.getData("formData"), payload);
                break;
            case "OFFEROPTIN":
                if (!postParams.has("offerOptStatus")) {
                    // The opt status defaults to OPTIN unless the definition gives one.
                    postParams.putString("offerOptStatus", "OPTIN");
                }
                apiResponse = addOffer(payload);
                break;
            case "GETRETAILERRULES":
                apiResponse = fetchFromUrl(payload);
                break;
            case "UPDATERETAILERRULES":
                apiResponse = postMemberRequest(payload);
                break;
            case "GETMEMBERATTRIBUTES":
                apiResponse = getMemberAttributes(payload);
                break;
            case "UPDATEMEMBERATTRIBUTES":
                apiResponse = updateMemberAttributes(payload);
                break;
            case "GETMEMBERPROFILE":
                apiResponse = fetchMemberInfo(payload);
                break;
            case "REPORTPERMISSIONS":
                apiResponse = submitRequest(payload);
                break;
            case "GETAPISETTINGS":
                apiResponse = fetchSettings(payload);
                break;
            case "GETPAYMENTCARDCONFIG":
                apiResponse = fetchCardConfig(payload);
                break;
            case "SUBMITMEMBERIDSTATUS":
                apiResponse = updateMemberStatus(actionPayload.getData("formData"), payload);
                break;
            case "LINKRETAILERCARD":
                Data linkFormDataPayload = actionPayload.getData("formData");
                apiResponse = getInstance().createLoyaltyCardLink(linkFormDataPayload, payload);
                break;
            case "LINKRETAILERCARDFORFR":
                Data linkFormDataPayloadforFr = actionPayload.getData("formData");
                apiResponse = getInstance().updateLoyaltyCardLink(linkFormDataPayloadforFr, payload);
                break;
            case "UNLINKRETAILERCARDFORFR":
                apiResponse = linkCard(payload);
                break;
            case "UNLINKRETAILERCARD":
                apiResponse = unlinkCard(payload);
                break;
            case "GETLOYALTYCARDS":
                apiResponse = fetchCardNumber(payload);
                break;
            case "GETRETAILERCARDS":
                apiResponse = fetchCardsByType(payload);
                break;
            case "ORDERFRCARD":
                apiResponse = orderCard(actionPayload.getData("formData"), payload);
                break;
            case "LINKPAYMENTCARD":
                apiResponse = getTxnToken(payload);
                break;
            case "OPTPAYMENTCARD":
                apiResponse = updatePaymentCardOptions(actionPayload.getData("formData"), payload);
                break;
            case "SUBMITPAYMENTCARD":
                Data payloadSecure = actionPayload.getData("secureFormData");
                apiResponse = enrollSingleSwipe(payloadSecure, payload);
                break;
            case "UNLINKPAYMENTCARD":
                apiResponse = unlinkCard2(payload);
                break;
            case "OPTCARDFORSINGLESWIPE":
                apiResponse = updateSingleSwipe(payload);
                break;
            case "GETLOCATIONS":
                apiResponse = requestSafely(actionPayload);
                break;
            case "LOCATIONCLICK":
                apiResponse = postToUrl(payload);
                break;
            case "GETLOCATIONOFFERS":
                String accountNumber = TemplateUtils.resolveAll("|~ UserData.accountNumber ~|");
                // A siteId from queryParams wins over the selected location id.
                String siteId = (!queryParams.has("siteId")) ? TemplateUtils.resolveAll("|~ LocationsData.locations[selected].id ~|") : queryParams.getString("siteId");
                apiResponse = getOffers(accountNumber, siteId, payload, pageNumber, pageSize);
                break;
            case "GETLOCATIONSFOREARNEDOFFER":
                String evaluatedStr = TemplateUtils.resolve("|~ EarnedRewardsData.offerRewardDetails[selected].offerId ~|", null);
                apiResponse = sendRequest(evaluatedStr, actionPayload);
                break;
            case "GETLOCATIONSFORINPROGRESSOFFER":
                String evaluatedStrInProgress = TemplateUtils.resolveAll("|~ RewardsInProgressData.offerRewardDetails[selected].offerId ~|");
                apiResponse = tryRequest(evaluatedStrInProgress, actionPayload);
                break;
            case "GETOFFERDETAILS":
                if (!pathParams.has("offerId")) {
                    String offerId = TemplateUtils.resolve("|~OffersData.offers[selected].id ~|", null);
                    pathParams.putString("offerId", offerId);
                }
                if (!queryParams.has("accountNumber")) {
                    // The account number and siteId are filled when missing, and siteId then goes
                    // out empty.
                    String sAccountNumber = DataStore.getInstance().getValue("UserData.accountNumber");
                    queryParams.putString("accountNumber", sAccountNumber);
                }
                if (!queryParams.has("siteId")) {
                    queryParams.putString("siteId", "");
                }
                apiResponse = fetchOfferDetails(payload);
                break;
            case "UPDATEOFFERREQUIREMENTSTATUS":
                Data frictionData = DataStore.getInstance().getData("Internal_FrictionData");
                // When no friction data is stored, this returns null directly and skips the
                // post-processing below.
                if (frictionData == null || frictionData.isEmpty()) return null;
                Data activateOfferActionData = frictionData.getData("activateOfferActionData");
                Data activateOfferPathParamsData = activateOfferActionData.getData("pathParams");
                String pathOfferId = activateOfferPathParamsData.getString("offerId");
                // Example: an offerId text A.id gives a siteId text A.location.id. Text without
                // .id is left unchanged.
                String siteOfferId = pathOfferId.replace(".id", ".location.id");
                pathParams.putString("offerId", pathOfferId);
                queryParams.putString("siteId", siteOfferId);
                queryParams.putString("accountNumber", DataStore.getInstance().getValue("UserData.accountNumber"));
                apiResponse = fetchOfferDetails(payload);

                // applyRequirements gets the reply whatever its outcome, including a failed one.
                OfferDataProcessor.applyRequirements(apiResponse);
                break;
            case "SUBMITPROFILEUPDATE":
                Data profileFormData = actionPayload.getData("formData");
                apiResponse = updateMember(profileFormData, payload);
                break;
            case "GENERATESECURITYCODEEMAIL":
                apiResponse = generateSecurityCode(actionPayload.getData("formData"), "email", payload);
                break;
            case "GENERATESECURITYCODESMS":
                apiResponse = generateSecurityCode(actionPayload.getData("formData"), "sms", payload);
                break;
            case "SUBMITPASSWORDCHANGE":
                apiResponse = submitPasswordChange(actionPayload.getData("formData"), payload);
                break;
            case "MWSREPLACEZIPLINECARD":
                apiResponse = getMember(payload);
                break;
            case "GETJSONFROMURL":
                apiResponse = fetchByTarget(payload);
                break;
            case "GENERATEACHCARD":
                apiResponse = getUrlRequest(payload);
                break;
            default:
                // Names that contain GETFROFFERS but are not equal to it go to getCategories with
                // the resolved payload. Other unknown names go to executeRequest.
                if (actionType.contains("GETFROFFERS"))
                    apiResponse = getCategories(payload);
                else apiResponse = executeRequest(payload, resolver);
        }
        // Only successful replies are reshaped by OfferDataProcessor for the action name, then
        // rebuilt from its text.
        if (apiResponse != null && apiResponse.isSuccess()) {
            apiResponse = new ApiResponse(OfferDataProcessor.manipulateResponse(actionType, apiResponse, resolver).toString());
        }
        return apiResponse;
    }

    public ApiResponse submitPasswordChange(Data loginData, Data payload) {
        // Follows generateSecurityCode, which stores the body holding userId. When nothing is
        // stored, the body has no userId unless postParams supplies one.
        Data bodyData = loginData.remapKeys(cardKeys);
        Data cardNumberFormData = DataStore.getInstance().getData("ChangePasswordUserIdData");

        ApiResponse response = null;
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);

        request.setUrl(ApiRequest.buildUrl("members/password").toString());
        request.setAuthType("apiAuthType");

        if (cardNumberFormData != null && !cardNumberFormData.isEmpty()) {
            bodyData.putString("userId", cardNumberFormData.getString("userId"));
        }

        request.setBody(bodyData);

        addRequestParams(request, payload);
        request.addParam("tags", DataUtil.helper.getDeviceTag());

        String rawResponse = RequestManager.getInstance().executeRequest(request);

        response = new ApiResponse(rawResponse);

        // A success writes the new password into the stored login form object when one exists.
        if (response.isSuccess() && DataStore.getInstance().getData("Internal_Login_FormData") != null) {
            DataStore.getInstance().getData("Internal_Login_FormData").putString("PasswordInput", loginData.getString("NewPasswordInput"));
        }
        response.isSuccess();

        return response;
    }

    public ApiResponse generateSecurityCode(Data loginData, String phoneOrEmail, Data payload) {
        // codeMap turns EmailAddressInput into userId, and the other fields it names are mapped
        // too.
        Data bodyData = loginData.remapKeys(codeMap);
        // sms, in any case, selects the sms channel; any other text selects email.
        if (phoneOrEmail.equalsIgnoreCase("sms"))
            bodyData.putString("channel", "sms");
        else
            bodyData.putString("channel", "email");
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);

        request.setUrl(ApiRequest.buildUrl("members/password/securitycode").toString());
        request.setAuthType("apiAuthType");

        request.setBody(bodyData);

        addRequestParams(request, payload);

        String rawResponse = RequestManager.getInstance().executeRequest(request);
        ApiResponse response = new ApiResponse(rawResponse);
        if (response.isSuccess()) {
            // On success the body is kept under ChangePasswordUserIdData, and submitPasswordChange
            // reads userId from it.
            DataStore.getInstance().put("ChangePasswordUserIdData", bodyData, "persist");
        }
        return response;
    }

    public ApiResponse validatePhone(Data loginData, Data payload) {
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        request.setAuthType("apiAuthType");

        Data data = new Data();
        data.putData("formData", loginData);
        // The form is wrapped under formData so that the Local placeholder resolves to the phone
        // number.
        String url = TemplateUtils.resolve("members/phone/|~ Local.formData.PhoneInput ~|", data);

        request.setUrl(ApiRequest.buildEncodedUrl(url).toString());
        addRequestParams(request, payload);

        String rawResponse = RequestManager.getInstance()
                .executeRequest(request);
        ApiResponse re = new ApiResponse(rawResponse);
        // Any reply with status counts as SUCCESS, whatever that status holds.
        if (re.has("status"))
            re.putString("responseCode", "SUCCESS");
        return re;
    }


    /**
     * The constructor is private, so instances come only from getInstance.
     */
    private MemberRequests() {
    }
    
    /**
     * Sends an update member request
     * @param userData The user data to be sent
     * @param current Data used to resolve the url and the request parameters
     * @return the server response, or null if no user data is stored
     */
    public ApiResponse updateMember(Data userData, Data current) {
        ApiResponse response = null;

        // Handles SUBMITPROFILEUPDATE; returns null without stored user data.
        Data prevUserData = DataStore.getInstance().getData("UserData");
        if (prevUserData == null || prevUserData.isEmpty()) {
            return response;
        }

        // The body is built fresh from the form, and addRequestParams merges postParams from
        // current into it.
        final Data postParams = buildProfileDetails(userData, new Data());
        
        final ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
        String urlTemplate = "members/|~UserData.accountNumber~|";

        urlTemplate = TemplateUtils.resolve(urlTemplate, current);
        request.setUrl(ApiRequest.buildUrl(urlTemplate).toString());

        request.setAuthType("memberAuthType");
        request.setBody(postParams);

        addRequestParams(request, current);

        final String responseText = RequestManager.getInstance().executeRequest(request);
        response = new ApiResponse(responseText);

        // After an email change, the stored login form and lastLoggedInUser are updated when a
        // login form is stored, so login's user comparison sees the new address.
        if (response.isSuccess() && userData.has("EmailAddressTextInput")) {
            if (DataStore.getInstance().getData("Internal_Login_FormData") != null) {
                Data loginFormData = DataStore.getInstance().getData("Internal_Login_FormData");
                loginFormData.putString("EmailAddressInput", userData.getString("EmailAddressTextInput"));
                DataStore.getInstance().put("Internal_Login_FormData", loginFormData, "secure");
                DataStore.getInstance().putSystemString("lastLoggedInUser", userData.getString("EmailAddressTextInput"));
            }
        }

        return response;
    }
    
    /**
     * Verifies the authenticity of the current logged-in user
     * @param userData The verification parameters
     * @param current Contains API configuration data and user data
     * @return the server response, or null if no user data is stored
     */
    public ApiResponse verifyMember(Data userData, Data current) {
        ApiResponse response = null;
        // Handles VERIFYELIGIBILITY. It fills current's postParams in place, and addRequestParams
        // then copies them into the body. They are filled before the UserData check, so current
        // changes even when nothing is sent.
        Data postParams = current.getData("postParams");

        Data userAuth = DataStore.getInstance().getData("UserData");

        buildPersonalDetails(userData, postParams);

        if (userAuth != null && !userAuth.isEmpty()) {
            final ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);

            String memberId = userAuth.getString("accountNumber");
            request.setUrl(ApiRequest.buildUrl("members/" + memberId + "/verify").toString());

            request.setAuthType("memberAuthType");
            addRequestParams(request, current);

            final String responseText = RequestManager.getInstance().executeRequest(request);
            response = new ApiResponse(responseText);
        }

        return response;
    }
    
    /**
     * Sends a request to check if the submitted email is registered
     * @param userData The form data holding the email address
     * @param current Data used for the request parameters
     * @return the server response
     */
    public ApiResponse lookupEmail(Data userData, Data current) {
        ApiResponse response = null;

        final ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        request.setAuthType("apiAuthType");

        // resolves the email from the form data
        Data temp = new Data();
        temp.putData("formData", userData);
        // The address is taken from the form's EmailInput field and placed in the path that
        // buildEncodedUrl turns into the URL.
        String urlTemplate = "members/mail/|~ Local.formData.EmailInput ~|";
        urlTemplate = TemplateUtils.resolve(urlTemplate, temp);

        request.setUrl(ApiRequest.buildEncodedUrl(urlTemplate).toString());

        addRequestParams(request, current);
        final String responseText = RequestManager.getInstance().executeRequest(request);
        response = new ApiResponse(responseText);

        if (response.has("status")) {
            // a response carrying a status counts as a success
            response.putString("responseCode", "SUCCESS");
        }

        return response;
    }
    
    /**
     * Sends a request to check if the submitted promo code is valid or not
     * @param userData The form data holding the promo code
     * @param current Data used to resolve the url and the request parameters
     * @return the server response
     */
    public ApiResponse validatePromoCode(Data userData, Data current){
        ApiResponse response = null;

        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        // Puts the form into current under formData, which changes the caller's payload.
        current.putData("formData", userData);
        String urlTemplate = "promocodevalidation/programid/NA/promotionCode/|~ Local.formData.RewardCodeInput ~|";
        urlTemplate = TemplateUtils.resolve(urlTemplate, current);

        request.setUrl(ApiRequest.buildEncodedUrl(urlTemplate).toString());
        request.setAuthType("apiAuthType");

        addRequestParams(request, current);
        String responseText = RequestManager.getInstance().executeRequest(request);
        response = new ApiResponse(responseText);

        // Only ValidCode true adds SUCCESS.
        if (response.has("ValidCode") && response.getBooleanOrFalse("ValidCode")) {
            response.putString("responseCode", "SUCCESS");
        }
        return response;
    }
    
    /**
     * Gets the settings from the server
     * @param urlData The request parameters
     * @return the server response
     */
    public ApiResponse fetchSettings(Data urlData){
        // Handles GETAPISETTINGS. It reads the app version through context, so init must have run.
        final ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);

        request.setAuthType("apiAuthType");

        String urlTemplate = "settings";
        request.setUrl(ApiRequest.buildUrl(urlTemplate).toString());

        // versionNumber and deviceOS are always sent as query params.
        if(urlData == null)
            urlData = new Data();
        // versionNumber and deviceOS are added before the definition's params.
        request.addParam("versionNumber", CcmdApplication.getAppVersion(context));
        request.addParam("deviceOS", "Android");

        addRequestParams(request, urlData);

        final String responseText = RequestManager.getInstance().executeRequest(request);
        return new ApiResponse(responseText);
    }
    
    /**
     * Sends a post request to send feedback, change password, etc.
     * @param data Contains the request url and post data
     * @return the server response
     */
    public ApiResponse postRequest(Data data) {
        // Handles SUBMITCHECKIN by posting to the definition's url with a JSON body and
        // memberAuthType. It has no UserData check.
        final ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);

        String url = TemplateUtils.resolve(data.getString("url"), null);
        request.setUrl(ApiRequest.buildUrl(url).toString());

        request.setAuthType("memberAuthType");
        request.useJsonBody();
        addRequestParams(request, data);

        final String responseText = RequestManager.getInstance().executeRequest(request);
        return new ApiResponse(responseText);
    }

    /**
     * Get the categories
     * @param userData the parameters to be sent in the request
     * @return the server response holding the categories
     */
    public ApiResponse fetchCategories(Data userData) {
        // Handles GETCATEGORIES, and is also the first step of getCategories.
        final ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        String urlTemplate = "categories";
        request.setUrl(ApiRequest.buildUrl(urlTemplate).toString());
        request.setAuthType("apiAuthType");

        addRequestParams(request, userData);

        final String responseText = RequestManager.getInstance().executeRequest(request);
        return new ApiResponse(responseText);
    }

    /**
     * Fetches the project content from the server and, if it changed,
     * caches it in the shared preferences
     * @return the server response
     */
    public ApiResponse syncProject() {
        ApiResponse response = null;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored modification date is split on spaces, and exactly two parts send date and
        // time. With no stored value, the default splits into a single part, so neither is sent.
        String lastModified = sp.getString("projectModificationDate", "");
        String[] dateTime = lastModified.split(" ");

        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        request.setUrl(ApiRequest.buildContentUrl().toString());
        request.setAuthType("contentAuthType");
        request.addHeader("Content-Type", "application/json");
        if(dateTime.length == 2) {
            request.addParam("date", dateTime[0]);
            request.addParam("time", dateTime[1]);
        }

        String version = DataUtil.helper.getLibraryVersion();
        request.addParam("version", version);
        request.setTimeout(5000);

        String responseStr = RequestManager.getInstance().executeRequest(request);
        response = new ApiResponse(responseStr);

        if (response.isSuccess()) {
            // Only a success with dataChanged true updates the stored project, and projectDetails
            // with its projectContent must then be present.
            if (response.getBooleanOrFalse("dataChanged")) {
                Data projectContent = response.getData("projectDetails").getData("projectContent");
                Data projectData = response.getData("projectDetails");
                Data componentData = projectData.getData("components");
                if (componentData == null) 
                    componentData = new Data();

                // modified_on becomes the stored modification date, so the next sync sends it as
                // date and time when it splits into two parts.
                String modified_on = response.getData("projectDetails").getString("modified_on");
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("projectData", projectContent.toString());
                editor.putString("componentData", componentData.toString());
                editor.putString("projectModificationDate", modified_on);
                // commit writes synchronously, and its boolean result is not checked.
                editor.commit();
            }
        }

        return response;
    }
}
