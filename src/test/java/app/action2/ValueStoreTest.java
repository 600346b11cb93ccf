/*
 * Drives the "[selected]" index of a three-item list held in DataStore through
 * ValueStore.applyOperation. The test checks that increment, decrement and set return true and
 * move the index only when the result lands inside the list; otherwise they return false. A
 * registered ChangeListener collects every selection key it is told about. Removing values by name
 * then clears the index.
 */
package app.action2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Local data, SELECTBINDINGINDEX: the "[selected]" index of a bound list and its listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ValueStoreTest {

    @Test
    public void selectionMovesOnlyWithinTheList() {
        DataStore.getInstance().init(RuntimeEnvironment.getApplication());
        DataStore.getInstance().put("Cards", new Data("{\"cards\":[{\"n\":\"a\"},{\"n\":\"b\"},{\"n\":\"c\"}]}"), "no");
        final List<String> told = new ArrayList<>();
        ValueStore values = ValueStore.getInstance();
        values.addListener(new ChangeListener() {
            @Override
            public void onMessage(String dataContainer) {
            }

            @Override
            public void onPageLoaded(String selectionKey) {
                // Only onPageLoaded records anything, so told counts the selection changes that
                // were announced.
                told.add(selectionKey);
            }
        });

        // The index starts at 0, so adding 3 gives 3, which is past the last index 2 of the three
        // cards.
        assertFalse(values.applyOperation("increment", "3", "Cards.cards"));
        // 0 + 1 = 1 is inside the list, so the move is accepted.
        assertTrue(values.applyOperation("increment", "1", "Cards.cards"));
        assertEquals("1", values.getValueString("Cards.cards[selected]"));
        assertTrue(values.applyOperation("increment", "1", "Cards.cards"));
        // 2 + 1 = 3 is out of range again. Below, 2 - 3 = -1 is also rejected, and so are a
        // non-numeric set value and a list that was never stored.
        assertFalse(values.applyOperation("increment", "1", "Cards.cards"));
        assertFalse(values.applyOperation("decrement", "3", "Cards.cards"));
        assertFalse(values.applyOperation("set", "x", "Cards.cards"));
        assertFalse(values.applyOperation("set", "0", "Empty.list"));
        // After the failed operations the index is still 2, which reads the third card.
        assertEquals("c", DataStore.getInstance().getValue("Cards.cards[selected].n"));
        assertTrue(values.applyOperation("decrement", "2", "Cards.cards"));
        assertEquals("a", DataStore.getInstance().getValue("Cards.cards[selected].n"));
        // Three operations succeeded (two increments and this decrement), and each one told the
        // listener once.
        assertEquals(3, told.size());
        assertEquals("Cards.cards[selected]", told.get(0));

        values.removeValuesContaining("Cards");
        assertEquals("", values.getValueString("Cards.cards[selected]"));
        values.restore();
    }
}
