// Stand-in for Firebase Remote Config's value (not served by the registries here): one string
// value of a key.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {

    private final String value;

    FirebaseRemoteConfigValue(String value) {
        this.value = value;
    }

    public String asString() {
        return value;
    }
}
