/*
 * Adapts an ApiRequest to Volley. The URL comes from AppCrypto.buildUrl over the request's URL and
 * URL params, and headers, params and body are read from the ApiRequest when Volley asks for them.
 * A 2xx answer is turned into one string according to the response type, and a non-2xx answer
 * yields null. GET answers may also carry a cache entry built from the request's own cache times.
 */
package app.network;

import android.util.Base64;

import android.text.TextUtils;

import api.ApiRequest;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;

import app.action2.AppConfiguration;
import app.action2.Data;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import app.log.AppCrypto;

/**
 * Volley request with a string result. parseNetworkResponse turns the network response into that
 * string, and deliverResponse hands it to the listener.
 */
public class TextRequest extends Request {
    private static final String FORM_CONTENT_TYPE;
    private static final String JSON_CONTENT_TYPE;
    /**
     * Volley method code. 0 (GET) is the only code for which responses get a cache entry.
     */
    int method;
    ApiRequest request;
    /**
     * The RequestFuture passed in, which deliverResponse completes with the parsed string.
     */
    private Response.Listener<String> listener;

    static {
        String format = String.format("application/json; charset=%s", "utf-8");
        JSON_CONTENT_TYPE = format;
        FORM_CONTENT_TYPE = String.format("application/x-www-form-urlencoded; charset=%s", "utf-8");
    }

    public TextRequest(ApiRequest apiRequest, RequestFuture<String> listener, int method, int timeoutMs) {
        super(method, AppCrypto.buildUrl(apiRequest.getUrl(), apiRequest.getUrlParams()), listener);
        this.request = apiRequest;
        this.method = method;
        this.listener = listener;
        // Zero retries with a backoff multiplier of 1.0, so each request gets a single attempt
        // limited to the given timeout.
        setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 1.0f));
        // performRequest later replaces this tag with its own, while executeSync keeps it.
        if (apiRequest.getTag() != null) {
            setTag(apiRequest.getTag());
        }
    }

    /**
     * Text starting with "{" is treated as JSON and gains httpCode. Anything else is stored under
     * the key "html" in a new object, without httpCode.
     */
    private String wrapHtmlResponse(NetworkResponse networkResponse, String str) {
        try {
            if (str.startsWith("{")) {
                return wrapJsonResponse(networkResponse, str);
            }
            Data wrapped = new Data("{}");
            wrapped.putString("html", str);
            return wrapped.toString();
        } catch (ProviderLookupException e) {
            return null;
        }
    }

    /**
     * Parses the text as Data and adds the status under httpCode, so a 200 answer gains httpCode
     * 200.
     */
    private String wrapJsonResponse(NetworkResponse networkResponse, String str) {
        try {
            Data wrapped = new Data(str);
            wrapped.putInt("httpCode", networkResponse.statusCode);
            return wrapped.toString();
        } catch (ProviderLookupException e) {
            return null;
        }
    }

    private boolean isSuccessStatus(NetworkResponse networkResponse) {
        boolean success = false;
        try {
            // Integer division keeps 200 to 299: 204/100 is 2, while 199 gives 1 and 300 gives 3.
            if (networkResponse.statusCode / 100 == 2) {
                success = true;
            }
            return success;
        } catch (ProviderLookupException e) {
            return false;
        }
    }

    /**
     * Expiry times are counted from the local clock, using seconds taken from the request rather
     * than server cache headers. With cacheTtl 60 and cacheMaxAge 300, the entry turns soft-stale
     * after 60 s, when Volley serves it and refreshes it, and expires after 300 s. serverDate is 0
     * when there is no Date header.
     */
    private Cache.Entry parseCacheEntry(NetworkResponse networkResponse, long cacheMaxAge, long cacheTtl) {
        long now = System.currentTimeMillis();
        long serverDate = 0;
        Map<String, String> headers = networkResponse.headers;
        String dateHeader = headers.get("Date");
        if (dateHeader != null) {
            serverDate = HttpHeaderParser.parseDateAsEpoch(dateHeader);
        }
        String serverEtag = headers.get("ETag");
        long softExpire = now + cacheTtl * 1000L;
        long finalExpire = now + cacheMaxAge * 1000L;
        Cache.Entry entry = new Cache.Entry();
        entry.data = networkResponse.data;
        entry.etag = serverEtag;
        entry.softTtl = softExpire;
        entry.ttl = finalExpire;
        entry.serverDate = serverDate;
        entry.responseHeaders = headers;
        return entry;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
        int i;
        ApiRequest apiRequest;
        String responseType;
        String body;
        String strResponse = null;
        if (isSuccessStatus(networkResponse)) {
            // Decoded with the platform default charset.
            String responseText = new String(networkResponse.data);
            if (Integer.parseInt("0") != 0) {
                responseText = null;
                apiRequest = null;
                i = 13;
            } else {
                i = 11;
                apiRequest = this.request;
            }
            if (i != 0) {
                responseType = apiRequest.getResponseType();
                i = -1;
            } else {
                strResponse = responseText;
                responseType = null;
            }
            // Matches the response type by hash, then by equals to rule out collisions. A type
            // that matches neither keeps i at -1 and takes the JSON default.
            switch (responseType.hashCode()) {
                case 3213227:
                    if (responseType.equals("html")) {
                        i = 0;
                    }
                    break;
                case 1972280855:
                    if (responseType.equals("plainText")) {
                        i = 1;
                    }
                    break;
            }
            switch (i) {
                case 0:
                    // HTML is Base64-encoded and wrapped in a JSON object.
                    body = Base64.encodeToString(responseText.getBytes(), 1);
                    strResponse = wrapHtmlResponse(networkResponse, body);
                    break;
                case 1:
                    strResponse = responseText;
                    break;
                default:
                    body = responseText;
                    strResponse = wrapJsonResponse(networkResponse, body);
                    break;
            }
        }
        // A cache entry is attached only for GET (method 0) with a positive max age or TTL, and
        // only when the text contains no "error", so error answers are not cached.
        if (this.method == 0 && (this.request.getCacheMaxAge() > 0 || this.request.getCacheTtl() > 0)) {
            if (strResponse != null && !strResponse.contains("error")) {
                return Response.success(strResponse, parseCacheEntry(networkResponse, this.request.getCacheMaxAge(), this.request.getCacheTtl()));
            }
        }
        // Without a cache entry Volley does not store the answer. A non-2xx status reaches here
        // with a null string.
        return Response.success(strResponse, null);
    }

    protected void deliverResponse(String res) {
        try {
            this.listener.onResponse(res);
        } catch (ProviderLookupException e) {
        }
    }

    @Override
    protected void deliverResponse(Object res) {
        try {
            deliverResponse((String) res);
        } catch (ProviderLookupException e) {
        }
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Without params, the ApiRequest body's toString is sent as UTF-8, or null when there is
        // no body, which OkHttpStack turns into an empty POST or PUT body. With params, Volley's
        // default implementation form-encodes them instead.
        try {
            Map<String, String> params = getParams();
            if (params == null || params.size() <= 0) {
                return this.request.getBody() != null ? this.request.getBody().toString().getBytes("utf-8") : null;
            }
            return super.getBody();
        } catch (UnsupportedEncodingException e) {
            VolleyLog.e("Unsupported Encoding while trying to get the bytes of %s using %s", new Object[]{this.request.getBody().toString(), "utf-8"});
            return null;
        }
    }

    @Override
    public String getBodyContentType() {
        try {
            // URLs containing the configured authURL get the form type. An empty or missing
            // authURL sends every request as JSON.
            String authUrl = AppConfiguration.getConfigValue("authURL");
            return !TextUtils.isEmpty(authUrl) && this.request.getUrl().contains(authUrl) ? FORM_CONTENT_TYPE : JSON_CONTENT_TYPE;
        } catch (ProviderLookupException e) {
            return null;
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        try {
            // Returns the ApiRequest's headers, including the auth headers RequestManager added,
            // which OkHttpStack copies into the call.
            return this.request.getHeaders();
        } catch (ProviderLookupException e) {
            return null;
        }
    }

    @Override
    protected Map<String, String> getParams() {
        try {
            return this.request.getParams();
        } catch (ProviderLookupException e) {
            return null;
        }
    }
}
