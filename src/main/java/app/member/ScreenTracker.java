package app.member;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

/**
 * Screen and app events: pages and popups shown, sign-ups, content loads. There is no analytics
 * backend; events are logged as "name {key=value, ...}".
 */
public class ScreenTracker {

    public enum ViewType { SCREEN_VIEW, CUSTOM_POPUP_VIEW }

    private static final String TAG = "ScreenTracker";
    private static final ScreenTracker instance = new ScreenTracker();

    public static ScreenTracker getInstance() {
        return instance;
    }

    /**
     * A page or popup was shown. The page's analytics tag names the screen; a page without one is
     * named by its target.
     */
    public void trackView(String analyticsTag, ViewType type, String target, Activity activity) {
        Bundle params = new Bundle();
        params.putString("screen", TextUtils.isEmpty(analyticsTag) ? target : analyticsTag);
        params.putString("target", target);
        params.putString("type", type.name());
        logEvent("View", params);
    }

    /** An app event with optional parameters. */
    public void trackEvent(String name, Bundle params) {
        logEvent(name, params);
    }

    public synchronized void logEvent(String name, Bundle params) {
        StringBuilder entry = new StringBuilder(name);
        if (params != null) {
            entry.append(" {");
            boolean first = true;
            for (String key : params.keySet()) {
                entry.append(first ? "" : ", ").append(key).append('=').append(params.get(key));
                first = false;
            }
            entry.append('}');
        }
        Log.d(TAG, entry.toString());
    }
}
