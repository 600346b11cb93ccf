package app.member;

import android.text.TextUtils;
import app.account.AccountInfo;
import app.action2.ApiResponse;
import app.action2.AppConfiguration;
import app.action2.Data;
import app.action2.DataStore;
import app.data.TagProvider;
import app.data.TemplateUtils;
import app.network.LogoutHandler;
import app.network.RequestManager;
import api.ApiRequest;
import java.util.List;
import java.util.Map;

/**
 * Each request method builds an ApiRequest, runs it through RequestManager and wraps the raw reply
 * in an ApiResponse. Member-scoped calls return null when no UserData is stored, so callers must
 * handle null.
 */
public class MemberRequests {
	public static final Map<String, String> fieldMap;
	public static final Map<String, String> keyMap;
	public static final Map<String, String> paramMap;
	/* Maps the sign-up form fields to the request body keys. */
	public static final Map<String, String> codeMap;
	public static final Map<String, String> valueMap;
	public static final Map<String, String> nameMap;
	private boolean initialized = false;
	
	private ApiResponse optInPreference(Data data) {
		// Stays null when no user is stored.
		ApiResponse response = null;		
		Data actionsData = data.getData("actionsData");
		String optInPreferenceId = actionsData.getString("preferenceId");
		boolean optIsEnabled = actionsData.getBoolean("optInstatus");
		Data userData = DataStore.getInstance().get("UserData");
		if (userData != null && !userData.isEmpty()) {
			String accountNumber = userData.getString("accountNumber");
			ApiRequest request = new ApiRequest(ApiRequest.Method.POST);
			request.setUrl(ApiRequest.buildApiUrl("members/" + accountNumber + "/preferences/" + optInPreferenceId).toString());
			Data requestBody = new Data();
			requestBody.putBoolean("optin", optIsEnabled);
			request.setBody(requestBody);
			request.setAuthType("memberAuthType");
			addRequestParams(request, data.getData("actionsData"));
			String apiResponseString = RequestManager.getInstance().execute(request);
			response = new ApiResponse(apiResponseString);			
		}
		return response;
	}
	
	private ApiResponse signUp(Data data, Data actionsData) {
		Data requestBody = data.remapKeys(codeMap);
		requestBody.putString("tcAction", "true");
		if(requestBody.has("primaryPhone")) {
			// The phone type defaults to "M" and becomes "O" only when the mobile flag is present
			// and false; a missing flag keeps "M".
			requestBody.putString("primaryPhoneType", "M");
			if(data.has("PrimaryPhoneMobileTypeImage") && !data.getBoolean("PrimaryPhoneMobileTypeImage")) {
				requestBody.putString("primaryPhoneType", "O");
			}
		}
		ApiRequest request = new ApiRequest(ApiRequest.Method.POST);
		request.setUrl(ApiRequest.buildApiUrl("members").toString());
		request.setAuthType("apiAuthType");
		request.setBody(requestBody);
		addReferringParams(request, "partnerAttributes");
		addRequestParams(request, actionsData);
		request.addHeader("tags", TagProvider.INSTANCE.getTags());
		String apiResponseString = RequestManager.getInstance().execute(request);
		ApiResponse response = new ApiResponse(apiResponseString);
		if (response.isSuccess()) {
			// signup request is successful.
			if (response.has("nextStep")) {
				// A nextStep other than "login" saves nothing and sets no account, but the sign-up
				// is still tracked below.
				if (response.getString("nextStep").equalsIgnoreCase("login")) {
					DataStore.getInstance().save("SignupVerificationPendingData", response);
				}
			} else {
				// Account data is set before the store is cleared, and the biometric flag and last
				// user are written after clear(), so the clear does not apply to them.
				AccountInfo.getInstance().setAccountData(apiResponseString);
				DataStore.getInstance().clear();
				String userId = data.getString("EmailAddressInput");
				/* A new user signed up, so the biometric flag is reset. */
				DataStore.getInstance().setBoolean("biometricAuthenticationEnabled", false);
				DataStore.getInstance().setString("lastLoggedInUser", userId);
				/* Invoking the Login step. */
				LoginStore.login(data);
			}
			// This also fires when verification is still pending, so it counts every successful
			// sign-up response.
			ScreenTracker.getInstance().trackEvent("UserSignedUp", null);
		}
		// This is checked apart from isSuccess(), so an expired session logs out whatever the
		// other status.
		if (response.isSessionExpired()) {
			LogoutHandler.logout();
		}
		return response;
	}
	
	private ApiResponse getCatalog(Data data) {
		ApiResponse catalogResponse = null;
		Data userData = DataStore.getInstance().get("UserData");
		if (userData != null && !userData.isEmpty()) {
			String accountNumber = userData.getString("accountNumber");
			// The retailer segment of the URL comes from the "participantUDK" configuration value,
			// not from the request data.
			String retailerId = AppConfiguration.getValue("participantUDK");
			ApiRequest request = new ApiRequest(ApiRequest.Method.GET);
			request.setUrl(ApiRequest.buildApiUrl("members/" + accountNumber + "/retailers/" + retailerId + "/catalog").toString());
			request.setAuthType("memberAuthType");
			addRequestParams(request, data);
			String apiResponseString = RequestManager.getInstance().execute(request);
			catalogResponse = new ApiResponse(apiResponseString);			
		}
		return catalogResponse;
	}	
	
	private ApiResponse getRewards(Data data) {
		ApiResponse rewardsResponse = null;
		Data userData = DataStore.getInstance().get("UserData");
		if (userData != null && !userData.isEmpty()) {
			String accountNumber = userData.getString("accountNumber");
			String retailerId = AppConfiguration.getValue("participantUDK");
			ApiRequest request = new ApiRequest(ApiRequest.Method.GET);
			request.setUrl(ApiRequest.buildApiUrl("members/" + accountNumber + "/retailers/" + retailerId + "/catalog/rewards").toString());
			request.setAuthType("memberAuthType");
			addRequestParams(request, data);
			String apiResponseString = RequestManager.getInstance().execute(request);
			rewardsResponse = new ApiResponse(apiResponseString);			
		}
		return rewardsResponse;
	}
	
	/*
	 * Creates an account from the sign-up form fields and posts it to the
	 * endpoint given by the "url" entry of the action data.
	 */
	private ApiResponse createAccount(Data data, Data eventData) {
		Data postData = new Data();
		// With null eventData an empty body is still posted.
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
			if (eventData.has("PrimaryPhoneMobileTypeImage")) {
				postData.putString("phoneType", eventData.getString("PrimaryPhoneMobileTypeImage"));
			}
			if (eventData.has("CategoryInput")) {
				postData.putString("category", eventData.getString("CategoryInput"));
			}
			// termsAcceptance is always sent, as "false" when the flag is absent or false.
			if (eventData.has("TermsOptInImage") && eventData.getBoolean("TermsOptInImage")) {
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
			// The address object is attached only when at least one of its parts was given.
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
		ApiRequest request = new ApiRequest(ApiRequest.Method.POST);
		String endPoint = data.getString("url");
		endPoint = TemplateUtils.resolve(endPoint, null);
		request.setUrl(ApiRequest.buildApiUrl(endPoint).toString());
		request.setBody(postData);
		request.setAuthType("memberAuthType");
		request.prepare();
		addRequestParams(request, data);
		String apiResponseString = RequestManager.getInstance().execute(request);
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
        ApiResponse link = null;

        // UserData only gates the call; nothing from it goes into the request.
        Data userData = DataStore.getInstance().get("UserData");

        if (userData != null && !userData.isEmpty()) {
        	ApiRequest request = new ApiRequest(ApiRequest.Method.PUT);

        	/* Set the request URL. */
        	request.setUrl(ApiRequest.buildServiceUrl("cardlink").toString());

        	request.setAuthType("apiAuthType");

        	addRequestParams(request, template);

        	String response = RequestManager.getInstance().execute(request);

        	link = new ApiResponse(response);
        	// A response without linkResult is returned unchanged.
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
        ApiResponse response = null;
        String path = "members/|~ UserData.accountNumber ~|/paymentcard/unlink";
        Data userData = DataStore.getInstance().get("UserData");
        if (userData != null && !userData.isEmpty()) {
	        // The account-number placeholder is resolved against the data argument, not against
	        // the stored UserData.
	        path = TemplateUtils.resolve(path, data);
	        ApiRequest request = new ApiRequest(ApiRequest.Method.POST);
	        request.setUrl(ApiRequest.buildPathUrl(path).toString());
	        request.setAuthType("memberAuthType");
	        addRequestParams(request, data);
	        String responseString = RequestManager.getInstance().execute(request);
	        response = new ApiResponse(responseString);
        }
        return response;
    }

	public ApiResponse getCategories(Data eventData) {
		String pageNumber = "";
		if(eventData.has("PageNumber"))
		{
			pageNumber = eventData.getString("PageNumber");
		}
		/* Pages after the first only load the offers of the requested categories. */
		if (!TextUtils.isEmpty(pageNumber) && Integer.parseInt(pageNumber) > 1) {
			return getOffersByCategory(eventData.getStringAtPath("actionsData.queryParams.categoryIds"), eventData);
		}

		Data actionData = eventData.getData("actionsData");
		ApiResponse apiResponse = fetchCategories(actionData);
		List<Data> categories = apiResponse.getList("categories");
		String categoriesCarousel = TemplateUtils.resolveContent("|~ Content.AppAdditionalCategories.Container.AdditionalCategoriesContainer ~|");
		if (!TextUtils.isEmpty(categoriesCarousel)) {
			Data dynamicCategories = new Data(categoriesCarousel);
			// Each content entry is a list of name/value pairs flattened into one category, e.g.
			// [{name:"id",value:"7"},{name:"jsonURL",value:"u"}] becomes {id:"7", jsonURL:"u"}.
			// These are appended after the API categories.
			for(Data category : dynamicCategories.asList()) {
				Data formattedObjToAddAtArray = new Data();
				for(Data categoryItem : category.asList()){
					formattedObjToAddAtArray.putString(categoryItem.getString("name"), categoryItem.getString("value"));
				}
				categories.add(formattedObjToAddAtArray);
			}
		}

		// One request per category, run one after another. A category with jsonURL is fetched from
		// that URL with no auth type; the rest go through getOffersByCategory by id.
		for (Data category : categories) {
			String categoryId = category.getString("id");
			if (category.has("jsonURL")) {
				String jsonURL = category.getString("jsonURL");
				ApiRequest request = new ApiRequest(ApiRequest.Method.GET);
				request.setUrl(jsonURL);
				request.addHeader("Content-Type", "application/json");
				String categoryResponse = RequestManager.getInstance().execute(request);
				category.putData("OffersData", new Data(categoryResponse));
			} else {
				Data categoryOffersData = getOffersByCategory(categoryId, eventData);
				category.putData("OffersData", categoryOffersData);
			}
		}
		// The list was changed in place, then stored again under the same key.
		apiResponse.remove("categories");
		apiResponse.putList("categories", categories);
		return apiResponse;
	}
	
	/**
	 * The holder class is initialized only on first access, and the JVM runs that initialization
	 * once across threads. If the constructor throws RequestException, instance stays null for the
	 * life of the process.
	 */
	private static class InstanceHolder {
		public static final MemberRequests instance;
		
		static {
			MemberRequests service;
			try {
				service = new MemberRequests();
			} catch (RequestException e) {
				service = null;
			}
			instance = service;
		}
	}
}
