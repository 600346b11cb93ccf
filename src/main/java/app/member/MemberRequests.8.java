package app.member;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import app.action2.ActionResolver;
import app.action2.ApiResponse;
import app.action2.Data;
import app.action2.DataStore;
import app.action2.OfferDataProcessor;
import app.data.DataUtil;
import app.data.TemplateUtils;
import app.network.RequestManager;
import api.ApiRequest;

public class MemberRequests {
    public static final Map<String, String> codeMap;
    public static final Map<String, String> fieldMap;
    public static final Map<String, String> cardFieldMap;
    public static final Map<String, String> billingCardFieldMap;
    public static final Map<String, String> attributeKeys;
    public static final Map<String, String> cardKeys;
    public static final Map<String, String> codeLookup;
    private Context context;
    private boolean initialized = false;

    /**
     * Holder idiom: the instance is built on first access to INSTANCE. If the constructor throws
     * InitException, the exception is swallowed and INSTANCE stays null.
     */
    private static class InstanceHolder {
        public static MemberRequests INSTANCE;

        static {
            try {
                INSTANCE = new MemberRequests();
            } catch (InitException e) {}
        }
    }

    /**
     * Dispatches one action by its actionName. A missing or empty name returns an ApiResponse
     * built from an empty string, and no request is sent.
     */
    public ApiResponse handleAction(Data actionPayload, ActionResolver resolver) throws JSONException {
        String actionType = actionPayload.has("actionName") ? actionPayload.getString("actionName") : "";

        if (TextUtils.isEmpty(actionType)) return new ApiResponse("");

        String pageNumber = "";
        String pageSize = "";

        // PageSize is read only when PageNumber is present. Otherwise both stay empty strings.
        if (actionPayload.has("PageNumber")) {
            pageNumber = actionPayload.getString("PageNumber");
            pageSize = actionPayload.getString("PageSize");
        }
        // Both handlers are read before template resolution and put back onto the resolved copy
        // below. The copy therefore carries the handlers as given, with their placeholders
        // unresolved, in place of the resolved versions.
        Data successHandler = actionPayload.getData("successHandling");
        Data errorHandler = actionPayload.getData("errorHandling");

        // Template placeholders are resolved into a copy; the original payload stays untouched
        Data payload = new Data(TemplateUtils.resolve(actionPayload.toString(), actionPayload));

        if (successHandler != null) payload.putData("successHandling", successHandler);
        if (errorHandler != null) payload.putData("errorHandling", errorHandler);

        // pathParams, queryParams and postParams are each created empty when absent, so the
        // branches below can write defaults into them without a null check.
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

        // Most branches get the resolved payload. The SETUSERPREFERENCES, REDEEMPOINTS,
        // GETCATALOG, GETFROFFERS, GETCATALOGREWARDS and GETLOCATIONS branches, and the two
        // location-for-offer lookups, get the unresolved original. Form data is always read from
        // the original.
        ApiResponse apiResponse = null;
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
                // A caller-supplied referenceId wins. Otherwise the currently selected
                // transaction's referenceId is used.
                if (!pathParams.has("referenceId")) {
                    String referenceId = TemplateUtils.resolve("|~ TransactionsHistoryData.transactions[selected].referenceId ~|", null);
                    pathParams.putString("referenceId", referenceId);
                }
                apiResponse = getTransactionDetail(payload);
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
                apiResponse = getPersonalPrice(payload);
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
                apiResponse = getRewardsInProgress(payload);
                break;
            case "GETOFFERSBYRETAILER":
                apiResponse = getOffersByRetailer(payload, pageNumber, pageSize);
                break;
            case "GETMEMBERBALANCE":
                apiResponse = getMemberBalances(payload);
                break;
            case "GETPAYMENTTERMS":
                apiResponse = getPaymentTerms(payload);
                break;
            case "GETMEMBERBALANCEDETAILS":
                apiResponse = getBalanceDetails(payload);
                break;
            case "GETCATEGORIES":
                apiResponse = fetchCategories(payload);
                break;
            case "GETRETAILERDETAILS":
                apiResponse = getRetailerDetails(payload);
                break;
            case "GETRETAILERS":
                apiResponse = getRetailers(payload, resolver);
                break;
            case "GETOFFERSBYCATEGORY":
                String categoryId = TemplateUtils.resolve("|~ CategoriesData.categories[selected].id ~|", null);
                apiResponse = getOffersByCategory(categoryId, payload);
                break;
            case "VALIDATEREWARDCODE":
                apiResponse = validatePromoCode(actionPayload.getData("formData"), payload);
                break;
            case "GETSECURITYQUESTIONS":
                // The userId defaults to the stored email address only when the caller did not
                // send one.
                if (!queryParams.has("userId")) {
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
                // Only the first stored question is paired with the single answer. parseInt throws
                // NumberFormatException when the stored id is missing or not numeric.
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
                // OPTIN is the default status; a caller-supplied offerOptStatus is kept.
                if (!postParams.has("offerOptStatus")) {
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
                apiResponse = getPaymentCardConfig(payload);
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
                apiResponse = unlinkLoyaltyCardLink(payload);
                break;
            case "UNLINKRETAILERCARD":
                apiResponse = unlinkCard(payload);
                break;
            case "GETLOYALTYCARDS":
                apiResponse = fetchCardNumber(payload);
                break;
            case "GETRETAILERCARDS":
                apiResponse = fetchRetailerCards(payload);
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
                // An explicit siteId query param takes precedence over the selected location's id.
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
                    String sAccountNumber = DataStore.getInstance().getValue("UserData.accountNumber");
                    queryParams.putString("accountNumber", sAccountNumber);
                }
                // siteId is sent as an empty string when neither the caller nor the store provides
                // one.
                if (!queryParams.has("siteId")) {
                    queryParams.putString("siteId", "");
                }
                apiResponse = fetchOfferDetails(payload);
                break;
            case "UPDATEOFFERREQUIREMENTSTATUS":
                Data frictionData = DataStore.getInstance().getData("Internal_FrictionData");
                // With no friction data this returns null without sending a request. Null also
                // skips the success post-processing at the end.
                if (frictionData == null || frictionData.isEmpty()) return null;
                Data activateOfferActionData = frictionData.getData("activateOfferActionData");
                Data activateOfferPathParamsData = activateOfferActionData.getData("pathParams");
                String pathOfferId = activateOfferPathParamsData.getString("offerId");
                // Only the ".id" text is rewritten, and every occurrence of it. For example,
                // "OffersData.offers[2].id" becomes "OffersData.offers[2].location.id". The result
                // goes out as the siteId, so siteId and offerId always point at the same offer
                // entry.
                String siteOfferId = pathOfferId.replace(".id", ".location.id");
                pathParams.putString("offerId", pathOfferId);
                queryParams.putString("siteId", siteOfferId);
                // Unlike GETOFFERDETAILS, these three params are overwritten even when the caller
                // supplied them.
                queryParams.putString("accountNumber", DataStore.getInstance().getValue("UserData.accountNumber"));
                apiResponse = fetchOfferDetails(payload);

                // Requirements are applied before, and independent of, the success check below.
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
                // An action name that merely contains GETFROFFERS gets the resolved payload. The
                // exact name GETFROFFERS gets the unresolved actionPayload instead.
                if (actionType.contains("GETFROFFERS"))
                    apiResponse = getCategories(payload);
                else apiResponse = executeRequest(payload, resolver);
        }
        // Post-processing is keyed by the action name and runs only for non-null successful
        // responses.
        if (apiResponse != null && apiResponse.isSuccess()) {
            apiResponse = OfferDataProcessor.manipulateResponse(actionType, apiResponse, resolver);
        }
        return apiResponse;
    }

    /**
     * Reads userId from ChangePasswordUserIdData, which generateSecurityCode stores only after a
     * successful code request. Without that earlier call the body goes out with no userId.
     */
    public ApiResponse submitPasswordChange(Data loginData, Data payload) {
        Data bodyData = loginData.remapKeys(cardKeys);
        Data cardNumberFormData = DataStore.getInstance().getData("ChangePasswordUserIdData");

        ApiResponse response = null;
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);

        request.setUrl(ApiRequest.endpoint("members/password").toString());
        request.setAuthType("apiAuthType");

        if (cardNumberFormData != null && !cardNumberFormData.isEmpty()) {
            bodyData.putString("userId", cardNumberFormData.getString("userId"));
        }

        request.setBody(bodyData);

        // The tags param is set after the shared request params.
        addRequestParams(request, payload);
        request.setParam("tags", DataUtil.helper.getTags());

        String rawResponse = RequestManager.getInstance().executeRequest(request);

        response = new ApiResponse(rawResponse);

        // Only when a login form is already stored, and only on success, does the stored
        // PasswordInput take the new password from NewPasswordInput.
        if (response.isSuccess() && DataStore.getInstance().getData("Internal_Login_FormData") != null) {
            DataStore.getInstance().getData("Internal_Login_FormData").putString("PasswordInput", loginData.getString("NewPasswordInput"));
        }
        response.isSuccess();

        return response;
    }

    /**
     * Any channel value other than "sms", compared case-insensitively, sends the code by email.
     */
    public ApiResponse generateSecurityCode(Data loginData, String phoneOrEmail, Data payload) {
        Data bodyData = loginData.remapKeys(codeMap);
        if (phoneOrEmail.equalsIgnoreCase("sms"))
            bodyData.putString("channel", "sms");
        else
            bodyData.putString("channel", "email");
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);

        request.setUrl(ApiRequest.endpoint("members/password/securitycode").toString());
        request.setAuthType("apiAuthType");

        request.setBody(bodyData);

        addRequestParams(request, payload);

        String rawResponse = RequestManager.getInstance().executeRequest(request);
        ApiResponse response = new ApiResponse(rawResponse);
        if (response.isSuccess()) {
            // Persisting the remapped body lets a later submitPasswordChange take userId from it.
            DataStore.getInstance().put("ChangePasswordUserIdData", bodyData, "persist");
        }
        return response;
    }

    public ApiResponse validatePhone(Data loginData, Data payload) {
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        request.setAuthType("apiAuthType");

        Data data = new Data();
        // The form is wrapped under formData to match the Local.formData path in the template
        // below, so PhoneInput is placed into the URL path.
        data.putData("formData", loginData);
        String url = TemplateUtils.resolve("members/phone/|~ Local.formData.PhoneInput ~|", data);

        request.setUrl(ApiRequest.phoneEndpoint(url).toString());
        addRequestParams(request, payload);

        String rawResponse = RequestManager.getInstance()
                .executeRequest(request);
        ApiResponse re = new ApiResponse(rawResponse);
        // Any response that has a status field is marked SUCCESS, whatever that status says.
        if (re.has("status"))
            re.putString("responseCode", "SUCCESS");
        return re;
    }

}
