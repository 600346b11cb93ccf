package app.perf;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

/**
 * Creates the app's performance traces; callers start and stop them.
 */
public class PerformanceTracer {

    private static final PerformanceTracer instance = new PerformanceTracer();

    public static PerformanceTracer getInstance() {
        return instance;
    }

    /**
     * A new trace under the name, not started yet.
     */
    public Trace createTrace(String name) {
        return FirebasePerformance.getInstance().newTrace(name);
    }
}
