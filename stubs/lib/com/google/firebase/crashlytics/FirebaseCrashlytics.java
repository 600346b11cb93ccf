// Stand-in for Firebase Crashlytics (not served by the registries here): recorded exceptions go
// to the device log instead of a crash-reporting service.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.e("Crashlytics", "non-fatal", throwable);
    }
}
