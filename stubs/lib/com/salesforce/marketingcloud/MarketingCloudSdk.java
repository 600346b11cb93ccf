// Stand-in for the Salesforce Marketing Cloud SDK (not served by the registries here): the push
// module, with an in-memory inbox, the device registration, the analytics events and the push
// messages it shows as notifications. Its state is reported as JSON like
// {"RegistrationManager":{"current_registration":{...}}}.
package com.salesforce.marketingcloud;

import com.salesforce.marketingcloud.analytics.AnalyticsManager;
import com.salesforce.marketingcloud.messages.inbox.InboxMessageManager;
import com.salesforce.marketingcloud.notifications.NotificationManager;
import com.salesforce.marketingcloud.notifications.NotificationMessage;
import com.salesforce.marketingcloud.registration.RegistrationManager;
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketingCloudSdk implements PushModuleInterface {

    public interface WhenReadyListener {
        void ready(MarketingCloudSdk sdk);
    }

    private final MarketingCloudConfig config;
    private final InboxMessageManager inboxMessageManager = new InboxMessageManager();
    private final RegistrationManager registrationManager;
    private final AnalyticsManager analyticsManager = new AnalyticsManager();

    public MarketingCloudSdk(MarketingCloudConfig config) {
        this.config = config;
        this.registrationManager = new RegistrationManager(config.getDelayRegistrationUntilContactKeyIsSet());
    }

    /** Calls the listener once SFMCSdk is configured. */
    public static void requestSdk(WhenReadyListener listener) {
        SFMCSdk.requestSdk(sdk -> sdk.mp(module -> listener.ready((MarketingCloudSdk) module)));
    }

    public InboxMessageManager getInboxMessageManager() {
        return inboxMessageManager;
    }

    public RegistrationManager getRegistrationManager() {
        return registrationManager;
    }

    public AnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }

    /**
     * Stands in for a push message arriving from the Marketing Cloud server (a test sends one): it
     * is shown as a notification the way the app's notification options say.
     */
    public void receivePush(NotificationMessage message) {
        NotificationManager.showNotification(config.context, config.getNotificationOptions(), message);
    }

    public JSONObject getSdkState() {
        try {
            JSONObject state = new JSONObject();
            state.put("RegistrationManager", new JSONObject().put("current_registration", registrationManager.toJson()));
            state.put("InboxMessageManager", new JSONObject()
                    .put("enabled", config.getInboxEnabled())
                    .put("messages", inboxMessageManager.getMessages().size()));
            return state;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
