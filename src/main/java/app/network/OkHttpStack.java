package app.network;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import d1.m_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import u7.a0_2;
import u7.b0_2;
import u7.c0_2;
import u7.d0_2;
import u7.w_2;
import u7.y_2;

/**
 * Builds a new client for every request, so HttpClientSetup's configuration is applied each time.
 */
public class OkHttpStack extends e1.b_2 {
    private static final boolean $assertionsDisabled = true;

    @Override
    public e1.h_2 b(m_2<?> volleyRequest, Map<String, String> map) throws IOException {
        y_2.a_2 clientBuilder = new y_2.a_2();
        int timeoutMs = volleyRequest.D();
        // The request's timeout, in milliseconds, goes to all three builder settings.
        clientBuilder.g(timeoutMs, TimeUnit.MILLISECONDS);
        clientBuilder.Z(timeoutMs, TimeUnit.MILLISECONDS);
        clientBuilder.d0(timeoutMs, TimeUnit.MILLISECONDS);
        y_2.a_2 configuredBuilder = HttpClientSetup.INSTANCE.configure(clientBuilder);
        a0_2.a_2 requestBuilder = new a0_2.a_2();
        requestBuilder.r(volleyRequest.F());
        // Request headers are added first, then the extra map. A null value in either throws
        // NullPointerException.
        Map<String, String> requestHeaders = volleyRequest.s();
        for (String key : requestHeaders.keySet()) {
            String value = requestHeaders.get(key);
            Objects.requireNonNull(value);
            requestBuilder.a(key, value);
        }
        for (String key : map.keySet()) {
            String value = map.get(key);
            Objects.requireNonNull(value);
            requestBuilder.a(key, value);
        }
        addRequestBody(requestBuilder, volleyRequest);
        y_2 client = configuredBuilder.d();
        u7.e_2 call = client.a(requestBuilder.b());
        c0_2 response = FirebasePerfOkHttpClient.execute(call);
        ArrayList<d1.g_2> headersList = new ArrayList<>();
        for (Object header : response.headers()) {
            x6.m_2 pair = (x6.m_2) header;
            headersList.add(new d1.g_2((String) pair.c(), (String) pair.d()));
        }
        d0_2 body = response.a();
        if (!$assertionsDisabled && body == null) {
            throw new AssertionError();
        }
        return new e1.h_2(response.code(), headersList, (int) body.contentLength(), body.byteStream());
    }

    /**
     * Method codes follow RequestManager.getMethodType. -1 attaches the raw body only when one
     * exists; 1, 2 and 7 use createRequestBody. An unknown code throws IllegalStateException,
     * which the catch does not stop.
     */
    private static void addRequestBody(a0_2.a_2 builder, m_2<?> volleyRequest) {
        try {
            switch (volleyRequest.t()) {
                case -1:
                    byte[] rawBody = volleyRequest.w();
                    if (rawBody != null) {
                        builder.m(b0_2.create(w_2.g(volleyRequest.x()), rawBody));
                    }
                    break;
                case 0:
                    builder.g();
                    break;
                case 1:
                    builder.m(createRequestBody(volleyRequest));
                    break;
                case 2:
                    builder.n(createRequestBody(volleyRequest));
                    break;
                case 3:
                    builder.d();
                    break;
                case 4:
                    builder.h();
                    break;
                case 5:
                    builder.k("OPTIONS", null);
                    break;
                case 6:
                    builder.k("TRACE", null);
                    break;
                case 7:
                    builder.l(createRequestBody(volleyRequest));
                    break;
                default:
                    throw new IllegalStateException("Unknown method type.");
            }
        } catch (OkHttpStackException e) {
        }
    }

    /**
     * Returns null when the request has no body. The media type comes from the request's p(),
     * which TextRequest picks by URL.
     */
    private static b0_2 createRequestBody(m_2 request) {
        try {
            byte[] body = request.o();
            if (body == null) {
                return null;
            }
            return b0_2.create(w_2.g(request.p()), body);
        } catch (OkHttpStackException e) {
            return null;
        }
    }
}
