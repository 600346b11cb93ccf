/*
 * Runs each Volley request through a fresh OkHttp client whose connect, read and write timeouts
 * all equal the request's timeout, after HttpClientSetup has configured the builder.
 * executeRequest copies the URL and headers and lets addRequestBody pick the HTTP verb and body
 * from Volley's method code. It then executes the call synchronously through the Firebase
 * Performance wrapper. Finally it turns the OkHttp response back into a Volley HttpResponse
 * carrying the headers, status, length and body stream.
 */
package app.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpStack extends BaseHttpStack {
    /**
     * Set to true, so the null-body check in executeRequest does not throw.
     */
    private static final boolean $assertionsDisabled = true;

    @Override
    public HttpResponse executeRequest(Request<?> volleyRequest, Map<String, String> map) throws IOException, AuthFailureError {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        int timeoutMs = volleyRequest.getTimeoutMs();
        clientBuilder.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        clientBuilder.readTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        clientBuilder.writeTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        // The builder returned here, not clientBuilder itself, is the one built into the client
        // below.
        OkHttpClient.Builder configuredBuilder = HttpClientSetup.INSTANCE.configure(clientBuilder);
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        requestBuilder.url(volleyRequest.getUrl());
        Map<String, String> requestHeaders = volleyRequest.getHeaders();
        // Request headers go first, then the extra map. addHeader appends, so a key present in
        // both is sent twice. A null value throws NullPointerException before anything is sent.
        for (String key : requestHeaders.keySet()) {
            String value = requestHeaders.get(key);
            Objects.requireNonNull(value);
            requestBuilder.addHeader(key, value);
        }
        for (String key : map.keySet()) {
            String value = map.get(key);
            Objects.requireNonNull(value);
            requestBuilder.addHeader(key, value);
        }
        addRequestBody(requestBuilder, volleyRequest);
        OkHttpClient client = configuredBuilder.build();
        Call call = client.newCall(requestBuilder.build());
        Response response = FirebasePerfOkHttpClient.execute(call);
        ArrayList<Header> headersList = new ArrayList<>();
        // OkHttp headers iterate as name/value pairs, and each pair becomes one Volley Header, so
        // repeated names stay separate entries.
        for (Object header : response.headers()) {
            Pair pair = (Pair) header;
            headersList.add(new Header((String) pair.getFirst(), (String) pair.getSecond()));
        }
        ResponseBody body = response.body();
        if (!$assertionsDisabled && body == null) {
            throw new AssertionError();
        }
        // contentLength is narrowed to int, and OkHttp reports -1 when the length is unknown.
        return new HttpResponse(response.code(), headersList, (int) body.contentLength(), body.byteStream());
    }

    /**
     * Sets the verb and body from Volley's method constants: -1 is the deprecated GET-or-POST
     * mode, 0 GET, 1 POST, 2 PUT, 3 DELETE, 4 HEAD, 5 OPTIONS, 6 TRACE and 7 PATCH. Any other code
     * throws IllegalStateException.
     */
    private static void addRequestBody(okhttp3.Request.Builder builder, Request<?> volleyRequest) throws AuthFailureError {
        try {
            switch (volleyRequest.getMethod()) {
                case -1:
                    byte[] rawBody = volleyRequest.getPostBody();
                    // With no post body the builder keeps OkHttp's default GET, so -1 acts as GET
                    // or POST depending on whether a body exists.
                    if (rawBody != null) {
                        builder.post(RequestBody.create(MediaType.parse(volleyRequest.getPostBodyContentType()), rawBody));
                    }
                    break;
                case 0:
                    builder.get();
                    break;
                case 1:
                    RequestBody postBody = createRequestBody(volleyRequest);
                    // OkHttp requires a body for POST and PUT, so a missing body is replaced by an
                    // empty one with no content type.
                    builder.post(postBody != null ? postBody : RequestBody.create(null, new byte[0]));
                    break;
                case 2:
                    RequestBody putBody = createRequestBody(volleyRequest);
                    builder.put(putBody != null ? putBody : RequestBody.create(null, new byte[0]));
                    break;
                case 3:
                    builder.delete();
                    break;
                case 4:
                    builder.head();
                    break;
                case 5:
                    builder.method("OPTIONS", null);
                    break;
                case 6:
                    builder.method("TRACE", null);
                    break;
                case 7:
                    builder.patch(createRequestBody(volleyRequest));
                    break;
                default:
                    throw new IllegalStateException("Unknown method type.");
            }
        } catch (OkHttpStackException e) {
        }
    }

    /**
     * Returns null when the request has no body. Otherwise it wraps the bytes with the parsed body
     * content type, which MediaType.parse leaves null when it cannot parse the string.
     */
    private static RequestBody createRequestBody(Request request) throws AuthFailureError {
        try {
            byte[] body = request.getBody();
            if (body == null) {
                return null;
            }
            return RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
        } catch (OkHttpStackException e) {
            return null;
        }
    }
}
