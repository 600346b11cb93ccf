/*
 * Sends ApiRequests through Volley and blocks the calling thread until each answer arrives.
 * executeRequest first attaches auth headers chosen by the request's auth type, refreshing access
 * or member tokens through AccountInfo when they are invalid or a refresh is forced, and then
 * sends on the main queue. Error code 105 triggers a refresh and one resend, and 1070 cancels
 * tagged requests and logs out. Token requests go through executeSync on a second queue that
 * shares the same OkHttpStack. init must run before any send, because both queues stay null until
 * then.
 */
package app.network;

import app.account.AccountInfo;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import api.AccessTokenRequest;
import api.ApiRequest;
import api.MemberSessionTokenRequest;
import api.MemberTokenRefreshRequest;

import com.quaridor.ccmd.ui.CcmdActivity;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import app.action2.ApiResponse;
import app.action2.Data;

import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class RequestManager {
    private Context context;
    private RequestQueue queue;
    private RequestQueue fallbackQueue;
    /**
     * Time of the last forced refresh for non-member auth types after error 105. It limits how
     * often those retries happen, as traced in executeRequest.
     */
    private Date lastTokenRefresh;
    /**
     * Set on every request from performRequest, so cancelAll in executeRequest reaches those
     * main-queue requests.
     */
    private static final Object volleyTag = "REQUEST_VOLLEY";

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialization makes that creation happen once.
     */
    private static class SingletonHolder {
        public static final RequestManager INSTANCE = new RequestManager();
    }

    private RequestManager() {
    }

    /**
     * Returns true with no network call when the access token is valid and no refresh is forced.
     * Otherwise it fetches a member session token synchronously and reports whether AccountInfo
     * could save the answer as the access token, with an empty or null answer giving false. It is
     * synchronized on the manager, like the other refresh methods, so concurrent refreshes run one
     * at a time.
     */
    synchronized boolean refreshMemberToken(boolean isForceRefresh) {
        String responseString;
        try {
            AccountInfo accountInfo = AccountInfo.getInstance();
            if (accountInfo.hasValidAccessToken() && !isForceRefresh) {
                return true;
            }
            ApiRequest apiRequest = new MemberSessionTokenRequest();
            if (Integer.parseInt("0") != 0) {
                responseString = null;
            } else {
                responseString = executeSync(apiRequest);
            }
            if (TextUtils.isEmpty(responseString)) {
                return false;
            }
            return AccountInfo.getInstance().saveAccessToken(responseString);
        } catch (JSONException e) {
            return false;
        }
    }

    public static RequestManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Maps the request's HTTP method to Volley's method codes. Any other value, including null,
     * becomes -1, which OkHttpStack sends as POST when there is a post body and as GET otherwise.
     */
    private int getMethodType(ApiRequest request) {
        int methodType;
        try {
            if (ApiRequest.HttpMethod.POST == request.getMethod()) {
                methodType = 1;
            } else if (ApiRequest.HttpMethod.GET == request.getMethod()) {
                methodType = 0;
            } else if (ApiRequest.HttpMethod.PUT == request.getMethod()) {
                methodType = 2;
            } else if (ApiRequest.HttpMethod.DELETE == request.getMethod()) {
                methodType = 3;
            } else {
                methodType = -1;
            }
            return methodType;
        } catch (RequestManagerException e) {
            return 0;
        }
    }

    /**
     * Ensures a valid session before reading the token, so the header carries a freshly saved
     * value. The header is added even when the refresh failed; the return value tells the caller
     * whether to send.
     */
    private boolean addAccessTokenHeaders(ApiRequest request, boolean forceRefresh) {
        boolean ensureValidSession;
        if (Integer.parseInt("0") != 0) {
            ensureValidSession = true;
        } else {
            ensureValidSession = ensureValidSession(forceRefresh);
            request.addHeader("access_token", AccountInfo.getInstance().getAccessToken());
        }
        request.addHeader("Content-Type", "application/json");
        return ensureValidSession;
    }

    /**
     * Same steps as addAccessTokenHeaders, but sends the access token as a Bearer Authorization
     * header.
     */
    private boolean addBearerHeaders(ApiRequest request, boolean forceRefresh) {
        boolean ensureValidSession;
        if (Integer.parseInt("0") != 0) {
            ensureValidSession = true;
        } else {
            ensureValidSession = ensureValidSession(forceRefresh);
            request.addHeader("Authorization", "Bearer " + AccountInfo.getInstance().getAccessToken());
        }
        request.addHeader("Content-Type", "application/json");
        return ensureValidSession;
    }

    /**
     * Refreshes the member session only when the member token is invalid or a refresh is forced.
     * The memberAccessToken header is added either way, using whatever token AccountInfo holds
     * afterwards.
     */
    private boolean addMemberHeaders(ApiRequest request, boolean isForce) {
        boolean result = false;
        try {
            if (AccountInfo.getInstance().hasValidMemberToken() && !isForce) {
                result = true;
            } else {
                result = refreshSession(isForce);
            }
            request.addHeader("memberAccessToken", AccountInfo.getInstance().getMemberAccessToken());
            request.addHeader("Content-Type", "application/json");
            return result;
        } catch (RequestManagerException e) {
            return false;
        }
    }

    /**
     * Chooses the header logic by auth type. A null auth type needs no headers and returns true,
     * while an unrecognized non-null type returns false, so executeRequest sends nothing. For
     * combinedAuthType, a failed access token step short-circuits the check and member headers are
     * not added.
     */
    private boolean addAuthHeaders(ApiRequest request, boolean forceRefresh) {
        boolean combinedResult;
        boolean noAuthType = true;
        boolean authenticated = false;
        try {
            if ("memberAuthType".equals(request.getAuthType())) {
                authenticated = addMemberHeaders(request, forceRefresh);
            } else if ("apiAuthType".equals(request.getAuthType())) {
                authenticated = addAccessTokenHeaders(request, forceRefresh);
            } else if ("contentAuthType".equals(request.getAuthType())) {
                authenticated = addBearerHeaders(request, forceRefresh);
            } else if ("combinedAuthType".equals(request.getAuthType())) {
                if (!addAccessTokenHeaders(request, forceRefresh) || !addMemberHeaders(request, forceRefresh)) {
                    combinedResult = false;
                } else {
                    combinedResult = true;
                }
                authenticated = combinedResult;
            } else {
                if (request.getAuthType() != null) {
                    noAuthType = false;
                }
                authenticated = noAuthType;
            }
        } catch (RequestManagerException e) {
        }
        return authenticated;
    }

    /**
     * Returns true with no network call when the access token is valid and no refresh is forced.
     * With a member session it tries refreshMemberToken and falls back to refreshSessionToken;
     * without one it goes straight to refreshSessionToken. Example: when forced with a still-valid
     * token and a failing member refresh, refreshSessionToken returns true at once without
     * fetching.
     */
    private boolean ensureValidSession(boolean isForce) {
        AccountInfo info = AccountInfo.getInstance();
        boolean valid = true;
        if (!info.hasValidAccessToken() || isForce) {
            if (info.hasMemberSession()) {
                if (!refreshMemberToken(isForce)) {
                    valid = refreshSessionToken();
                }
            } else {
                valid = refreshSessionToken();
            }
        }
        return valid;
    }

    /**
     * Only the first call creates the queues; later calls just replace the stored context. Both
     * queues share one stack instance.
     */
    public void init(Context context) {
        OkHttpStack stack;
        try {
            stack = new OkHttpStack();
        } catch (Exception e) {
            stack = new OkHttpStack();
        }
        this.context = context;
        if (this.queue == null) {
            this.queue = Volley.newRequestQueue(context, stack);
            this.fallbackQueue = Volley.newRequestQueue(context, stack);
        }
    }

    /**
     * Returns the body on success. On failure it returns null unless the request asks for error
     * bodies. In that case a NoConnectionError cause yields "", and an empty error body also yields "".
     */
    private String performRequest(ApiRequest request) {
        String fallbackData = "";
        RequestFuture<String> newFuture = RequestFuture.newFuture();
        TextRequest textRequest = Integer.parseInt("0") != 0 ? null : new TextRequest(request, newFuture, getMethodType(request), request.getTimeoutMs());
        // Replaces any tag TextRequest took from the ApiRequest, so cancelAll(volleyTag) can reach
        // this request.
        textRequest.setTag(volleyTag);
        this.queue.add(textRequest);
        try {
            // Blocks until Volley delivers a result or an error. Volley posts deliveries to the
            // main thread by default, so a caller on that thread would wait forever.
            fallbackData = newFuture.get();
        } catch (InterruptedException | ExecutionException e) {
            String errorData = null;
            if (request.shouldReturnErrorBody()) {
                // Error bodies are passed on as JSON with the HTTP status code added.
                if (e.getCause() instanceof ClientError) {
                    byte[] errorBody;
                    int statusCode = 1;
                    Throwable cause = e.getCause();
                    if (Integer.parseInt("0") != 0) {
                        errorBody = null;
                    } else {
                        VolleyError volleyError = (ClientError) cause;
                        com.android.volley.NetworkResponse networkResponse = volleyError.networkResponse;
                        statusCode = networkResponse.statusCode;
                        errorBody = volleyError.networkResponse.data;
                    }
                    // Decoded with the platform default charset. For example, a 404 whose body is
                    // an object with one field comes back as that object plus httpCode 404.
                    Data errorResponse = new Data(new String(errorBody));
                    if (errorResponse.isEmpty()) {
                        errorData = "";
                    } else {
                        errorResponse.putInt("httpCode", statusCode);
                        errorData = errorResponse.toString();
                    }
                }
                // fallbackData is still the empty string here, because get threw before assigning
                // it.
                if (e.getCause() instanceof NoConnectionError) {
                    return fallbackData;
                }
            }
            // Any failure that is not a ClientError, and any failure when error bodies are not
            // requested, leaves errorData null, so the caller gets null.
            fallbackData = errorData;
        }
        return fallbackData;
    }

    /**
     * Returns true early if the member token is valid and no refresh is forced, so a caller that
     * waited on the lock sees a refresh that just finished. A refresh needs a stored refresh token
     * and a valid access session, which ensureValidSession(false) may fetch first; synchronized
     * locks are reentrant, so that nested call does not block. Every path that does not save a new
     * member token returns false.
     */
    private synchronized boolean refreshSession(boolean forceRefresh) {
        AccountInfo accountInfo = AccountInfo.getInstance();
        if (accountInfo.hasValidMemberToken() && !forceRefresh) {
            return true;
        }
        if (!TextUtils.isEmpty(accountInfo.getMemberRefreshToken()) && ensureValidSession(false)) {
            ApiRequest refreshRequest = new MemberTokenRefreshRequest(accountInfo.getMemberRefreshToken());
            if (Integer.parseInt("0") != 0) {
                refreshRequest = null;
            } else {
                // The refresh request carries the current access token, which ensureValidSession
                // has just reported as valid.
                refreshRequest.addHeader("access_token", accountInfo.getAccessToken());
            }
            String response = executeSync(refreshRequest);
            if (response != null) {
                if (accountInfo.saveMemberToken(response)) {
                    return true;
                }
                ApiResponse apiResponse = new ApiResponse(response);
                // An error with a non-zero code logs the user out on the UI thread.
                if (apiResponse.isError() && !"0".equalsIgnoreCase(apiResponse.getErrorCode())) {
                    Activity activity = CcmdActivity.instance;
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    CcmdActivity.instance.logout(null);
                                } catch (RequestManagerException e) {
                                }
                            }
                        });
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true while the access token is valid, even when the caller asked to force a refresh.
     * Otherwise it fetches a new access token and reports whether it was saved, with an empty
     * answer giving false.
     */
    private synchronized boolean refreshSessionToken() {
        String responseString;
        try {
            if (AccountInfo.getInstance().hasValidAccessToken()) {
                return true;
            }
            ApiRequest apiRequest = new AccessTokenRequest();
            if (Integer.parseInt("0") != 0) {
                responseString = null;
            } else {
                responseString = executeSync(apiRequest);
            }
            if (TextUtils.isEmpty(responseString)) {
                return false;
            }
            return AccountInfo.getInstance().saveAccessToken(responseString);
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Sends on the fallback queue with no auth headers and without volleyTag, so cancelAll on the
     * main queue does not drop it. Any failure, from a Volley error to an interruption, is
     * swallowed and returns null, and no error body is passed back.
     */
    public String executeSync(ApiRequest request) {
        RequestFuture<String> newFuture = RequestFuture.newFuture();
        TextRequest textRequest = Integer.parseInt("0") != 0 ? null : new TextRequest(request, newFuture, getMethodType(request), request.getTimeoutMs());
        this.fallbackQueue.add(textRequest);
        String response = null;
        try {
            response = newFuture.get();
        } catch (Exception e) {
        }
        return response;
    }

    /**
     * Returns null without sending when auth headers cannot be prepared. Error codes are read as
     * the answer's error code (errors[0].errorCode), so "105" does not match text such as "1050".
     */
    public String executeRequest(ApiRequest request) {
        boolean shouldRetry;
        String response = null;
        if (addAuthHeaders(request, false)) {
            response = performRequest(request);
            // The contains check is a cheap filter, so only text mentioning errors is parsed for
            // an error code.
            if (response != null && response.contains("errors")) {
                if ("105".equals(new ApiResponse(response).getErrorCode())) {
                    // Member auth retries with a forced refresh on every 105, with no time limit.
                    if ("memberAuthType".equalsIgnoreCase(request.getAuthType())) {
                        if (addAuthHeaders(request, true)) {
                            response = performRequest(request);
                        }
                    } else {
                        // Other auth types retry only when no earlier retry is recorded or the
                        // last one was more than one whole minute ago. toMinutes truncates, so 90
                        // seconds counts as 1 and blocks the retry, while 120 seconds counts as 2
                        // and allows it.
                        if (this.lastTokenRefresh != null) {
                            TimeUnit timeUnit = TimeUnit.MILLISECONDS;
                            Date date = new Date();
                            long time = Integer.parseInt("0") != 0 ? 0L : date.getTime();
                            Date previousRefresh = this.lastTokenRefresh;
                            if (timeUnit.toMinutes(time - previousRefresh.getTime()) > 1) {
                                shouldRetry = true;
                            } else {
                                shouldRetry = false;
                            }
                        } else {
                            shouldRetry = true;
                        }
                        if (shouldRetry) {
                            // The timestamp is set before refreshing, so a failed refresh still
                            // starts a new waiting window.
                            this.lastTokenRefresh = new Date();
                            if (addAuthHeaders(request, true)) {
                                response = performRequest(request);
                            }
                        }
                    }
                }
                // Checks the final response, which is the retried one when a retry ran.
                if (response != null && "1070".equals(new ApiResponse(response).getErrorCode())) {
                    // Cancels only requests still pending on the main queue; token requests on the
                    // fallback queue go on.
                    this.queue.cancelAll(volleyTag);
                    LogoutHandler.logout();
                }
            }
        }
        return response;
    }
}
