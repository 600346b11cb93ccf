package app.member;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cards.CardRepository;
import app.action2.ApiResponse;
import app.action2.AppConfiguration;
import app.action2.Data;
import app.action2.DataStore;
import app.action2.Distance;
import data.GeoBounds;
import app.network.RequestManager;
import api.ApiRequest;
import app.data.TemplateUtils;

public class MemberRequests {

	public static final Map<String, String> codeLookup;
	public static final Map<String, String> cardKeys;
	public static final Map<String, String> billingCardFieldMap;
	public static final Map<String, String> fieldMap;
	public static final Map<String, String> cardFieldMap;
	public static final Map<String, String> attributeKeys;
	public static final Map<String, String> codeMap;
	public static final Map<String, String> cardLookup;
	private static final String logTag;
	private Context context;
	private boolean initialized = false;

	static {
		codeLookup = new HashMap();
		cardKeys = new HashMap();
		billingCardFieldMap = new HashMap();
		fieldMap = new HashMap();
		cardFieldMap = new HashMap();
		attributeKeys = new HashMap();
		codeMap = new HashMap();
		cardLookup = new HashMap();
		logTag = MemberRequests.class.getSimpleName();
	}

	private ApiResponse unlinkCard(Data params) {

		Data unlinkData = new Data();

		Data userData = DataStore.getInstance().getData("UserData");
		// With no stored user, or an empty one, no request is sent and null is returned. Callers
		// must handle null.
		if ((userData != null) && (!userData.isEmpty())) {
			//retrieve the user's account number and insert it into the request data
			unlinkData.putString("accountNumber", userData.getString("accountNumber"));

			ApiRequest r = new ApiRequest(ApiRequest.HttpMethod.POST);
			r.setUrl(ApiRequest.buildUrl("members/cardunlink").toString());
			r.setAuthType("apiAuthType");
			r.setBody(unlinkData);

			// Caller params are added after the fixed URL, auth type and body are set.
			addRequestParams(r, params);

			//dispatch the request via the request manager
			String response = RequestManager.getInstance().executeRequest(r);
			return new ApiResponse(response);
		}

		return null;
	}

	/**
	 * Unlike the account-based calls, this one needs no stored user. The path comes from params
	 * "url", resolved with no template data.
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

	private ApiResponse fetchFromUrl(Data params) {

		//build the request object
		ApiRequest r = new ApiRequest(ApiRequest.HttpMethod.GET);
		r.setUrl(ApiRequest.buildUrl(TemplateUtils.resolve(params.getString("url"), null)).toString());
		r.setAuthType("memberAuthType");

		addRequestParams(r, params);

		String response = RequestManager.getInstance().executeRequest(r);
		return new ApiResponse(response);
	}

	private ApiResponse fetchRewardsInProgress(Data params) {

		ApiResponse response = null;

		Data userData = DataStore.getInstance().getData("UserData");
		if ((userData != null) && (!userData.isEmpty())) {
			//build the request object
			ApiRequest r = new ApiRequest(ApiRequest.HttpMethod.GET);
			r.setUrl(ApiRequest.buildUrl(TemplateUtils.resolve("members/|~ UserData.accountNumber ~|/rewardsInProgress", params)).toString());

			//include the latitude/longitude of the pin
			Location pinLocation = new Location("ccmdCustom");

			//grab the data from the current location and change it into a Location obj.
			Data myloc = DataStore.getInstance().getData(
					"CurrentLocation");

			// Location is optional. Without a stored CurrentLocation the request goes out with no
			// bounding box or coordinates. Stored latitude or longitude that is missing or not
			// numeric makes parseDouble throw.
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

			// This differs from checkRewardsInProgress only by earnFlag "Y" and the location
			// parameters.
			r.addParam("rewardsInProgress", "Y");
			r.addParam("earnFlag", "Y");
			r.setAuthType("combinedAuthType");

			addRequestParams(r, params);

			//dispatch the request via the request manager
			String json = RequestManager.getInstance().executeRequest(r);
			response = new ApiResponse(json);
		}

		return response;
	}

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

				// Every card is sorted into exactly one list and the checks run in order: a
				// payment or ACH card type wins over the retailer id match, so a payment card with
				// retailer id "10001" lands in paymentCards. Anything with no matching type or id
				// becomes a loyalty card.
				List<Data> cards = response.getList("retailerCards");
				for (Data card : cards) {
					String cardType = card.getString("cardType");
					String retailerId = card.getString("retailerId");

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
				// The raw list is dropped from the response, so callers only see the four sorted
				// lists.
				response.removeEntry("retailerCards");
				response.putList("loyaltyCards", localCards);
				response.putList("paymentCards", localPaymentCards);
				response.putList("frCards", localFRCards);
				response.putList("achCards", localAchCards);

				Data cardDataDictionary = new Data();
				// The full, unsorted list goes to the repository, not the split lists, so stored
				// cards do not depend on the sorting above.
				cardDataDictionary.putList("cards", cards);
				CardRepository.storeCards(cardDataDictionary);

			}

		}

		return response;
	}

	/**
	 * An ApiException gives null here, the same value the fetch methods return when no user is
	 * stored, so callers cannot tell the two apart.
	 */
	private ApiResponse tryRequest(String method, Data data) {
		ApiResponse response;
		try {
			response = performRequest(method, data);
		} catch (ApiException ex) {
			response = null;
		}
		return response;
	}

	private ApiResponse fetchPreferences(Data params) {
		ApiResponse response = null;
		Data userData = DataStore.getInstance().getData("UserData");
		if ((userData != null) && (!userData.isEmpty())) {

			String accountId = userData.getString("accountNumber");
			ApiRequest r = new ApiRequest(ApiRequest.HttpMethod.GET);
			// The account number is joined in directly, so a missing accountNumber gives a path
			// containing "null".
			r.setUrl(ApiRequest.buildUrl("members/" + accountId + "/preferences").toString());
			r.setAuthType("memberAuthType");

			addRequestParams(r, params);
			String json = RequestManager.getInstance().executeRequest(r);
			response = new ApiResponse(json);
		}

		return response;
	}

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
				List<Data> cards = response.getList("retailerCards");

				// Only the first returned card is used. An empty list leaves UserData unchanged
				// and skips the store write.
				if (cards.size() > 0) {
					Data card = cards.get(0);

					//append card number to UserData object
					userData.putString("cardNumber", card.getString("cardNumber"));

					// The updated UserData is written back under "secure" so the card number
					// persists with the rest of the user record.
					DataStore.getInstance().put("UserData", userData, "secure");
				}
			}
		}
		return response;
	}

	private ApiResponse checkRewardsInProgress(Data params) {

		ApiResponse response = null;

		Data userData = DataStore.getInstance().getData("UserData");
		if ((userData != null) && (!userData.isEmpty())) {
			//build the request object
			ApiRequest r = new ApiRequest(ApiRequest.HttpMethod.GET);
			r.setUrl(ApiRequest.buildUrl(TemplateUtils.resolve("members/|~ UserData.accountNumber ~|/rewardsInProgress", params)).toString());

			r.addParam("rewardsInProgress", "Y");
			// earnFlag is "N" here and no location is sent.
			r.addParam("earnFlag", "N");
			r.setAuthType("combinedAuthType");

			addRequestParams(r, params);

			//dispatch the request via the request manager
			String json = RequestManager.getInstance().executeRequest(r);
			response = new ApiResponse(json);
		}

		return response;
	}
}
