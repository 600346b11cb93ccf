// Stand-in for the Play Install Referrer client (com.android.installreferrer:installreferrer, not
// served by the registries here), which the Branch SDK asks for the install referrer. Own code
// written from Branch's calls: the referrer comes from the Play Store app, which this host does not
// have, so a connection always ends with SERVICE_UNAVAILABLE, told on the main thread as the real
// client tells it.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class InstallReferrerClient {

    public static final int SERVICE_UNAVAILABLE = 1;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public abstract void startConnection(InstallReferrerStateListener listener);

    public abstract void endConnection();

    public abstract ReferrerDetails getInstallReferrer();

    public static final class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient() {
                @Override
                public void startConnection(InstallReferrerStateListener listener) {
                    new Handler(Looper.getMainLooper()).post(() -> listener.onInstallReferrerSetupFinished(SERVICE_UNAVAILABLE));
                }

                @Override
                public void endConnection() {
                }

                @Override
                public ReferrerDetails getInstallReferrer() {
                    throw new IllegalStateException("No install referrer service on this device");
                }
            };
        }
    }
}
