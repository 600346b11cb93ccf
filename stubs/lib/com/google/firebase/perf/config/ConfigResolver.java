// Stand-in for Firebase Performance's ConfigResolver (not served by the registries here): the
// stand-in has no remote settings, so it answers with fixed ones — monitoring on, 1 % of sessions
// sampled, sessions at most 240 minutes long.
package com.google.firebase.perf.config;

public class ConfigResolver {

    private static final ConfigResolver INSTANCE = new ConfigResolver();

    public static ConfigResolver getInstance() {
        return INSTANCE;
    }

    public boolean isPerformanceMonitoringEnabled() {
        return true;
    }

    public double getSessionsSamplingRate() {
        return 0.01;
    }

    public long getSessionsMaxDurationMinutes() {
        return 240;
    }
}
