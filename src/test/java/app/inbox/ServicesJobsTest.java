package app.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.quaridor.ccmd.AppHost;
import com.salesforce.android.cases.ui.CaseUI;
import com.salesforce.android.cases.ui.internal.features.publisher.CasePublisherActivity;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.messages.inbox.InboxMessage;
import com.salesforce.marketingcloud.notifications.NotificationManager;
import com.salesforce.marketingcloud.notifications.NotificationMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.action2.Data;
import app.action2.DataStore;
import app.update.RemoteConfigManager;
import app.member.ApiLoads;

/**
 * Inbox and push, the support case, and remote config and force update, from the app's start: the
 * Marketing Cloud inbox, the support case and the remote-config force update, with the analytics
 * the start records.
 */
public class ServicesJobsTest extends ApiLoads {

    private static List<Data> messages() {
        return DataStore.getInstance().getData("MessageData").getDataList("messages");
    }

    /**
     * Inbox and push: the inbox page fills MessageData from the SDK's inbox (empty at first), and
     * read and delete change it.
     */
    @Test
    public void inboxRefreshReadDelete() {
        AppHost app = AppHost.logIn("alex.rivera@example.com", "Passw0rd1").tap("MessagesButton");
        app.waitFor(() -> app.findByTag("InboxRefreshButton") != null);
        assertTrue(DataStore.getInstance().getData("MessageData").isEmpty());

        MarketingCloudSdk.requestSdk(sdk -> {
            sdk.getInboxMessageManager().receiveMessage(new InboxMessage("m1", "Double points", "https://example.com/m1", new Date(0)));
            sdk.getInboxMessageManager().receiveMessage(new InboxMessage("m2", "Free car wash", null, new Date(0)));
        });
        app.click(app.findByTag("InboxRefreshButton"));
        assertEquals(2, messages().size());
        assertEquals(2, DataStore.getInstance().getData("MessageData").getInt("unReadMessagesCount", -1));

        // the member taps the second message, then opens it
        app.click(app.findByText("Free car wash"));
        app.click(app.findByTag("InboxReadButton"));
        assertEquals(1, messages().get(1).getInt("messageStatus", -1));
        assertEquals(1, DataStore.getInstance().getData("MessageData").getInt("unReadMessagesCount", -1));
        // a message already read is not reported opened again
        app.click(app.findByTag("InboxReadButton"));
        assertEquals(Collections.singletonList("m2"), openedMessageIds());

        app.click(app.findByTag("InboxDeleteButton"));
        assertEquals(1, messages().size());
        assertEquals("m1", messages().get(0).getString("messageID"));
    }

    /**
     * Inbox and push: the first sign-up on a fresh install makes the new member's account number
     * the device's contact key, and so does a start with a member logged in; logging out replaces
     * it with the placeholder key, and the next login sets the member's.
     */
    @Test
    public void contactKeyFollowsMember() {
        AppHost first = AppHost.signUp("Kim", "First", "kim.first@example.com", "Secret123", "7135550404");
        assertEquals(DataStore.getInstance().getData("UserData").getString("accountNumber"), contactKey());
        first.click(first.findByTag("LogoutButton"));

        AppHost.logIn("alex.rivera@example.com", "Passw0rd1").close();
        // the next start of the app's process
        SfmcBootstrap.initSdk(RuntimeEnvironment.getApplication());
        AppHost app = AppHost.launch();
        assertEquals("100000001", contactKey());
        app.click(app.findByTag("LogoutButton"));
        assertEquals("000000", contactKey());
        // a login after the logout sets the member's key again
        AppHost.logIn("sam.lee@example.com", "Welcome123");
        assertEquals(DataStore.getInstance().getData("UserData").getString("accountNumber"), contactKey());
    }

    /**
     * Inbox and push: a push without a link shows a notification on the SDK's channel that opens
     * the app.
     */
    @Test
    public void pushNotificationOpensApp() {
        MarketingCloudSdk.requestSdk(sdk -> sdk.receivePush(new NotificationMessage(null)));
        Context context = RuntimeEnvironment.getApplication();
        List<Notification> shown = shadowOf((android.app.NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(NotificationManager.DEFAULT_CHANNEL_ID, shown.get(0).getChannelId());
        AppHost app = AppHost.launch(shadowOf(shown.get(0).contentIntent).getSavedIntent());
        assertTrue(app.texts().contains("Log in"));
    }

    /** Deep links, push: a push whose link is in the app's scheme opens the page the link names. */
    @Test
    public void pushWithLinkOpensItsPage() {
        MarketingCloudSdk.requestSdk(sdk -> sdk.receivePush(new NotificationMessage("ccmd://app/SignUp")));
        Context context = RuntimeEnvironment.getApplication();
        Notification shown = shadowOf((android.app.NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        AppHost app = AppHost.open(shadowOf(shown.contentIntent).getSavedIntent());
        app.waitFor(() -> app.texts().contains("Join to earn points on every visit"));
    }

    /** The analytics events the app logged under the tag (there is no analytics backend). */
    private static List<String> logged(String tag) {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            events.add(item.msg);
        }
        return events;
    }

    private static List<String> openedMessageIds() {
        List<List<String>> ids = new ArrayList<>();
        MarketingCloudSdk.requestSdk(sdk -> ids.add(sdk.getAnalyticsManager().getOpenedMessageIds()));
        return ids.get(0);
    }

    private static String contactKey() {
        String[] key = new String[1];
        MarketingCloudSdk.requestSdk(sdk -> key[0] = sdk.getRegistrationManager().getContactKey());
        return key[0];
    }

    /**
     * Support case: the support button configures the case UI from the content and opens the
     * publisher; the case carries the member's account number.
     */
    @Test
    public void supportOpensCasePublisher() {
        AppHost app = AppHost.logIn("alex.rivera@example.com", "Passw0rd1").tap("MessagesButton", "SupportButton");
        app.waitFor(() -> app.activity() instanceof CasePublisherActivity);
        assertTrue(app.texts().contains("New case: https://support.example.com"));
        assertEquals("100000001", CaseUI.currentClient().getConfiguration().getCaseConfiguration().getCallbacks()
                .getHiddenFields().get("FP_Account_ID__c"));
    }

    /**
     * Remote config and force update: a minAppVersion above the app's version sends the start to
     * the ForceUpdate page, and the start records its screen, element and launch events.
     */
    @Test
    public void minAppVersionAboveAppForcesUpdate() throws Exception {
        FirebaseRemoteConfig.getInstance().setServerValues(Collections.singletonMap("minAppVersion", "99.0.0"));
        startRemoteConfig();
        try {
            AppHost app = AppHost.launch();
            assertTrue(app.texts().contains("Please update the app to continue"));
            List<String> events = logged("ScreenTracker");
            assertTrue(events.toString(), events.contains("View {screen=ForceUpdate, target=ForceUpdate, type=SCREEN_VIEW}"));
            assertEquals("AppLaunch", events.get(events.size() - 1));
            assertTrue(logged("ContentAnalytics").contains("View:ForceUpdateButton"));
        } finally {
            FirebaseRemoteConfig.getInstance().setServerValues(Collections.emptyMap());
            startRemoteConfig();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * What a new process does: the application's start builds the remote-config chain again (the
     * app's objects outlive Robolectric's application of a test).
     */
    private static void startRemoteConfig() throws ReflectiveOperationException {
        Field task = RemoteConfigManager.class.getDeclaredField("sInitTask");
        task.setAccessible(true);
        task.set(null, null);
        RemoteConfigManager.init();
    }
}
