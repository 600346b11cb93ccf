// Stand-in for Firebase Remote Config's settings (not served by the registries here): the builder
// checks the minimum fetch interval it is given; the app's fetches name their interval themselves
// (FirebaseRemoteConfig.fetch(long)), so the settings hold nothing.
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
