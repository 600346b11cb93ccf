package lifecycle;

import android.content.Context;

import app.member.ScreenTracker;

/**
 * Records each time the app's main screen is resumed, returning from the background, a dialog or
 * another activity alike (app.member.ActivityTracker records the app-wide foreground changes).
 */
public class ForegroundTracker {

    public static void onResume(Context context) {
        ScreenTracker.getInstance().trackEvent("AppResume", null);
    }
}
