package api;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

import app.action2.AppConfiguration;
import app.action2.Data;

/**
 * One call to a backend: method, URL with its query params, headers, auth type, form params or
 * JSON body, and how the answer is read. RequestManager adds the auth headers and sends it through
 * TextRequest.
 */
public class ApiRequest {

    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    private static final int DEFAULT_TIMEOUT_MS = 30000;

    private final HttpMethod method;
    private String url;
    private String authType;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> urlParams = new LinkedHashMap<>();
    private final Map<String, String> params = new LinkedHashMap<>();
    private Data body;
    private String responseType = "json";
    private int timeoutMs = DEFAULT_TIMEOUT_MS;
    private Object tag;
    private long cacheMaxAge;
    private long cacheTtl;
    private boolean returnErrorBody;

    /**
     * POST and PUT start with an empty JSON body, so they always carry one ("{}" at least).
     */
    public ApiRequest(HttpMethod method) {
        this.method = method;
        if (method == HttpMethod.POST || method == HttpMethod.PUT) {
            this.body = new Data();
        }
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** "apiAuthType", "memberAuthType", "combinedAuthType", "contentAuthType", or null for none. */
    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /** A null value sends no header under that name. */
    public void addHeader(String name, String value) {
        if (value == null) {
            headers.remove(name);
        } else {
            headers.put(name, value);
        }
    }

    /** Query params, appended to the URL. A later value for the same name replaces the earlier. */
    public Map<String, String> getUrlParams() {
        return urlParams;
    }

    public void addParam(String name, String value) {
        urlParams.put(name, value);
    }

    /** Form fields. When there are any, they are sent url-encoded instead of the body. */
    public Map<String, String> getParams() {
        return params;
    }

    public Data getBody() {
        return body;
    }

    public void setBody(Data body) {
        this.body = body;
    }

    public void setBody(String body) {
        this.body = new Data(body);
    }

    /** Makes sure a JSON body goes out, empty when nothing was put in it. */
    public void useJsonBody() {
        if (body == null) {
            body = new Data();
        }
    }

    /** "html" (wrapped as Base64 under "html"), "plainText" (as is), else JSON. */
    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        if (responseType != null) {
            this.responseType = responseType;
        }
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public Object getTag() {
        return tag;
    }

    /** Seconds a GET answer may be served from the cache. */
    public long getCacheMaxAge() {
        return cacheMaxAge;
    }

    /** Seconds before a cached GET answer is refreshed. */
    public long getCacheTtl() {
        return cacheTtl;
    }

    public boolean shouldReturnErrorBody() {
        return returnErrorBody;
    }

    /**
     * The answer is handed on even for an error status (its JSON with "httpCode" added), for
     * callers that read the error body themselves.
     */
    public void setSkipSession() {
        this.returnErrorBody = true;
    }

    @Override
    public String toString() {
        return method + " " + url + " params=" + urlParams + (body != null ? " body=" + body : "");
    }

    /** The member API: config "apiURL" + path. */
    public static String buildUrl(String path) {
        return join(AppConfiguration.getConfigValue("apiURL"), path);
    }

    /** Like buildUrl, with each path segment URL-encoded (an e-mail address or phone in the path). */
    public static String buildEncodedUrl(String path) {
        StringBuilder encoded = new StringBuilder();
        String[] segments = path.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                encoded.append('/');
            }
            encoded.append(Uri.encode(segments[i]));
        }
        return buildUrl(encoded.toString());
    }

    /** The card services (card link, card order, payment cards): config "serviceURL" + path. */
    public static String buildServiceUrl(String path) {
        return join(AppConfiguration.getConfigValue("serviceURL"), path);
    }

    /** The program services (retailers, promo codes): config "programURL" + path. */
    public static String buildProgramUrl(String path) {
        return join(AppConfiguration.getConfigValue("programURL"), path);
    }

    /** The payment card configuration: config "cardURL" + path. */
    public static String buildCardUrl(String path) {
        return join(AppConfiguration.getConfigValue("cardURL"), path);
    }

    /** The project content: config "contentURL". */
    public static String buildContentUrl() {
        return AppConfiguration.getConfigValue("contentURL");
    }

    private static String join(String base, String path) {
        if (base == null) {
            base = "";
        }
        if (path == null || path.isEmpty()) {
            return base;
        }
        if (base.endsWith("/") && path.startsWith("/")) {
            return base + path.substring(1);
        }
        if (!base.isEmpty() && !base.endsWith("/") && !path.startsWith("/")) {
            return base + "/" + path;
        }
        return base + path;
    }
}
