package app.member;

import android.app.Dialog;
import android.widget.TextView;

import com.quaridor.ccmd.AppHost;
import com.quaridor.ccmd.ui.ActionHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import app.action2.Data;
import app.action2.DataStore;
import app.network.RequestManager;
import backend.LoyaltyBackend;

/**
 * Shared setup of the job tests that start the app: the backend stand-in for each test, the app
 * started with AppHost, actions run through the running CcmdActivity's ActionHandler as an
 * element's action runs them, stored values and the system popup the app shows for a failed
 * request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.WorkKeepingJobScheduler.class)
public abstract class ApiLoads {
    protected LoyaltyBackend backend;

    /**
     * RequestManager forces a token refresh at most once in two minutes of the process; a refresh
     * of an earlier test would hold back this test's.
     */
    @Before
    public void startBackend() throws Exception {
        backend = AppHost.startBackend();
        Field lastRefresh = RequestManager.class.getDeclaredField("lastTokenRefresh");
        lastRefresh.setAccessible(true);
        lastRefresh.set(RequestManager.getInstance(), null);
    }

    @After
    public void stopBackend() {
        AppHost.stopBackend(backend);
    }

    protected static String stored(String path) {
        return DataStore.getInstance().getValue(path);
    }

    /** Runs the action JSON as an action of the shown page would run (a GOTO, a load). */
    protected static AppHost run(AppHost app, String action) {
        new ActionHandler(null, new Data(action), app.ccmdActivity(), null).execute(null);
        return app.settle();
    }

    /** Taps the view tagged so and returns the message of the system popup the app shows then. */
    protected static String tapForPopup(AppHost app, String tag) {
        Dialog before = ShadowDialog.getLatestDialog();
        app.click(app.findByTag(tag));
        app.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
