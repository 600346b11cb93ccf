package app.tracking;

import android.content.Context;

/**
 * App-tracking consent. Android has no app-tracking permission (the content's tracking prompts
 * only report success there), so tracking counts as allowed.
 */
public final class InitFailure {

    private InitFailure() {
    }

    public static boolean isTrackingAllowed(Context context) {
        return true;
    }
}
