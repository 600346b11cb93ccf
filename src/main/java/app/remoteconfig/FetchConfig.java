/*
 * Immutable fetch settings. A Builder starts from defaults and checks each setter; build copies
 * its current values into a new FetchConfig, so later builder calls leave configs already built
 * unchanged. Setters return the builder, so calls can be chained.
 */
package app.remoteconfig;

public class FetchConfig {

    private final long fetchTimeout;
    private final long minimumFetchInterval;

    private FetchConfig(Builder builder) {
        fetchTimeout = builder.fetchTimeout;
        minimumFetchInterval = builder.minimumFetchInterval;
    }

    public long getFetchTimeout() {
        return fetchTimeout;
    }

    public long getMinimumFetchInterval() {
        return minimumFetchInterval;
    }

    public static class Builder {

        private long fetchTimeout;

        private long minimumFetchInterval;

        /**
         * The timeout defaults to 60 and the interval to ConfigFetchHandler's default constant;
         * each stays in effect unless a setter replaces it.
         */
        public Builder() {
            // Initialize to defaults first.
            fetchTimeout = 60L;
            minimumFetchInterval = com.google.firebase.remoteconfig.internal.ConfigFetchHandler.DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS;
        }

        /**
         * Zero is accepted and only negative values throw. For example, -1 gives an
         * IllegalArgumentException naming -1, and the previous value is kept.
         */
        public Builder setFetchTimeout(long fetchTimeout) {
            if (fetchTimeout < 0) {
                String message =
                        String.format(
                                "Fetch connection timeout has to be a non-negative number. %d is an invalid argument",
                                fetchTimeout);
                throw new IllegalArgumentException(message);
            }
            this.fetchTimeout = fetchTimeout;
            return this;
        }

        /**
         * Same rule as the timeout: a negative value throws before assignment, and zero is
         * allowed.
         */
        public Builder setMinimumFetchInterval(long minimumFetchInterval) {
            if (minimumFetchInterval < 0) {
                throw new IllegalArgumentException(
                        "Minimum interval between fetches has to be a non-negative number. "
                                + minimumFetchInterval
                                + " is an invalid argument");
            }

            this.minimumFetchInterval = minimumFetchInterval;
            return this;
        }

        public FetchConfig build() {
            return new FetchConfig(this);
        }
    }

}
