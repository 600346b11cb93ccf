// Stand-in for Firebase Remote Config's fetch handler (not served by the registries here): only
// the default minimum fetch interval that the settings builder starts from.
package com.google.firebase.remoteconfig.internal;

import java.util.concurrent.TimeUnit;

public class ConfigFetchHandler {

    public static final long DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS = TimeUnit.HOURS.toSeconds(12);
}
