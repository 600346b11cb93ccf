package app.log;

/**
 * Records domain events (such as "EligibilityVerified") to the app's log.
 */
public final class EventRecorder {

    private static final String TAG = "EventRecorder";

    private EventRecorder() {
    }

    public static void record(String event) {
        Logger.i(TAG, "event: " + event);
    }
}
