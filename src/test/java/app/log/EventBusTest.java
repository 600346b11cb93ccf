/*
 * Checks EventBus delivery. Callbacks are attached to an event name by subscribe, register or
 * enqueue. A post made off the main thread runs them only once the main looper is idled. The
 * assertions expect neither a second post of that name nor a post of an unsubscribed name to run
 * anything.
 */
package app.log;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Flow control: a posted event runs its subscribers once, on the main thread. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventBusTest {

    @Test
    public void postRunsEachSubscriberOnceOnTheMainThread() throws Exception {
        final List<String> ran = new ArrayList<>();
        EventBus.subscribe("OffersDataAvailable", () -> ran.add("replaced"));
        EventBus.register("OffersDataAvailable", () -> ran.add("registered"));
        // Only "registered" and "queued" are expected to run for this name; the subscribed
        // callback is not.
        EventBus.enqueue("OffersDataAvailable", () -> ran.add("queued"));
        EventBus.post("OtherEvent");
        assertEquals(0, ran.size());

        Thread poster = new Thread(() -> EventBus.post("OffersDataAvailable"));
        poster.start();
        poster.join();
        // The post came from another thread, so nothing has run before the main looper is idled.
        assertEquals(0, ran.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[registered, queued]", ran.toString());

        // This post runs on the main thread, yet the count stays at 2, so the callbacks do not run
        // a second time.
        EventBus.post("OffersDataAvailable");
        assertEquals(2, ran.size());

        EventBus.subscribe("Dropped", () -> ran.add("dropped"));
        EventBus.unsubscribe("Dropped");
        EventBus.post("Dropped");
        assertEquals(2, ran.size());
    }
}
