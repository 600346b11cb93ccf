package app.member;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quaridor.ccmd.application.CcmdApplication;
import java.util.Map;

import app.action2.ApiResponse;
import app.action2.Data;
import app.action2.DataStore;
import app.data.DataUtil;
import app.data.TemplateUtils;
import api.ApiRequest;
import app.network.RequestManager;

/**
 * REST calls for member data, settings, categories and project content.
 * The data needed by a call is passed as a parameter.
 */
public class MemberRequests
{
    public static final Map<String, String> fieldMap;
    public static final Map<String, String> codeMap;
    public static final Map<String, String> cardKeys;
    public static final Map<String, String> cardFieldMap;

    private Context context;

    /**
     * Only InstanceHolder creates an instance.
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

        Data prevUserData = DataStore.getInstance().getData("UserData");
        if (prevUserData == null || prevUserData.isEmpty()) {
            return response;
        }

        final Data postParams = buildProfileDetails(userData, new Data());
        
        final ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
        // The template is resolved against current, not the stored UserData checked above, so
        // current must hold UserData.accountNumber.
        String urlTemplate = "members/|~UserData.accountNumber~|";

        urlTemplate = TemplateUtils.resolve(urlTemplate, current);
        request.setUrl(ApiRequest.buildUrl(urlTemplate).toString());

        request.setAuthType("memberAuthType");
        request.setBody(postParams);

        addRequestParams(request, current);

        final String responseText = RequestManager.getInstance().executeRequest(request);
        response = new ApiResponse(responseText);

        // The new email is copied into the stored login form and lastLoggedInUser only when the
        // update succeeds and the form data exists.
        if (response.isSuccess() && userData.has("EmailAddressTextInput")) {
            if (DataStore.getInstance().getData("Internal_Login_FormData") != null) {
                Data loginFormData = DataStore.getInstance().getData("Internal_Login_FormData");
                loginFormData.putString("EmailAddressInput", userData.getString("EmailAddressTextInput"));
                DataStore.getInstance().saveData("Internal_Login_FormData", loginFormData, "secure");
                DataStore.getInstance().saveString("lastLoggedInUser", userData.getString("EmailAddressTextInput"));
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
        Data postParams = current.getObject("postParams");

        Data userAuth = DataStore.getInstance().getData("UserData");

        // This runs before the stored-user check, so it happens even when null is returned.
        fetchCardNumber(userData, postParams);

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
        // The form data is wrapped in a separate Data, so current is not changed by the lookup.
        temp.putData("formData", userData);
        String urlTemplate = "members/mail/|~ Local.formData.EmailInput ~|";
        urlTemplate = TemplateUtils.resolve(urlTemplate, temp);

        // The resolved email becomes a path segment, so the encoding builder is used here rather
        // than buildUrl.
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
        // This puts formData into the caller's current, where it stays after the call.
        current.putData("formData", userData);
        String urlTemplate = "promocodevalidation/programid/NA/promotionCode/|~ Local.formData.RewardCodeInput ~|";
        urlTemplate = TemplateUtils.resolve(urlTemplate, current);

        request.setUrl(ApiRequest.buildEncodedUrl(urlTemplate).toString());
        request.setAuthType("apiAuthType");

        addRequestParams(request, current);
        String responseText = RequestManager.getInstance().executeRequest(request);
        response = new ApiResponse(responseText);

        // Only an explicit true ValidCode sets SUCCESS. Otherwise responseCode is left as the
        // server sent it.
        if (response.has("ValidCode") && response.getBoolean("ValidCode")) {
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
        final ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);

        request.setAuthType("apiAuthType");

        String urlTemplate = "settings";
        request.setUrl(ApiRequest.buildUrl(urlTemplate).toString());

        // A caller's non-null urlData is changed in place. versionNumber and deviceOS are always
        // added.
        if(urlData == null)
            urlData = new Data();
        urlData.putString("versionNumber", CcmdApplication.getAppVersion(context));
        urlData.putString("deviceOS", "Android");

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
        String lastModified = sp.getString("projectModificationDate", "");
        // An empty stored value splits into one element, so the first sync sends no date or time
        // and asks for the full content. A stored value with exactly one space, such as "D T",
        // yields two parts, sent as date and time.
        String[] dateTime = lastModified.split(" ");

        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        request.setUrl(ApiRequest.buildContentUrl().toString());
        request.setAuthType("contentAuthType");
        request.addHeader("Content-Type", "application/json");
        if(dateTime.length == 2) {
            request.addParameter("date", dateTime[0]);
            request.addParameter("time", dateTime[1]);
        }

        String version = DataUtil.helper.getVersion();
        request.addParameter("version", version);
        request.setTimeout(5000);

        String responseStr = RequestManager.getInstance().executeRequest(request);
        response = new ApiResponse(responseStr);

        if (response.isSuccess()) {
            // The cache is rewritten only when the call succeeds and the server reports
            // dataChanged. Otherwise the stored content and modification date stay as they were.
            if (response.getBoolean("dataChanged")) {
                Data projectContent = response.getObject("projectDetails").getObject("projectContent");
                Data projectData = response.getObject("projectDetails");
                Data componentData = projectData.getObject("components");
                // A missing components object is stored as an empty Data, so "componentData" is
                // always written alongside "projectData".
                if (componentData == null) 
                    componentData = new Data();

                // This value is split on a space at the next sync, so it must keep the "date time"
                // form for the date and time parameters to be sent.
                String modified_on = response.getObject("projectDetails").getString("modified_on");
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("projectData", projectContent.toString());
                editor.putString("componentData", componentData.toString());
                editor.putString("projectModificationDate", modified_on);
                // commit writes the three keys together and synchronously before the response is
                // returned.
                editor.commit();
            }
        }

        return response;
    }

	/**
	 * The holder class is initialized on first access to INSTANCE, and the JVM runs that
	 * initialization once, even across threads.
	 */
	private static class InstanceHolder
	{
		public static final MemberRequests INSTANCE;

		static {
			MemberRequests temp = null;

			try {
				temp = new MemberRequests();
			} catch (ApiException e) {
				// creation failures leave the instance unset
			}
			// INSTANCE is null if construction throws, so code reading it must handle null.
			INSTANCE = temp;
		}
	}
    
}
