/*
 * Wraps the JSON text of a server response and reads error information from it. getErrorCode takes
 * the code from the first entry of an "errors" list or from a nested "error" object.
 * getErrorDetails turns that code into a title and message pair, using an optional code-to-message
 * mapper first and then messages the server sent. isError and isSuccess classify the response by
 * its error keys and its "responseCode" value.
 */
package app.action2;

import android.text.TextUtils;

import java.util.List;

public class ApiResponse extends Data {

    public ApiResponse(String json) {
        super(json);
    }

    public String getErrorCode() {

        // Stays "0" when neither key is present or the "errors" list is empty.
        String errorCode = "0";

        if(has("errors")) {
            List<Data> errors = getDataList("errors");
            if(errors.size() > 0) {
                errorCode = errors.get(0).getStringOr("errorCode", "0");
            }
        } else if(has("error")) {
            // The "error" value is read as text and parsed again as its own Data so that its
            // "code" can be read.
            errorCode = (new Data(this.getString("error"))).getString("code");
        }

      return errorCode;
    }

    public Data getErrorDetails(Data errorMapper) {

        // These defaults are returned whenever no more specific message is found.
        Data errorDetails = new Data();
        errorDetails.putString("title", "Error");
        errorDetails.putString("message", "System Error");

        if(json != null && errorMapper != null && errorMapper.has(getErrorCode())) {

            // A mapper entry that exists but is empty makes the method return null instead of any
            // details.
            if(TextUtils.isEmpty(errorMapper.getString(getErrorCode()))){
                return null;
            }

            errorDetails.putString("message", errorMapper.getString(getErrorCode()));

        } else if(json != null && !getErrorCode().equalsIgnoreCase("105")) {

            // Fallback order: "displayErrorMessage", then "error.message", then the first "errors"
            // entry's "errorMessage". Code "105" skips all three and keeps "System Error".
            if(!TextUtils.isEmpty(getString("displayErrorMessage"))) {
                errorDetails.putString("message", getString("displayErrorMessage"));
            } else {
                Data error = getData("error");
                if(error != null && !TextUtils.isEmpty(error.getString("message"))) {
                    errorDetails.putString("message", error.getString("message"));
                } else {
                    List<Data> errors = getDataList("errors");
                    if(errors.size() > 0) {
                        errorDetails.putString("message", errors.get(0).getString("errorMessage"));
                    }
                }
            }

        }

        return errorDetails;

    }

    /** Error code 1070 tells that the member session is over and the app must log out. */
    public boolean isSessionExpired() {
        return "1070".equals(getErrorCode());
    }

    public boolean isError() {

        boolean isError = false;

        try {
            // A null body also counts as an error.
            if(json == null || has("errors") || has("error") || getString("responseCode").equalsIgnoreCase("FAILURE")) {
                isError = true;
            }

        } catch (ActionTask actionTask) {
        }

        return isError;
    }

    public boolean isSuccess() {

        boolean isSuccess = false;

        // Not the exact opposite of isError: a response with no error keys whose responseCode is
        // neither SUCCESS nor FAILURE counts as neither.
        if (json != null && !has("errors") && getString("responseCode").equalsIgnoreCase("SUCCESS")) {
            isSuccess = true;
        }

        return isSuccess;
    }
}
