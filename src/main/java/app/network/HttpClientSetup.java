package app.network;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

/**
 * Configures every OkHttp client that OkHttpStack builds. Since a client is built per request,
 * they all share one connection pool, so connections are reused across requests instead of each
 * client keeping its own.
 */
public final class HttpClientSetup {
    public static final HttpClientSetup INSTANCE = new HttpClientSetup();

    private final ConnectionPool connectionPool = new ConnectionPool();

    private HttpClientSetup() {
    }

    public OkHttpClient.Builder configure(OkHttpClient.Builder builder) {
        return builder.connectionPool(connectionPool);
    }
}
