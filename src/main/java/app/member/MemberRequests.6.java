package app.member;

import android.content.Context;
import android.location.Location;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.log.Logger;
import app.action2.ActionResolver;
import app.action2.ApiResponse;
import app.action2.AppConfiguration;
import app.action2.Data;
import app.action2.DataStore;
import app.action2.Distance;
import model.GeoBounds;
import app.network.RequestManager;
import api.ApiRequest;
import app.data.TemplateUtils;

import org.json.JSONException;

/**
 * Builds and sends GET requests to the member services.
 */
public class MemberRequests {

	public static final Map<String, String> codeMap;
	public static final Map<String, String> cardKeys;
	public static final Map<String, String> cardLookup;

	private Context context;
	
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
		
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
		
		request.setUrl(ApiRequest.buildMemberUrl("retailer/offers").toString());
		// The account number is resolved from UserData at call time. Unlike the member-scoped
		// methods, this method does not check for a login first.
		request.addParameter("accountNumber", TemplateUtils.resolve("|~ UserData.accountNumber ~|"));
		
		addPagingParams(OFFERS_PAGE_SIZE, OFFERS_PAGE_NUMBER, request);
		
		request.setAuthType("apiAuthType");
		
		addRequestParams(request, locals);
		
		String responseData = RequestManager.getInstance().execute(request);;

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
		
		// Clears the stored offer details before the new request is sent, so the details of a
		// previously viewed offer are not left in the store while this one loads or if it fails.
		DataStore.getInstance().setValue("OfferDetailsData", null, "no");
		
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
		
		request.setUrl(ApiRequest.buildMemberUrl(TemplateUtils.resolveWithData("offers/|~ Local.pathParams.offerId ~|", locals)).toString());
		
		request.setAuthType("apiAuthType");
		
		addRequestParams(request, locals);
		
		String responseData = RequestManager.getInstance().execute(request);;

		ApiResponse response = new ApiResponse(responseData);
		
		Logger.debug("frictionDebugging*** ","offerdetails request " + request.describe());
		Logger.debug("frictionDebugging*** ","offerdetails response " + response.toString());
		
		return response;
	}
	
	/**
	 * Retrieves the card configuration.
	 * 
	 * URL : card/config
	 */
	public ApiResponse fetchCardConfig(Data locals){
		
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
		
		request.addHeader("Content-Type", "application/json");
		// Unlike the other requests here, card/config is sent with no auth type.
		request.setAuthType(null);
		
		request.setUrl(ApiRequest.buildCardUrl("card/config").toString());
		// Only this method accepts a null locals; it is replaced with an empty Data so
		// addRequestParams always gets an object. The other methods pass locals through unchecked.
		locals = locals == null ? new Data() : locals;
		addRequestParams(request, locals);
		
		String responseData = RequestManager.getInstance().execute(request);;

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
		
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
		
		request.setUrl(ApiRequest.buildCardUrl("paymentcard/terms").toString());
		
		request.setAuthType("apiAuthType");
		
		addRequestParams(request, locals);
		
		String responseData = RequestManager.getInstance().execute(request);;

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
		// No request is sent without user data. Callers must handle a null response.
		if (userInfo == null || userInfo.isEmpty()){
			//User is not logged in
			return null;
		}
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
		
		request.setUrl(ApiRequest.buildMemberUrl(TemplateUtils.resolveWithData("members/|~ UserData.accountNumber ~|/personalprice", locals)).toString());
		
		// Member-scoped URLs use memberAuthType. Retailer, offer and card requests use
		// apiAuthType.
		request.setAuthType("memberAuthType");
		
		// locations are required params
		Location location = new Location("ccmdCustom");
		Data currentLocationData = DataStore.getInstance().getData("CurrentLocation");
		// Without a stored current location no request is sent and the method returns null.
		if (currentLocationData != null) {
			// A missing or non-numeric latitude or longitude makes parseDouble throw, and nothing
			// here catches it.
			location.setLatitude(Double.parseDouble(currentLocationData.getString("latitude")));
			location.setLongitude(Double.parseDouble(currentLocationData.getString("longitude")));
			// Builds a box of mapRadius kilometres around the current position. The request
			// carries both the box bounds and the exact point.
			GeoBounds geoBounds = GeoBounds.around(location,
					new Distance(Distance.Unit.KM, Double.parseDouble(AppConfiguration.getString("mapRadius"))));
			request.addParameter("minLatitude", String.valueOf(geoBounds.getMinLatitude()));
			request.addParameter("maxLatitude", String.valueOf(geoBounds.getMaxLatitude()));
			request.addParameter("minLongitude", String.valueOf(geoBounds.getMinLongitude()));
			request.addParameter("maxLongitude", String.valueOf(geoBounds.getMaxLongitude()));
			request.addParameter("latitude", currentLocationData.getString("latitude"));
			request.addParameter("longitude", currentLocationData.getString("longitude"));
			
			addRequestParams(request, locals);
			
			String responseData = RequestManager.getInstance().execute(request);;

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
		
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
		
		request.setUrl(ApiRequest.buildProgramUrl(TemplateUtils.resolveWithData("retailer/programid/NA/retailerid/|~ Local.actionsData.pathParams.retailerId ~|", locals)).toString());
		
		request.setAuthType("apiAuthType");
		
		addRequestParams(request, locals);
		
		String responseData = RequestManager.getInstance().execute(request);;

		ApiResponse response;
		response = new ApiResponse(responseData);
		// SUCCESS is added only when the body contains retailerId, so a response without it
		// carries no responseCode from here.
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
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
		request.setAuthType("apiAuthType");
		Data currentLocation = DataStore.getInstance().getData("CurrentLocation");
		if (currentLocation != null) {
            Data actionData = parent.getChild("actionsData");
            // The radius in this path is fixed at 20 and does not follow the mapRadius setting
            // used by fetchPersonalPrice.
            String URL_RETAILERS_PROGRAMID_NA_RADIUS_RETAILERTYPE_ALL_DISPLAYINSUPPPORTLIST_BOTH_SUPPORTSCARDLINKING_TRUE_SUPPORTSCARDREGISTRATION_BOTH_LATITUDE_CURRENTLOCATION_LATITUDE_LONGITUDE_CURRENTLOCATIONLONGITUDE_COOKIE = TemplateUtils
					.resolveWithData("retailers/programid/NA/radius/20/retailertype/ALL/displayinsupportlist/both/supportscardlinking/true/supportscardregistration/both/latitude/|~ CurrentLocation.latitude ~|/longitude/|~ CurrentLocation.longitude ~|", actionData);
			request.setUrl(ApiRequest.buildProgramUrl(URL_RETAILERS_PROGRAMID_NA_RADIUS_RETAILERTYPE_ALL_DISPLAYINSUPPPORTLIST_BOTH_SUPPORTSCARDLINKING_TRUE_SUPPORTSCARDREGISTRATION_BOTH_LATITUDE_CURRENTLOCATION_LATITUDE_LONGITUDE_CURRENTLOCATIONLONGITUDE_COOKIE).toString());
			addRequestParams(request, actionData);
			String responseData = RequestManager.getInstance().execute(request);;
			ApiResponse response = new ApiResponse(responseData);
			// The response is marked SUCCESS, and the retailer details are fetched, only when a
			// "retailers" list is present. Otherwise the raw response is returned unchanged.
			if (response.has("retailers")) {
				response.putString("responseCode", "SUCCESS");
				List<Data> retailersList = response.getList("retailers");
				fetchRetailerDetails(retailersList, resolver);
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
	public ApiResponse validatePromoCode(Data formData, Data locals){
		// When no user is logged in, the method returns null before touching locals or the
		// network.
		Data userInfo = DataStore.getInstance().getData("UserData");
		if (userInfo == null || userInfo.isEmpty()){
			//User is not logged in
			return null;
		}
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
		// Writes formData into the caller's locals so that Local.formData.RewardCodeInput resolves
		// in the URL. This changes the caller's object, and a null locals throws here.
		locals.putData("formData", formData);
		
		request.setUrl(ApiRequest.buildProgramUrl(TemplateUtils.resolveWithData("promocodeactivation/programid/NA/accountNumber/|~ UserData.accountNumber ~|/promotionCode/|~ Local.formData.RewardCodeInput ~|", locals)).toString());
		
		request.setAuthType("apiAuthType");
		
		addRequestParams(request, locals);
		
		String responseData = RequestManager.getInstance().execute(request);;
		
		ApiResponse response;
		response = new ApiResponse(responseData);

		// A false or missing ValidCode leaves responseCode unset, so only a confirmed valid code
		// reads as SUCCESS.
		if(response.has("ValidCode")){
			if(response.getBoolean("ValidCode")){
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
		
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
		
		request.setAuthType("apiAuthType");
		request.setUrl(ApiRequest.buildMemberUrl("members/security/questions").toString());
		
		addRequestParams(request, locals);
		
		String responseData = RequestManager.getInstance().execute(request);;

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
		if (userInfo == null || userInfo.isEmpty()){
			//User is not logged in
			return null;
		}
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
		
		request.setUrl(ApiRequest.buildMemberUrl(TemplateUtils.resolveWithData("members/|~ UserData.accountNumber ~|/txndetail/|~ Local.pathParams.referenceId ~|", locals)).toString());
		
		// Uses memberAuthType because the path contains the member's account number.
		request.setAuthType("memberAuthType");
		
		addRequestParams(request, locals);
		
		String responseData = RequestManager.getInstance().execute(request);;

		ApiResponse response = new ApiResponse(responseData);
		
		return response;
	}

	/**
	 * Adds every entry of the "headers" object in locals to the request,
	 * with its value resolved as a template.
	 */
	public ApiRequest addHeaders(ApiRequest request, Data locals){
		// Null locals, empty locals, or locals without "headers" leave the request untouched. The
		// same request object is always returned.
		if (locals == null || locals.isEmpty() || !locals.has("headers")) {
			return request;
		}
		Data headers = locals.getChild("headers");
		@SuppressWarnings("unchecked")
		Iterator<String> headerKeys = headers.keys();
		while(headerKeys.hasNext()){
			String key = headerKeys.next();
			String value = headers.getString(key);
			// Only the header value is resolved as a template; the key is used as given.
			request.addHeader(key, TemplateUtils.resolve(value));
		}
		return request;
	}

}
