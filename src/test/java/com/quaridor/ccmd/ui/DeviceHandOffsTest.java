package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.quaridor.ccmd.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.action2.DataStore;
import app.member.ApiLoads;

/**
 * Device hand-offs, and the notification and tracking permissions: the elements of the content's
 * ActionsContact page (opened from HomeRewards' "More" page) hand the member over to other apps and
 * to the OS, and ask for notification and tracking permission.
 */
public class DeviceHandOffsTest extends ApiLoads {
    private AppHost app;

    @Before
    public void openContactPage() throws Exception {
        app = AppHost.logIn("alex.rivera@example.com", "Passw0rd1").tap("MoreButton", "MoreActionsContactButton");
        app.waitFor(() -> app.findByTag("ActionsHelp") != null);
    }

    /** Taps the element and returns the intent it handed to another app, or null. */
    private Intent tap(String name) {
        int before = app.handedOff().size();
        app.click(app.findByTag(name));
        return app.handedOff().size() > before ? lastHandOff() : null;
    }

    private Intent lastHandOff() {
        return app.handedOff().get(app.handedOff().size() - 1);
    }

    /** Device hand-offs: each hand-off element starts the OS's intent with the content's values. */
    @Test
    public void elementsHandOverToOtherApps() {
        assertEquals("https://example.com/help", tap("ActionsHelp").getDataString());
        assertEquals("mailto:help%40example.com?subject=Help&body=Hi", tap("ActionsEmail").getDataString());
        assertEquals("geo:0,0?q=1%20Main%20St", tap("ActionsDirections").getDataString());
        Intent share = tap("ActionsShare").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " Join me", share.getAction() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("market://details?id=com.quaridor.shellfleet", tap("ActionsRate").getDataString());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, tap("ActionsAppSettings").getAction());
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, tap("ActionsNotifySettings").getAction());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, tap("ActionsLocationSettings").getAction());

        tap("ActionsRewardsLink");
        app.waitFor(() -> app.texts().contains("Redeem: free coffee"));
    }

    /**
     * Device hand-offs: DIALPHONE places no call without CALL_PHONE; it asks, and calls once
     * granted.
     */
    @Test
    public void dialPhoneWaitsForCallPermission() {
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, tap("ActionsCall").getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity()).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);

        shadowOf(app.activity().getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        app.ccmdActivity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        app.settle();
        Intent call = lastHandOff();
        assertEquals(Intent.ACTION_CALL + " tel:18005550100", call.getAction() + " " + call.getDataString());
    }

    /**
     * Notification permission: with notifications on, "Allow" needs no prompt; with them off, the
     * prompt's Proceed opens the notification settings. App tracking prompt: the tracking prompts
     * succeed, so the SYNC goes on.
     */
    @Test
    public void notificationAndTrackingPrompts() {
        assertNull(tap("ActionsNotifications"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        NotificationManager notifications = (NotificationManager) app.activity().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationsEnabled(false);
        tap("ActionsNotifications");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to turn on notification from the settings screen", shadowOf(prompt).getMessage().toString());
        app.click(prompt.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, lastHandOff().getAction());
        assertTrue(DataStore.getInstance().getData("Internal_SessionData").getData("isNotificationPromptShown").getBooleanOrFalse("value"));

        tap("ActionsTracking");
        assertEquals("asked", DataStore.getInstance().getData("ActionsData").getString("tracking"));
    }
}
