// Stand-in for Firebase Remote Config (not served by the registries here). The Remote Config
// server is this process: setServerValues holds the values it publishes (a test or the start
// sets them). fetch copies them, at most once per minimum fetch interval unless the interval
// given is 0; activate makes the fetched values current; reads fall back to the defaults, then "".
package com.google.firebase.remoteconfig;

import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> server = new HashMap<>();
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private long lastFetchAt = -1;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** The values the (stand-in) Remote Config server publishes from now on. */
    public synchronized void setServerValues(Map<String, String> values) {
        server.clear();
        server.putAll(values);
        lastFetchAt = -1;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings configSettings) {
        settings = configSettings;
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() != null) {
                defaults.put(entry.getKey(), entry.getValue().toString());
            }
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        long now = SystemClock.elapsedRealtime();
        boolean due = lastFetchAt < 0 || now - lastFetchAt >= minimumFetchIntervalInSeconds * 1000;
        if (due) {
            fetched = new HashMap<>(server);
            lastFetchAt = now;
        }
        return Tasks.forResult(null);
    }

    /** Completes with true when fetched values became current, false when there were none. */
    public synchronized Task<Boolean> activate() {
        if (fetched == null) {
            return Tasks.forResult(false);
        }
        active.clear();
        active.putAll(fetched);
        fetched = null;
        return Tasks.forResult(true);
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value != null ? value : "";
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, String> merged = new TreeMap<>(defaults);
        merged.putAll(active);
        Map<String, FirebaseRemoteConfigValue> all = new TreeMap<>();
        for (Map.Entry<String, String> entry : merged.entrySet()) {
            all.put(entry.getKey(), new FirebaseRemoteConfigValue(entry.getValue()));
        }
        return all;
    }
}
