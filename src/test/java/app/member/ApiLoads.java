package app.member;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quaridor.ccmd.ui.CcmdActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import app.action2.ApiActionManager;
import app.action2.ApiResponse;
import app.action2.Data;
import app.action2.DataStore;
import app.network.RequestManager;
import backend.LoyaltyBackend;

/**
 * Test helper: runs API actions as the app runs them (ApiActionManager.load, DataLoadCoroutine on
 * a background job, MemberRequests.handleAction, RequestManager) against the backend stand-in, and
 * waits for the load's DATA_LOAD_FINISHED broadcast while the main looper delivers Volley's answers.
 */
public final class ApiLoads {
    public final LoyaltyBackend backend;
    public final CcmdActivity activity;
    private String finished;

    public ApiLoads() throws Exception {
        resetProcessState();
        backend = LoyaltyBackend.start(Integer.getInteger("backend.port", 8089));
        activity = Robolectric.buildActivity(CcmdActivity.class).get();
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String response = intent.getStringExtra("responseData");
                finished = response != null ? response : "";
            }
        }, new IntentFilter("com.quaridor.ccmd.data.action.DATA_LOAD_FINISHED"));
    }

    /**
     * Each test starts as a fresh install would: the secure store, which DataStore builds once with
     * the first test's context, and the time of RequestManager's last forced token refresh are
     * singletons that would otherwise carry tokens and state of an earlier test's backend.
     */
    private static void resetProcessState() throws ReflectiveOperationException {
        Field storage = DataStore.class.getDeclaredField("storage");
        storage.setAccessible(true);
        storage.set(DataStore.getInstance(), null);
        DataStore.getInstance().init(RuntimeEnvironment.getApplication());
        Field lastRefresh = RequestManager.class.getDeclaredField("lastTokenRefresh");
        lastRefresh.setAccessible(true);
        lastRefresh.set(RequestManager.getInstance(), null);
    }

    /** Loads the action with the given load data and returns its answer (null when none came). */
    public ApiResponse load(String action, Data loadData) throws InterruptedException {
        finished = null;
        if (!loadData.has("actionsData")) {
            loadData.putData("actionsData", new Data());
        }
        ApiActionManager.Companion.getManager().load(activity, action, loadData);
        long end = System.currentTimeMillis() + 20000;
        while (finished == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (finished == null) {
            throw new AssertionError(action + " did not finish");
        }
        return finished.isEmpty() ? null : new ApiResponse(finished);
    }

    /** Loads the action with the given form fields (name, value, name, value, ...). */
    public ApiResponse submit(String action, String... fields) throws InterruptedException {
        Data form = new Data();
        for (int i = 0; i < fields.length; i += 2) {
            form.putString(fields[i], fields[i + 1]);
        }
        Data loadData = new Data();
        loadData.putData("formData", form);
        return load(action, loadData);
    }

    public void stop() {
        backend.stop();
    }
}
