package app.member;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import api.ApiRequest;
import app.action2.ApiResponse;
import app.action2.Data;
import app.action2.DataStore;
import app.action2.ValueStore;
import app.network.RequestManager;
import app.data.DataUtil;
import app.data.TemplateUtils;

public class MemberRequests {

    public static final Map<String, String> codeMap;
    public static final Map<String, String> cardLookup;
    public static final Map<String, String> cardKeys;
    public static final Map<String, String> cardFieldMap;
    public static final Map<String, String> attributeKeys;
    public static final Map<String, String> fieldMap;
    public static final Map<String, String> billingCardFieldMap;

    private Context context;


    /**
     * Returns null without sending a request when no UserData is stored; callers must handle null.
     */
    private ApiResponse fetchTransactionHistory(Data params, String pageNumber, String pageSize) {
        Data userData = DataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }
        ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.GET);
        // The placeholder is filled by TemplateUtils.resolve using params before the URL is built.
        String url = "members/|~ UserData.accountNumber ~|/txnhistory";
        String resolvedUrl = TemplateUtils.resolve(url, params);
        apiRequest.setUrl(ApiRequest.buildUrl(resolvedUrl).toString());
        addPagingParams(pageNumber,pageSize,apiRequest);
        apiRequest.setAuthType("combinedAuthType");
        addRequestParams(apiRequest, params);
        String responseData = RequestManager.getInstance().executeRequest(apiRequest);
        ApiResponse response = new ApiResponse(responseData);
        return response;
    }

    /**
     * Null or empty paging values are left out of the request instead of being sent as empty
     * params.
     */
    private void addPagingParams(String pageNumber, String pageSize, ApiRequest apiRequest) {
        if (!TextUtils.isEmpty(pageNumber)) {
            apiRequest.addParam("pageNumber", pageNumber);
        }
        if (!TextUtils.isEmpty(pageSize)) {
            apiRequest.addParam("pageSize", pageSize);
        }
    }

    private ApiResponse updateLoyaltyCardLink(Data data, Data params) {
        try {
            Data userData = DataStore.getInstance().getData("UserData");
            if (userData == null || userData.isEmpty()) {
                return null;
            }
            ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.PUT);
            apiRequest.setUrl(ApiRequest.buildPath("cardlink").toString());
            apiRequest.setAuthType("apiAuthType");
            // With null data the PUT is sent with no payload and no accountNumber.
            if (data != null) {
                data = data.remapKeys(MemberRequests.cardFieldMap);
                data.putString("accountNumber", userData.getString("accountNumber"));
                apiRequest.setPayload(data);
            }

            addRequestParams(apiRequest, params);
            String responseData = RequestManager.getInstance().executeRequest(apiRequest);
            ApiResponse updateResponse = new ApiResponse(responseData);
            // A response without linkResult is left as is; "linked" in any case is turned into a
            // SUCCESS responseCode, and any other value sets an error.
            if (updateResponse.has("linkResult")) {
                if ("linked".equalsIgnoreCase(updateResponse.getString("linkResult"))) {
                    updateResponse.putString("responseCode", "SUCCESS");
                } else {
                    updateResponse.putString("error", "ERROR");
                }
            }
            // This runs only on success, so a failed update leaves the cached range match in
            // place.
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
        // Does nothing when no referring params are stored.
        Data referringParams = DataStore.getInstance().getData("Internal_BranchReferringParamData");
        Data requestParams = apiRequest.getParams();

        if (referringParams == null || referringParams.isEmpty()) {
            return;
        }

        // String.replace removes every occurrence of the prefix, not only the leading one, so
        // "$exc_channel" is sent as "channel".
        Iterator<String> keys = referringParams.keys();
        String prefix = "$exc_";
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.startsWith(prefix)){
                String value = referringParams.getString(key);
                requestParams.putString(key.replace(prefix,""), value);
            }
        }
        // All referring params, prefixed or not, go into the list; an empty list is not added to
        // the request.
        List<Data> referringParamsList = DataUtil.helper.toDataList(referringParams);
        if ( referringParamsList.size() > 0 ){
            requestParams.putDataList(arrayName, referringParamsList );
        }
    }



    private ApiResponse createLoyaltyCardLink(Data data, Data params) {
        // data must not be null here; it is remapped before the user check.
        data = data.remapKeys(MemberRequests.cardFieldMap);

        Data userData = DataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        // The account number always comes from the stored UserData and overwrites any
        // accountNumber in the remapped data.
        data.putString("accountNumber", userData.getString("accountNumber"));

        ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.POST);
        apiRequest.setUrl(ApiRequest.buildUrl("members/cardlink").toString());
        apiRequest.setAuthType("apiAuthType");
        apiRequest.setPayload(data);
        addRequestParams(apiRequest, params);

        String responseData = RequestManager.getInstance().executeRequest(apiRequest);
        ApiResponse response = new ApiResponse(responseData);
        if ( response.isSuccess() ){
            // Reset the cached card range match
            DataStore.getInstance().put("MatchingLoyaltyCardRangeData", null, "no");
            ValueStore.getInstance().removeValue("MatchingLoyaltyCardRangeData.retailers[selected]");
        }

        return response;
    }


    /**
     * A null data returns inputDataSet unchanged, which may itself be null. Otherwise input field
     * names are mapped to API field names in inputDataSet, which is created when null.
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

        // Appends rather than replaces, so an existing phoneNumber list in inputDataSet keeps its
        // entries.
        if (data.has("PhoneInput")) {
            Data phoneNumber = new Data();
            phoneNumber.putString("number", data.getString("PhoneInput"));
            phoneNumber.putString("type", "M");
            phoneNumber.putString("category", "P");
            inputDataSet.addToDataList("phoneNumber", phoneNumber);
        }

        // Replaces the whole phoneNumber list, so a number appended from PhoneInput above is
        // dropped and only the primary phone is sent when both keys are present.
        if (data.has("PrimaryPhoneInput")) {
            Data phoneNumber = new Data();
            phoneNumber.putString("number", data.getString("PrimaryPhoneInput"));
            phoneNumber.putString("category", "P");
            phoneNumber.putString("type", "M");

            // The type becomes "O" only when the flag key exists and reads false; an absent flag
            // keeps "M".
            if (data.has("PrimaryPhoneMobileTypeImage") && !data.getBooleanOrFalse("PrimaryPhoneMobileTypeImage")) {
                phoneNumber.putString("type", "O");
            }
            List<Data> phoneList = new ArrayList<>();
            phoneList.add(phoneNumber);
            inputDataSet.putDataList("phoneNumber", phoneList);
        }

        // An address is added only when street1, city, state and zip are all present; street2
        // stays optional.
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
     * The URL comes from params and is resolved without template data. Auth is disabled, so only
     * the headers and params from params go with the POST.
     */
    private ApiResponse postToUrl(Data params) {
        ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.POST);

        String url = params.getString("url");
        String resolvedUrl = TemplateUtils.resolve(url, null);
        apiRequest.setUrl(ApiRequest.buildUrl(resolvedUrl).toString());
        apiRequest.setAuthType("apiAuthType");
        apiRequest.disableAuth();
        addRequestHeaders(apiRequest, params);
        addRequestParams(apiRequest, params);
        String responseData = RequestManager.getInstance().executeRequest(apiRequest);
        return new ApiResponse(responseData);
    }


    /**
     * Same null handling as buildPersonalDetails. Later keys overwrite earlier ones for the same
     * target field.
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
        // Checked after the email key, so UserIdInput wins when both are present.
        if (data.has("UserIdInput")){
            inputDataSet.putString("userId", data.getString("UserIdInput"));
        }
        // PinInput takes precedence; memberPinInputProfile is read only when PinInput is absent.
        if (data.has("PinInput")) {
            inputDataSet.putString("memberPin", data.getString("PinInput"));
        } else if (data.has("memberPinInputProfile")) {
            inputDataSet.putString("memberPin", data.getString("memberPinInputProfile"));
        }
        // Writes the converted status back into data, so the caller's map changes too: "true"
        // becomes "INACT" and "false" becomes "ACT". Any other value is passed through as is.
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
        // Runs after the replacing blocks above, so this number is appended to whatever list
        // MobileNumberInput or PrimaryPhoneInput left.
        if (data.has("PhoneInput")) {
            Data phoneNumber = new Data();
            phoneNumber.putString("number", data.getString("PhoneInput"));
            phoneNumber.putString("type", "M");
            phoneNumber.putString("category", "P");
            inputDataSet.addToDataList("phoneNumber", phoneNumber);
        }

        // Each plain Input key is applied after its Profile variant, so the plain value wins when
        // both are set.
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
        // Replaces the address list built from the zipcode block, so when shipping input is
        // present only the "S" address is sent.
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
        // The non-Profile keys below overwrite their Profile variants, so their order decides
        // which value is sent.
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
        return MemberRequests.InstanceHolder.INSTANCE;
    }

    /**
     * The holder class is initialised on the first getInstance call, so creation is lazy and runs
     * once. If the constructor throws ApiException, INSTANCE stays null and every getInstance call
     * returns null.
     */
    private static class InstanceHolder {
        public static final MemberRequests INSTANCE;
        static {
            MemberRequests instance;
            try {
                instance = new MemberRequests();
            } catch (ApiException e) {
                instance = null;
            }
            INSTANCE = instance;
        }
    }



}
