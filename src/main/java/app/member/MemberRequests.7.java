package app.member;

import android.content.Context;
import android.os.Bundle;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.log.Logger;

import org.json.JSONException;

import app.action2.DataStore;
import app.action2.GeoBounds;
import app.action2.Data;
import app.action2.ActionResolver;
import app.action2.ApiActionManager;
import app.action2.ApiResponse;
import app.action2.AppConfiguration;
import app.data.TagProvider;
import app.data.TemplateUtils;
import app.network.RequestManager;
import app.network.LogoutHandler;
import api.ApiRequest;
import app.account.AccountInfo;
import app.card.CardRepository;

public class MemberRequests {

    private static final String logTag;
    public static final Map<String, String> loginFieldMap;
    public static final Map<String, String> cardKeys;
    public static final Map<String, String> cardOrderFieldMap;
    public static final Map<String, String> cardLookup;
    public static final Map<String, String> codeLookup;
    public static final Map<String, String> billingCardFieldMap;

    /**
     * Application context.
     */
    private Context context;

    private boolean initialized = false;

    public void init(final Context context) {
        try {
            // The application context is kept rather than the caller's, so no Activity is held by
            // this object.
            this.context = context.getApplicationContext();
            // The field maps are filled before the card repository is cleared.
            this.populateFieldMaps();
            CardRepository.INSTANCE.clear();
        } catch (RequestException ex){
        }
    }

    public void clearSession() {
        try {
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
            final DataStore store = DataStore.getInstance();
            final Data settings = store.getData("SettingsData");
            final Data displayMap = settings.getData("paymentRetailers");
            List<Data> listTerms = null;
            if (terms.has("terms")) {
                listTerms = terms.getList("terms");
            }

            // Do the full map only if there are terms.
            if (listTerms != null && listTerms.size() > 0) {
                for (int i = 0; i < listTerms.size(); i++) {
                    final String retailerId = listTerms.get(i).getString("retailerId");
                    if (displayMap != null && displayMap.has(retailerId)) {
                        // Each term is keyed by its display name from the paymentRetailers
                        // settings, falling back to the raw retailerId. If two terms end up with
                        // the same key, the later one wins.
                        terms.putData(displayMap.getString(retailerId), listTerms.get(i));

                    } else {
                        terms.putData(retailerId, listTerms.get(i));
                    }
                }
                // Once every term has its own key, the list itself is dropped. A response without
                // terms, or with an empty list, is returned unchanged.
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
        // The bounds limit the search area, while latitude and longitude give the reference point.
        request.addQueryParam("minLatitude", String.valueOf(bounds.getMinLatitude()));
        request.addQueryParam("maxLatitude", String.valueOf(bounds.getMaxLatitude()));
        request.addQueryParam("minLongitude", String.valueOf(bounds.getMinLongitude()));
        request.addQueryParam("maxLongitude", String.valueOf(bounds.getMaxLongitude()));
        request.addQueryParam("latitude", data.getString("latitude"));
        request.addQueryParam("longitude", data.getString("longitude"));
        request.addQueryParam("longitude", data.getString("longitude"));
    }

    /**
     * Add a map of request parameters not specified in the json definition. The params are
     * within the top level 'queryParams' and 'postParams' keys.
     *
     * @param request        The request the parameters are added to.
     * @param actionsRequest The json definition of the request.
     */
    public void addRequestParams(final ApiRequest request, final Data actionsRequest) {

        // Nothing is added when either argument is null.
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
                // Tokens are resolved without a data map, so only globally resolvable tokens are
                // filled in.
                value = TemplateUtils.replaceTokens(value, null);
                request.addQueryParam(key, value);

                String configName = AppConfiguration.getValue("configName");
                // For the Generic configuration these three keys get fixed values. They are added
                // after the templated value for the same key.
                if (configName.equalsIgnoreCase("Generic")) {
                    if (key.equalsIgnoreCase("categoryIds")) {
                        request.addQueryParam(key, "GENERIC,FUEL,DINE,NOURIA,SHOPATSHELL");
                    }
                    if (key.equalsIgnoreCase("offerType")) {
                        request.addQueryParam(key, "NPROD,LATP,NOCPO,EBO,DPC,NBKT,NMVP,NSVB,NDEPT");
                    }
                    if (key.equalsIgnoreCase("retailerUdk")) {
                        request.addQueryParam(key, "1P_Smittyscr");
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
            // The body is created only when absent, so post params merge into a body set earlier.
            // A post param with the same key overwrites the earlier body value.
            if (data == null) {
                request.setBody(new Data());
                data = request.getBody();
            }
            while (keys.hasNext()) {
                String key = keys.next();
                // The checks run in this order: lists, plain strings, then objects, each copied as
                // is. Anything else is treated as a template. Its tokens are replaced and the
                // result is parsed as Data, and if that gives an empty map the replaced string is
                // stored instead.
                if (params.isList(key)) {
                    data.putList(key, params.getList(key));
                } else if (params.isPlainString(key)) {
                    data.putValue(key, params.getString(key));
                } else if (params.isObject(key)) {
                    data.putValue(key, params.getValue(key));
                } else {
                    String replaced = TemplateUtils.replaceTokens(params.getString(key), null);
                    Data replacedData = new Data(replaced);
                    // If the map is empty, just use the string.
                    if (replacedData.isEmpty()) {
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
        // The body uses the keys renamed through loginFieldMap. The original credentials are still
        // used below for the email and for saving.
        final Data loginData = credentials.mapKeys(MemberRequests.loginFieldMap);
        final ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
        request.setUrl(ApiRequest.apiUrl("login").toString());
        request.setAuthType("apiAuthType");
        request.setBody(loginData);
        this.addRequestParams(request, actionsRequest);
        request.addParam("tags", TagProvider.INSTANCE.getTags());

        final String responseString = RequestManager.getInstance().execute(request);
        final ApiResponse ret = new ApiResponse(responseString);
        if (ret.isSuccess()) {
            AccountInfo.getInstance().update(responseString);
            DataStore.getInstance().refresh();
            // A fingerprint login uses the stored credentials, so they are neither compared nor
            // saved again.
            if (!actionsRequest.getBoolean("isFingerprintLogin")) {
                final String email = credentials.getString("EmailAddressInput");
                // Forget the stored fingerprint credentials when another user logs in.
                if (!TemplateUtils.resolveValue("|~ SystemData.lastLoggedInUser ~|").equals(email)) {
                    FingerprintCredentials.clear();
                }
                FingerprintCredentials.save(credentials);
            }
            // Drops cached cards after a successful login.
            this.clearSession();
        } else if (!ret.isSuccess() && actionsRequest.getBoolean("isFingerprintLogin")) {
            FingerprintCredentials.clear();
        }
        // Runs whether or not the login succeeded.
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
        final Data paymentMethodDetails = payment.mapKeys(MemberRequests.billingCardFieldMap);

        DataStore store = DataStore.getInstance();
        Data userData = store.getData("UserData");

        // Requires stored user data.
        ApiResponse ret =  null;
        // Without stored user data no request is sent and null is returned. The debug line below
        // still logs it.
        if (userData != null && !userData.isEmpty()) {
            String definition = "members/|~ UserData.accountNumber ~|/paymentcard/link";
            // The account number in the path comes from UserData through the token.
            definition = TemplateUtils.replaceTokens(definition, data);

            final Data programDetails = new Data();
            // Only "true" or "false" (any case) become OptIn or OptOut. Any other value still
            // removes singleSwipe and adds an empty enrollmentStatus.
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
            request.setUrl(ApiRequest.memberUrl(definition).toString());
            request.setAuthType("memberAuthType");
            request.setBody(paymentMethodDetails);
            this.addRequestParams(request, data);
            String responseString = null;

            responseString = RequestManager.getInstance().execute(request);
            ret = new ApiResponse(responseString);
        }
        Logger.debug("frictionDebugging*** ", "submit payment card response " + ret);

        return ret;
    }


    /**
     * @param data The data map used to populate the request.
     * @return The response to the request.
     */
    public ApiResponse updateSingleSwipe(final Data data) {
        final DataStore store = DataStore.getInstance();
        final Data userData = store.getData("UserData");

        ApiResponse ret =  null;
        // Without stored user data no request is sent and null is returned.
        if (userData != null && !userData.isEmpty()) {
            String definition = "members/|~ UserData.accountNumber ~|/cards/singleswipe";
            definition = TemplateUtils.replaceTokens(definition, data);
            ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
            // build request
            request.setUrl(ApiRequest.memberUrl(definition).toString());
            request.setAuthType("memberAuthType");
            // The PUT carries only what addRequestParams puts into the request.
            this.addRequestParams(request, data);

            // Get the response.
            String responseString = null;
            responseString = RequestManager.getInstance().execute(request);
            ret = new ApiResponse(responseString);
        }
        return ret;
    }


    public ApiResponse orderCard(final Data data, Data actionsRequest) {
        final Data cardOrder = data.mapKeys(MemberRequests.cardOrderFieldMap);
        final ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
        request.setUrl(ApiRequest.serviceUrl("cardfulfillment").toString());
        request.setAuthType("apiAuthType");
        // Referring params are added before the body is set.
        this.addReferringParams(request, "partnerAttributes");

        // A missing definition is replaced with an empty one so postParams can be attached.
        if (actionsRequest == null) {
            actionsRequest = new Data();
        }

        DataStore store = DataStore.getInstance();

        // add user id to request

        Data userData = store.getData("UserData");

        ApiResponse ret =  null;
        if (userData != null && !userData.isEmpty()) {
            String userId = userData.getString("accountNumber");

            // These fixed values overwrite any mapped field with the same name.
            cardOrder.putString("programId", "NA");
            cardOrder.putString("accountNumber", userId);
            cardOrder.putString("cardQuantity", "1");
            cardOrder.putString("addressType", "Shipping");

            // cardOrder becomes both the request body and the postParams, so addRequestParams
            // writes its entries back into that same body object. Any postParams already in the
            // caller's actionsRequest are replaced, and the caller sees the change.
            actionsRequest.putData("postParams", cardOrder);
            request.setBody(cardOrder);

            this.addRequestParams(request, actionsRequest);

            String responseString = null;
            responseString = RequestManager.getInstance().execute(request);
            ret = new ApiResponse(responseString);
            // Only this status text is turned into a SUCCESS responseCode with an ordered
            // timestamp taken from SystemData "now". Other responses are returned as the server
            // sent them.
            if ((ret.has("Card Order Status")) && (ret.getString("Card Order Status").equalsIgnoreCase("Successful order"))) {
                ret.putString("responseCode", "SUCCESS");
                ret.putString("FRCardOrderedTimeStamp", DataStore.getInstance().getSystemData().getString("now"));
            }
        }

        return ret;
    }


    public ApiResponse getTxnToken(final Data data) {
        DataStore store = DataStore.getInstance();
        Data userData = store.getData("UserData");

        // Requires stored user data.
        ApiResponse ret =  null;
        // Without stored user data no request is sent and null is returned.
        if (userData != null && !userData.isEmpty()) {
            final String definition = TemplateUtils.replaceTokens("members/|~ UserData.accountNumber ~|/txntoken", data);
            final ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
            request.setUrl(ApiRequest.memberUrl(definition).toString());
            request.setAuthType("memberAuthType");
            this.addRequestParams(request, data);

            // Get the response.
            String responseString = null;
            responseString = RequestManager.getInstance().execute(request);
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
        final Data actionDefinition = new Data(String.valueOf(ApiActionManager.Companion.getInstance().getAction("GETRETAILERDETAILS")));
        final String dataManagerKey = actionDefinition.getString("dataManagerKey");
        final String cacheType = actionDefinition.getString("cacheType");
        final Data actionRequest = new Data();
        final Data actionsData = new Data();
        new Bundle();
        // A null or empty list saves nothing, and the earlier cached details stay in place.
        if (retailers != null && retailers.size() > 0) {
            final Data details = new Data();
            for (int i = 0; i < retailers.size(); i++) {
                final String retailerId = retailers.get(i).getString("retailerId");
                final Data pathParams = new Data();
                pathParams.putString("retailerId", retailerId);
                // actionRequest and actionsData are reused on every pass. pathParams is replaced
                // each time, so each call carries only the current retailerId.
                actionsData.putData("pathParams", pathParams);
                actionRequest.putData("actionsData", actionsData);
                actionRequest.putString("actionName", "GETRETAILERDETAILS");
                final ApiResponse response = getInstance().executeAction(actionRequest, resolver);
                // Failed retailers are left out. If all fail, an empty map is still saved.
                if (response != null && response.isSuccess()) {
                    details.putData(retailerId, response);
                }
            }
            DataStore.getInstance().saveData(dataManagerKey, details, cacheType);
        }
    }

}
