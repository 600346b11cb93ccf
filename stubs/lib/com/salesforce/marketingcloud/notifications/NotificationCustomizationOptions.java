// Stand-in for the Salesforce Marketing Cloud SDK (not served by the registries here): how push
// notifications look (small icon) and what they open and which channel they use.
package com.salesforce.marketingcloud.notifications;

public class NotificationCustomizationOptions {

    final int smallIconResId;
    final NotificationManager.NotificationLaunchIntentProvider launchIntentProvider;
    final NotificationManager.NotificationChannelIdProvider channelIdProvider;

    private NotificationCustomizationOptions(int smallIconResId,
                                             NotificationManager.NotificationLaunchIntentProvider launchIntentProvider,
                                             NotificationManager.NotificationChannelIdProvider channelIdProvider) {
        this.smallIconResId = smallIconResId;
        this.launchIntentProvider = launchIntentProvider;
        this.channelIdProvider = channelIdProvider;
    }

    public static NotificationCustomizationOptions create(int smallIconResId,
                                                          NotificationManager.NotificationLaunchIntentProvider launchIntentProvider,
                                                          NotificationManager.NotificationChannelIdProvider channelIdProvider) {
        return new NotificationCustomizationOptions(smallIconResId, launchIntentProvider, channelIdProvider);
    }
}
