package app.network;

import android.util.Base64;

import api.ApiRequest;

import d1.m_2;
import d1.o_2;
import d1.u_2;

import app.action2.AppConfiguration;
import app.action2.Data;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import app.log.AppCrypto;

/**
 * Volley request with a string result. M turns the network response into that string, and k hands
 * it to the listener.
 */
public class TextRequest extends m_2 {
    private static final String FORM_CONTENT_TYPE;
    private static final String JSON_CONTENT_TYPE;
    int method;
    ApiRequest request;
    private o_2.b_2<String> listener;

    static {
        // Yields "application/json; charset=utf-8"; the form type follows the same pattern.
        String format = String.format("application/json; charset=%s", "utf-8");
        JSON_CONTENT_TYPE = format;
        FORM_CONTENT_TYPE = String.format("application/x-www-form-urlencoded; charset=%s", "utf-8");
    }

    public TextRequest(ApiRequest apiRequest, e1.m_2<String> listener, int method, int timeoutMs) {
        // The URL passed on is built from the request's URL and its URL params.
        super(method, AppCrypto.buildUrl(apiRequest.getUrl(), apiRequest.getUrlParams()), listener);
        this.request = apiRequest;
        this.method = method;
        this.listener = listener;
        R(new d1.e_2(timeoutMs, 0, 1.0f));
        // The request's own tag is set here. RequestManager.performRequest later replaces it with
        // volleyTag.
        if (apiRequest.getTag() != null) {
            V(apiRequest.getTag());
        }
    }

    private String wrapHtmlResponse(d1.k_2 networkResponse, String str) {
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

    private String wrapJsonResponse(d1.k_2 networkResponse, String str) {
        try {
            Data wrapped = new Data(str);
            wrapped.putInt("httpCode", networkResponse.a);
            return wrapped.toString();
        } catch (ProviderLookupException e) {
            return null;
        }
    }

    /**
     * Only 2xx statuses count: 204 / 100 = 2 passes, while 304 / 100 = 3 fails.
     */
    private boolean isSuccessStatus(d1.k_2 networkResponse) {
        boolean success = false;
        try {
            if (networkResponse.a / 100 == 2) {
                success = true;
            }
            return success;
        } catch (ProviderLookupException e) {
            return false;
        }
    }

    /**
     * Max age and TTL are in seconds, so a TTL of 60 gives now + 60,000 ms. serverDate stays 0
     * without a Date header.
     */
    private d1.b_2.a_2 parseCacheEntry(d1.k_2 networkResponse, long cacheMaxAge, long cacheTtl) {
        long now = System.currentTimeMillis();
        long serverDate = 0;
        Map<String, String> headers = networkResponse.c;
        String dateHeader = headers.get("Date");
        if (dateHeader != null) {
            serverDate = e1.g_2.e(dateHeader);
        }
        String serverEtag = headers.get("ETag");
        long softExpire = now + cacheTtl * 1000L;
        long finalExpire = now + cacheMaxAge * 1000L;
        d1.b_2.a_2 entry = new d1.b_2.a_2();
        entry.a = networkResponse.b;
        entry.b = serverEtag;
        entry.f = softExpire;
        entry.e = finalExpire;
        entry.c = serverDate;
        entry.g = headers;
        return entry;
    }

    /**
     * Non-2xx responses give a null string. The hash cases only route to the equals checks. Any
     * other response type is treated as JSON and gets httpCode added.
     */
    @Override
    protected o_2<String> M(d1.k_2 networkResponse) {
        int i;
        ApiRequest apiRequest;
        String responseType;
        String body;
        String strResponse = null;
        if (isSuccessStatus(networkResponse)) {
            String responseText = new String(networkResponse.b);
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
        // only when the text contains "error". Every other response carries no cache entry.
        if (this.method == 0 && (this.request.getCacheMaxAge() > 0 || this.request.getCacheTtl() > 0)) {
            if (strResponse != null && strResponse.contains("error")) {
                return o_2.c(strResponse, parseCacheEntry(networkResponse, this.request.getCacheMaxAge(), this.request.getCacheTtl()));
            }
        }
        return o_2.c(strResponse, null);
    }

    protected void deliverResponse(String res) {
        try {
            this.listener.b(res);
        } catch (ProviderLookupException e) {
        }
    }

    @Override
    protected void k(Object res) {
        try {
            deliverResponse((String) res);
        } catch (ProviderLookupException e) {
        }
    }

    @Override
    public byte[] o() {
        try {
            Map<String, String> params = u();
            if (params == null || params.size() <= 0) {
                return this.request.getBody() != null ? this.request.getBody().toString().getBytes("utf-8") : null;
            }
            return super.o();
        } catch (UnsupportedEncodingException e) {
            u_2.b("Unsupported Encoding while trying to get the bytes of %s using %s", new Object[]{this.request.getBody().toString(), "utf-8"});
            return null;
        }
    }

    @Override
    public String p() {
        try {
            return this.request.getUrl().contains(AppConfiguration.getConfigValue("authURL")) ? FORM_CONTENT_TYPE : JSON_CONTENT_TYPE;
        } catch (ProviderLookupException e) {
            return null;
        }
    }

    @Override
    public Map<String, String> s() {
        try {
            return this.request.getHeaders();
        } catch (ProviderLookupException e) {
            return null;
        }
    }

    @Override
    protected Map<String, String> u() {
        try {
            return this.request.getParams();
        } catch (ProviderLookupException e) {
            return null;
        }
    }
}
