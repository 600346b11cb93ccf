// Stand-in for the Salesforce Marketing Cloud SDK (not served by the registries here). configure
// checks the push module config (application id and access token are required), creates the push
// module (a MarketingCloudSdk with an in-memory inbox and registration), reports the status, then
// hands the SDK to every listener that asked for it before; later requests are answered at once.
package com.salesforce.marketingcloud.sfmcsdk;

import android.content.Context;

import com.salesforce.marketingcloud.MarketingCloudConfig;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleReadyListener;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class SFMCSdk {

    private static SFMCSdk instance;
    private static final List<SFMCSdkReadyListener> waiting = new ArrayList<>();

    private final MarketingCloudSdk pushModule;

    private SFMCSdk(MarketingCloudSdk pushModule) {
        this.pushModule = pushModule;
    }

    public static void configure(Context context, SFMCSdkModuleConfig config,
                                 Function1<? super InitializationStatus, Unit> onInitialized) {
        MarketingCloudConfig push = config.getPushModuleConfig();
        boolean valid = push != null && !isEmpty(push.getApplicationId()) && !isEmpty(push.getAccessToken());
        List<SFMCSdkReadyListener> due = new ArrayList<>();
        synchronized (SFMCSdk.class) {
            if (valid) {
                instance = new SFMCSdk(new MarketingCloudSdk(push));
                due.addAll(waiting);
                waiting.clear();
            }
        }
        onInitialized.invoke(new InitializationStatus(valid ? InitializationStatus.SUCCESS : InitializationStatus.FAILURE));
        for (SFMCSdkReadyListener listener : due) {
            listener.ready(instance);
        }
    }

    public static void requestSdk(SFMCSdkReadyListener listener) {
        SFMCSdk sdk;
        synchronized (SFMCSdk.class) {
            sdk = instance;
            if (sdk == null) {
                waiting.add(listener);
                return;
            }
        }
        listener.ready(sdk);
    }

    /** Hands the push module to the listener. */
    public void mp(PushModuleReadyListener listener) {
        listener.ready(pushModule);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
