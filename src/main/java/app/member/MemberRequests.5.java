package app.member;

import android.location.Location;
import android.text.TextUtils;
import com.google.android.gms.maps.model.LatLngBounds;
import java.util.Map;

import app.action2.ApiResponse;
import app.action2.AppConfiguration;
import app.action2.Data;
import app.action2.DataStore;
import app.action2.Distance;
import app.action2.GeoBounds;
import app.data.DataUtil;
import app.data.TemplateUtils;
import app.log.Logger;
import app.network.RequestManager;
import api.ApiRequest;

/**
 * Builds and sends member, offer and security-question requests. Most calls need logged-in
 * "UserData" in DataStore and return null without it.
 */
public class MemberRequests
{
    public static final Map<String, String> cardLookup;
    public static final Map<String, String> codeMap;
    public static final Map<String, String> attributeKeys;
    public static final Map<String, String> cardKeys;
    private boolean initialized = false;

    public ApiResponse updateMemberAttributes(final Data data) {
        ApiResponse postAttributeResponse = null;
        // With no referring data there is nothing to send, so a local SUCCESS response is returned
        // without any network call. With referring data but no logged-in user, the method returns
        // null instead.
        if (DataStore.getInstance().getData("Internal_BranchReferringParamData") == null) {
            return new ApiResponse("{\"responseCode\":\"SUCCESS\"}");
        }
        final Data userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            final ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.POST);
            apiRequest.setUrl(ApiRequest.buildUrl(TemplateUtils.resolve("members/attributes", data)).toString());
            apiRequest.setAuthType("apiAuthType");
            this.addRequestParams(apiRequest, data);
            apiRequest.getBody().put("accountNumber", DataStore.getInstance().getData("UserData").getString("accountNumber"));
            apiRequest.getBody().put("attributeId", "14");
            apiRequest.getBody().put("auditUserId", "");
            apiRequest.getBody().put("auditUser", "");
            apiRequest.getBody().put("reasonCode", "Mobile");
            this.addReferringParams(apiRequest, "memberAttributes");
            final String executeRequest = RequestManager.getInstance().executeRequest(apiRequest);
            postAttributeResponse = new ApiResponse(executeRequest);
            if (postAttributeResponse.isSuccess()) {
                // Cleared only after the server accepts the post, so a failed post leaves the
                // referring data stored and it is sent again on the next call.
                DataStore.getInstance().put("Internal_BranchReferringParamData", null, "persist");
            }
        }
        return postAttributeResponse;
    }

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
            // The target is used as the complete URL, not passed through buildUrl, and the request
            // goes out with no auth type.
            request.setUrl(target);
            if (Integer.parseInt("0") == 0) {
                this.addRequestParams(request, message);
            }
            final String executeRequest = RequestManager.getInstance().executeRequest(request);
            ApiResponse response;
            // Any non-empty body counts as success whatever it contains. Only a null or empty body
            // yields ERROR.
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
        // A message without "target" gets an empty response that carries no responseCode, unlike
        // the ERROR case above.
        return new ApiResponse("{}");
    }

    public ApiResponse validateSecurityQuestions(final Data data) {
        final ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.POST);
        apiRequest.setUrl(ApiRequest.buildUrl("members/security/questions/validate").toString());
        apiRequest.setAuthType("apiAuthType");
        // The body is replaced here, before addRequestParams runs, so whatever that call adds is
        // not overwritten.
        apiRequest.setBody(data.getData("postParams"));
        this.addRequestParams(apiRequest, data);
        return new ApiResponse(RequestManager.getInstance().executeRequest(apiRequest));
    }

    /**
     * Searches nearby locations with a null first argument. An ApiException becomes null, so
     * callers must handle null as well as an error response.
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
     * Returns null when no user is logged in. The account number is filled in from the template
     * placeholder, resolved against data.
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
            // The full response body is written to the error log.
            Logger.error("PageFragment", "MemberAttributes = " + executeRequest);
            apiResponse = new ApiResponse(executeRequest);
        }
        return apiResponse;
    }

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

    /**
     * Returns null both when no user is logged in and when an ApiException is thrown, so callers
     * cannot tell the two apart.
     */
    public ApiResponse fetchMemberInfo(final Data data) {
        try {
            final Data userData = DataStore.getInstance().getData("UserData");
            if (userData == null || userData.isEmpty()) {
                return null;
            }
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

    /**
     * Returns null for a null or empty account number. siteId is added as given, with no check.
     */
    public ApiResponse getOffers(final String accountNumber, final String siteId, final Data data, final String pageNumber, final String pageSize) {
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

    public ApiResponse getOffersByCategory(final String categoryIds, final Data data) {
        final Data userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            String pageNumber = "";
            String pageSize = "";
            // PageSize is read only when PageNumber is present. Otherwise both stay empty strings
            // and go to addPagingParams that way.
            if (data.has("PageNumber")) {
                pageNumber = data.getString("PageNumber");
                pageSize = data.getString("PageSize");
            }
            LatLngBounds latLngBounds;
            if (data.has("latlongBoundForVisibleRegion")) {
                latLngBounds = DataUtil.helper.parseBounds(data.getString("latlongBoundForVisibleRegion"));
            }
            else {
                latLngBounds = null;
            }
            final String accountNumber = userData.getString("accountNumber");
            final Location location = new Location("ccmdCustom");
            final Data currentLocation = DataStore.getInstance().getData("CurrentLocation");
            // Without a stored current location no request is sent and the method falls through to
            // return null.
            if (currentLocation != null) {
                // Double.parseDouble throws NumberFormatException if a stored coordinate is
                // missing or not numeric. Nothing here catches it.
                location.setLatitude(Double.parseDouble(currentLocation.getString("latitude")));
                location.setLongitude(Double.parseDouble(currentLocation.getString("longitude")));
                // Visible map region if known, else the configured radius around the user
                GeoBounds geoBounds;
                if (latLngBounds != null) {
                    geoBounds = GeoBounds.fromBounds(location, latLngBounds);
                }
                else {
                    // mapRadius is read as kilometres. A value of "5" gives a 5 km radius around
                    // the current location.
                    geoBounds = GeoBounds.fromRadius(location, new Distance(Distance.DistanceUnit.KM, Double.parseDouble(AppConfiguration.getValue("mapRadius"))));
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
                // The category filter is left off when categoryIds is null or empty, so the
                // request is not narrowed by category.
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
}
