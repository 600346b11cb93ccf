// Stand-in for the Salesforce Marketing Cloud SDK (not served by the registries here): the push
// module configuration built by SfmcBootstrap.
package com.salesforce.marketingcloud;

import android.content.Context;

import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions;

public class MarketingCloudConfig {

    private final Builder values;
    final Context context;

    private MarketingCloudConfig(Builder values, Context context) {
        this.values = values;
        this.context = context.getApplicationContext();
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getApplicationId() {
        return values.applicationId;
    }

    public String getAccessToken() {
        return values.accessToken;
    }

    public boolean getInboxEnabled() {
        return values.inboxEnabled;
    }

    public boolean getDelayRegistrationUntilContactKeyIsSet() {
        return values.delayRegistrationUntilContactKeyIsSet;
    }

    NotificationCustomizationOptions getNotificationOptions() {
        return values.notificationOptions;
    }

    public static class Builder {

        private String applicationId;
        private String accessToken;
        /**
         * The sender id, server URL, mid and analytics flag are stored, but nothing in this stub
         * reads them, so they change nothing here. The Marketing Cloud SDK, by contrast, uses them
         * to register for push and to reach and report to its server.
         */
        private String senderId;
        private String marketingCloudServerUrl;
        private String mid;
        private NotificationCustomizationOptions notificationOptions;
        private boolean inboxEnabled;
        private boolean analyticsEnabled;
        private boolean delayRegistrationUntilContactKeyIsSet;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder setSenderId(String senderId) {
            this.senderId = senderId;
            return this;
        }

        public Builder setMarketingCloudServerUrl(String url) {
            this.marketingCloudServerUrl = url;
            return this;
        }

        public Builder setMid(String mid) {
            this.mid = mid;
            return this;
        }

        public Builder setNotificationCustomizationOptions(NotificationCustomizationOptions options) {
            this.notificationOptions = options;
            return this;
        }

        public Builder setInboxEnabled(boolean enabled) {
            this.inboxEnabled = enabled;
            return this;
        }

        public Builder setAnalyticsEnabled(boolean enabled) {
            this.analyticsEnabled = enabled;
            return this;
        }

        public Builder setDelayRegistrationUntilContactKeyIsSet(boolean delay) {
            this.delayRegistrationUntilContactKeyIsSet = delay;
            return this;
        }

        public MarketingCloudConfig build(Context context) {
            return new MarketingCloudConfig(this, context);
        }
    }
}
