package app.member;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import com.google.android.gms.maps.model.LatLngBounds;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.action2.ActionResolver;
import app.action2.AppConfiguration;
import app.action2.ApiResponse;
import app.action2.Data;
import app.action2.Distance;
import app.action2.DataStore;
import action.GeoBounds;
import app.action2.OfferDataProcessor;
import app.auth.AuthRegistry;
import app.data.DataUtil;
import app.data.TemplateUtils;
import api.ApiRequest;
import app.network.RequestManager;

public class MemberRequests {
    public static final Map<String, String> fieldMapping;
    public static final Map<String, String> paramMapping;
    public static final Map<String, String> keyMapping;
    public static final Map<String, String> valueMapping;
    public static final Map<String, String> nameMapping;
    public static final Map<String, String> typeMapping;

    private Context context;

    /**
     * The holder class is initialized on first access to INSTANCE. If the constructor throws
     * ApiException, INSTANCE stays null for the life of the process.
     */
    private static class InstanceHolder {
        public static final MemberRequests INSTANCE;
        static {
            MemberRequests instance = null;
            try {
                instance = new MemberRequests();
            } catch (ApiException e) {
                // handle exception silently
            }
            INSTANCE = instance;
        }
    }

    /**
     * Member-scoped calls return null without sending anything when no UserData is stored.
     */
    private ApiResponse getMember(Data actionData) {
        ApiResponse result = null;
        Data userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.PUT);
            String memberPath = TemplateUtils.resolve("members/|~ UserData.accountNumber ~|", actionData);
            String url = TemplateUtils.resolve(actionData.getString("url"), null);
            // The resolved url is appended to the member path with no separator added here.
            apiRequest.setEndpoint(ApiRequest.buildUrl(memberPath + url).toString());
            apiRequest.setAuthType("memberAuthType");
            addRequestParams(apiRequest, actionData);

            String responseValue = RequestManager.getInstance().executeRequest(apiRequest);
            result = new ApiResponse(responseValue);
        }
        return result;
    }

    private ApiResponse addOffer(Data actionData) {
        ApiResponse result = null;
        Data userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.POST);

            // A null actionData is replaced so the templates below still have a Data to resolve
            // against.
            if (null == actionData) {
                actionData = new Data();
            }
            // offerId is resolved before the request so it can be passed to applyFrictionStatus
            // after a successful response.
            String offerId = TemplateUtils.resolve("|~ Local.pathParams.offerId ~|", actionData);
            String url = TemplateUtils.resolve("members/|~ UserData.accountNumber ~|/offerids/|~ Local.pathParams.offerId ~|", actionData);
            apiRequest.setEndpoint(ApiRequest.buildUrl(url).toString());
            apiRequest.setAuthType("memberAuthType");
            Data body = new Data();
            apiRequest.setBody(body);
            addRequestParams(apiRequest, actionData);

            String responseValue = RequestManager.getInstance().executeRequest(apiRequest);
            result = new ApiResponse(responseValue);

            // The friction status is updated only when the server reports success.
            if (result.isSuccess()) {
                OfferDataProcessor.applyFrictionStatus(offerId);
            }
        }
        return result;
    }

    private ApiResponse executeRequest(Data actionData, ActionResolver resolver) {
        ApiRequest apiRequest = null;

        String requestMethod = actionData.getString("requestMethod");

        // Only the exact uppercase names GET, POST, PUT and DELETE match, and any other value
        // returns null below. A null requestMethod throws NullPointerException here, because Java
        // switches on strings through hashCode.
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

        // The resolver, when given, shapes the endpoint, the auth and the response
        if (resolver != null) {
            apiRequest.setEndpoint(resolver.normalizePath(endpoint));
            apiRequest = AuthRegistry.applier.applyAuth(apiRequest, actionData, resolver);

            if (resolver.isEnabled()) {
                apiRequest.setSkipSession();
            }
        }
        // This runs after the resolver's applyAuth, and its return value replaces apiRequest, so
        // it has the last say on auth.
        apiRequest = addAuthParams(apiRequest, actionData);

        if (actionData.has("responseFormat")) {
            apiRequest.setResponseFormat(actionData.getString("responseFormat"));
        }

        addRequestParams(apiRequest, actionData);

        String responseValue = RequestManager.getInstance().executeRequest(apiRequest);
        // Only a non-empty response goes through the resolver. A null or empty response is wrapped
        // as returned.
        if (responseValue != null && responseValue.length() > 0 && resolver != null) {
            responseValue = resolver.resolveValue(actionData, responseValue);
        }

        return new ApiResponse(responseValue);
    }

    private ApiResponse deleteMember(Data actionData) {
        ApiResponse result = null;
        // An ApiException leaves result null. Callers therefore get null both when no user is
        // stored and when the call throws.
        try {
            Data userData = DataStore.getInstance().getData("UserData");
            if (userData != null && !userData.isEmpty()) {
                ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.DELETE);
                String url = TemplateUtils.resolve(actionData.getString("url"), null);
                apiRequest.setEndpoint(ApiRequest.buildUrl(url).toString());
                apiRequest.setAuthType("memberAuthType");
                apiRequest.setSkipSession();
                addAuthParams(apiRequest, actionData);
                String responseValue = RequestManager.getInstance().executeRequest(apiRequest);
                result = new ApiResponse(responseValue);
            }
        } catch (ApiException apiException) {
        }
        return result;
    }

    /**
     * Only the stored UserData decides whether the request is sent. The URL and request params are
     * resolved from the userData argument instead.
     */
    private ApiResponse updateMemberStatus(Data actionData, Data userData) throws JSONException {
        ApiResponse result = null;
        Data currentUserData = DataStore.getInstance().getData("UserData");
        if (currentUserData != null && !currentUserData.isEmpty()) {
            JSONObject bodyObject = new JSONObject();
            if (actionData.has("MemberIdStatusToggle")) {
                // The toggle is inverted: "true" becomes "INACT" and "false" becomes "ACT",
                // matched without regard to case. Any other value is sent unchanged. The mapped
                // value is written back into actionData, so a second call sends "INACT" or "ACT"
                // as it stands.
                if (actionData.getString("MemberIdStatusToggle").equalsIgnoreCase("true")) {
                    actionData.setValue("MemberIdStatusToggle", "INACT");
                } else if (actionData.getString("MemberIdStatusToggle").equalsIgnoreCase("false")) {
                    actionData.setValue("MemberIdStatusToggle", "ACT");
                }
                bodyObject.put("memberIdStatus", actionData.getString("MemberIdStatusToggle"));
            }

            ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.PUT);
            String url = TemplateUtils.resolve("members/|~ UserData.accountNumber ~|", userData);
            apiRequest.setEndpoint(ApiRequest.buildUrl(url).toString());
            apiRequest.setAuthType("memberAuthType");
            Data body = new Data(bodyObject);
            apiRequest.setBody(body);
            addRequestParams(apiRequest, userData);

            String responseValue = RequestManager.getInstance().executeRequest(apiRequest);
            result = new ApiResponse(responseValue);
        }
        return result;
    }

    private ApiResponse updatePaymentCardOptions(Data actionData, Data userData) {
        ApiResponse result = null;
        Data currentUserData = DataStore.getInstance().getData("UserData");
        if (currentUserData != null && !currentUserData.isEmpty()) {
            String url = TemplateUtils.resolve("members/|~ UserData.accountNumber ~|/paymentcard/opt", userData);
            ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.PUT);
            apiRequest.setEndpoint(ApiRequest.buildPath(url).toString());
            apiRequest.setAuthType("memberAuthType");
            addRequestParams(apiRequest, userData);
            String responseValue = RequestManager.getInstance().executeRequest(apiRequest);
            result = new ApiResponse(responseValue);
        }
        return result;
    }

    private ApiResponse convertMember(Data actionData) {
        ApiResponse result = null;
        Data userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            String accountNumber = userData.getString("accountNumber");
            ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.POST);
            // accountNumber is taken straight from the stored UserData, and the trailing slash is
            // part of the path.
            apiRequest.setEndpoint(ApiRequest.buildUrl("members/" + accountNumber + "/convert/").toString());
            apiRequest.setAuthType("memberAuthType");
            addRequestParams(apiRequest, actionData);
            String responseValue = RequestManager.getInstance().executeRequest(apiRequest);
            result = new ApiResponse(responseValue);
        }
        return result;
    }

    private ApiResponse submitRequest(Data actionData) {
        ApiResponse result = null;
        try {
            ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.POST);
            String url = TemplateUtils.resolve(actionData.getString("url"), null);
            apiRequest.setEndpoint(ApiRequest.buildUrl(url).toString());
            apiRequest.setAuthType("memberAuthType");
            apiRequest.setSkipSession();
            addAuthParams(apiRequest, actionData);
            addRequestParams(apiRequest, actionData);

            String responseValue = RequestManager.getInstance().executeRequest(apiRequest);
            result = new ApiResponse(responseValue);
        } catch (ApiException ignored) {
        }
        return result;
    }

    private ApiResponse getNearbyLocations(String offerId, Data actionData) {
        ApiResponse result = null;
        Data userData = DataStore.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            String pageNumber = null, pageSize = null;
            // PageSize is read only when PageNumber is present, so a lone PageSize is ignored.
            if (actionData.has("PageNumber")) {
                pageNumber = actionData.getString("PageNumber");
                pageSize = actionData.getString("PageSize");
            }

            LatLngBounds bounds = null;
            if (actionData.has("latlongBoundForVisibleRegion")) {
                final String latLongBounds = actionData.getString("latlongBoundForVisibleRegion");
                bounds = DataUtil.INSTANCE.parseBounds(latLongBounds);
            }

            // The map index is reset before the location check, so it is cleared even when no
            // request is sent.
            DataStore.getInstance().put("selectedMapIndex", null, "no");
            String accountNumber = userData.getString("accountNumber");
            Location location = new Location("ccmdCustom");

            Data dataCurrentLocation = DataStore.getInstance().getData("CurrentLocation");

            // Without a stored CurrentLocation no request is made and null is returned. Stored
            // coordinates that do not parse as doubles throw NumberFormatException.
            if (dataCurrentLocation != null) {
                location.setLatitude(Double.parseDouble(dataCurrentLocation.getString("latitude")));
                location.setLongitude(Double.parseDouble(dataCurrentLocation.getString("longitude")));
                GeoBounds geoBounds;
                if (bounds != null) {
                    geoBounds = GeoBounds.within(location, bounds);
                } else {
                    // "mapRadius" is read as kilometres. With a value of "5", the bounds span 5 km
                    // around the current location. A missing or non-numeric value throws from
                    // parseDouble.
                    String mapRadiusValue = AppConfiguration.getConfigValue("mapRadius");
                    geoBounds = GeoBounds.aroundPoint(location, new Distance(Distance.DistanceUnit.KM, Double.parseDouble(mapRadiusValue)));
                }
                ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.GET);
                addAuthParams(apiRequest, actionData);
                apiRequest.setEndpoint(ApiRequest.buildUrl("locations").toString());
                apiRequest.setParam("accountNumber", accountNumber);
                apiRequest.setParam("minLatitude", String.valueOf(geoBounds.getMinLatitude()));
                apiRequest.setParam("maxLatitude", String.valueOf(geoBounds.getMaxLatitude()));
                apiRequest.setParam("minLongitude", String.valueOf(geoBounds.getMinLongitude()));
                apiRequest.setParam("maxLongitude", String.valueOf(geoBounds.getMaxLongitude()));
                // The stored strings are sent as they are, not the doubles parsed from them.
                apiRequest.setParam("latitude", dataCurrentLocation.getString("latitude"));
                apiRequest.setParam("longitude", dataCurrentLocation.getString("longitude"));
                apiRequest.setParam("rewardsInProgress", "Y");
                // offerId is optional. A null or empty value leaves the param out.
                if (!TextUtils.isEmpty(offerId)) {
                    apiRequest.setParam("offerId", offerId);
                }
                addPagingParams(pageNumber, pageSize, apiRequest);
                apiRequest.setAuthType("apiAuthType");

                // Extra params for this call come from the nested "actionsData" entry, not from
                // actionData itself.
                Data params = actionData.getData("actionsData");
                addRequestParams(apiRequest, params);
                String apiResponse = RequestManager.getInstance().executeRequest(apiRequest);
                result = new ApiResponse(apiResponse);
            }
        }
        return result;
    }

    /**
     * This call makes no UserData check and uses apiAuthType rather than memberAuthType.
     */
    private ApiResponse getUrlRequest(Data actionData) {
        ApiResponse result = null;

        ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.GET);

        String url = TemplateUtils.resolve(actionData.getString("url"), null);
        apiRequest.setEndpoint(ApiRequest.buildUrl(url).toString());
        apiRequest.setAuthType("apiAuthType");
        addRequestParams(apiRequest, actionData);

        String responseValue = RequestManager.getInstance().executeRequest(apiRequest);
        result = new ApiResponse(responseValue);

        return result;
    }
}
