package app.log;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Named one-shot events. A callback registered under a name runs once, on the main thread, the
 * next time that name is posted. {@link #register} keeps one callback a name (a new one replaces
 * the old), {@link #enqueue} and {@link #post(String, ActionCallback)} add to the name's queue.
 */
public final class EventBus {

    private static final Map<String, ActionCallback> registered = new HashMap<>();
    private static final Map<String, List<ActionCallback>> queued = new HashMap<>();

    private EventBus() {
    }

    public static synchronized void register(String name, ActionCallback callback) {
        registered.put(name, callback);
    }

    public static void subscribe(String name, ActionCallback callback) {
        register(name, callback);
    }

    public static synchronized void enqueue(String name, ActionCallback callback) {
        List<ActionCallback> list = queued.get(name);
        if (list == null) {
            list = new ArrayList<>();
            queued.put(name, list);
        }
        list.add(callback);
    }

    public static void post(String name, ActionCallback callback) {
        enqueue(name, callback);
    }

    public static synchronized void unregister(String name) {
        registered.remove(name);
        queued.remove(name);
    }

    public static void unsubscribe(String name) {
        unregister(name);
    }

    /**
     * Settles the event without running it: the callbacks still waiting under the name are
     * dropped (RedeemPointsHandler settles the other outcome's listener this way once one
     * outcome has run).
     */
    public static void publish(String name) {
        unregister(name);
    }

    /** Runs, once, every callback waiting under the name. */
    public static void post(String name) {
        final List<ActionCallback> due = new ArrayList<>();
        synchronized (EventBus.class) {
            ActionCallback one = registered.remove(name);
            if (one != null) {
                due.add(one);
            }
            List<ActionCallback> list = queued.remove(name);
            if (list != null) {
                due.addAll(list);
            }
        }
        if (due.isEmpty()) {
            return;
        }
        Runnable run = () -> {
            for (ActionCallback callback : due) {
                callback.execute();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            new Handler(Looper.getMainLooper()).post(run);
        }
    }
}
