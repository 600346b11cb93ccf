// Stand-in for Firebase Remote Config's settings (not served by the registries here): the minimum
// interval between two fetches that reach the server.
package com.google.firebase.remoteconfig;

import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings(Builder builder) {
    }

    public static class Builder {

        private long minimumFetchIntervalInSeconds = ConfigFetchHandler.DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS;

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            if (seconds < 0) {
                throw new IllegalArgumentException("negative minimum fetch interval: " + seconds);
            }
            minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
