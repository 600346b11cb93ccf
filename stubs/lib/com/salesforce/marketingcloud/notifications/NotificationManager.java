// Stand-in for the Salesforce Marketing Cloud SDK (not served by the registries here): the
// notification callbacks that the app supplies, and the SDK's default notification channel,
// created on the platform NotificationManager, where the push messages are shown.
package com.salesforce.marketingcloud.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationManager {

    public static final String DEFAULT_CHANNEL_ID = "com.salesforce.marketingcloud.DEFAULT_CHANNEL";

    public interface NotificationLaunchIntentProvider {
        PendingIntent getNotificationPendingIntent(Context context, NotificationMessage message);
    }

    public interface NotificationChannelIdProvider {
        String getNotificationChannelId(Context context, NotificationMessage message);
    }

    private static int lastNotificationId;

    /** Shows the message with the app's icon, on the app's channel, opening the app's intent. */
    public static synchronized void showNotification(Context context, NotificationCustomizationOptions options,
                                                     NotificationMessage message) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, options.channelIdProvider.getNotificationChannelId(context, message))
                : new Notification.Builder(context);
        Notification notification = builder.setSmallIcon(options.smallIconResId)
                .setContentIntent(options.launchIntentProvider.getNotificationPendingIntent(context, message))
                .setAutoCancel(true)
                .build();
        ((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(++lastNotificationId, notification);
    }

    public static String createDefaultNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            android.app.NotificationManager manager =
                    (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID, "Marketing",
                        android.app.NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        return DEFAULT_CHANNEL_ID;
    }
}
