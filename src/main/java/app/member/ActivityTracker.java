package app.member;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Analytics of the app's visible time: once attached to the hosting activity it follows every
 * activity's start and stop, and tells ScreenTracker "AppForeground" when the first activity
 * starts and "AppBackground" when the last one stops.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static final ActivityTracker INSTANCE = new ActivityTracker();

    private Application application;
    private int startedActivities;

    private ActivityTracker() {
    }

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Registers once per application. Called from the activity's onCreate, so that activity's
     * start is counted too.
     */
    public synchronized void attach(Activity activity) {
        if (application == null) {
            application = activity.getApplication();
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        if (startedActivities++ == 0) {
            ScreenTracker.getInstance().trackEvent("AppForeground", null);
        }
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        if (startedActivities > 0 && --startedActivities == 0) {
            ScreenTracker.getInstance().trackEvent("AppBackground", null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
