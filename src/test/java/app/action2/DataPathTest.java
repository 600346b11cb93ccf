/*
 * Tests Data's path reads, its writes, merge and deepReplace on the same cart JSON. A [selected]
 * path reads the index recorded in ValueStore's static selectedValues; that selection is cleared
 * after each test so it cannot carry over into another one.
 */
package app.action2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Local data: Data's dotted, indexed and [selected] paths, list writes and merging. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataPathTest {

    /**
     * qty is written as 2.0 and as 2.5 so the reads below show how whole and fractional numbers
     * come back.
     */
    private static final String CART =
            "{\"cart\":{\"items\":[{\"name\":\"tea\",\"qty\":2.0},{\"name\":\"milk\",\"qty\":2.5}],\"tags\":[\"a\",\"b\"]}}";

    @After
    public void clearSelection() {
        // selectedValues is static, so a selection stored in one test would otherwise be seen by
        // the next.
        ValueStore.selectedValues.clear();
    }

    @Test
    public void readsDottedIndexedAndSelectedPaths() {
        Data data = new Data(CART);
        assertEquals("milk", data.getValueAsString("cart.items[1].name"));
        // A whole-number double reads without a decimal, as "2" rather than "2.0", and the JSON at
        // 811 shows the same; 2.5 stays as it is.
        assertEquals("2", data.getValueAsString("cart.items[0].qty"));
        assertEquals("2.5", data.getValueAsString("cart.items[1].qty"));
        // A path ending at a list reads as its item count.
        assertEquals("2", data.getValueAsString("cart.items"));
        assertEquals("b", data.getValueAsString("cart.tags[1]"));
        // A path through a missing object reads as "" rather than failing.
        assertEquals("", data.getValueAsString("cart.missing.name"));
        assertEquals("{\"name\":\"tea\",\"qty\":2}", data.getJsonString("cart.items[0]"));

        // No selection stored yet: the [selected] path reads nothing.
        assertEquals("", data.getValueAsString("cart.items[selected].name"));
        // The stored value takes the form "list[selected]:index", so the selection for cart.items
        // becomes index 1.
        ValueStore.getInstance().storeValue("cart.items[selected]:1");
        assertEquals("milk", data.getValueAsString("cart.items[selected].name"));
        assertEquals("milk", data.getDataListAtPath("cart.items").get(1).getString("name"));
    }

    @Test
    public void writesCreateMissingObjectsAndReplaceNestedLists() {
        Data data = new Data(CART);
        // The owner object does not exist yet; the write creates it.
        data.setString("cart.owner.name", "Ann");
        assertEquals("Ann", data.getValueAsString("cart.owner.name"));
        data.setString("cart.items[1].name", "oat milk");
        assertEquals("oat milk", data.getValueAsString("cart.items[1].name"));

        Data bread = new Data("{\"name\":\"bread\"}");
        // The list is replaced as a whole, so its count drops from 2 to 1.
        data.setListAtPath("cart.items", Collections.singletonList(bread));
        assertEquals("1", data.getValueAsString("cart.items"));
        assertEquals("bread", data.getValueAsString("cart.items[0].name"));
        // The list was written at its nested path; no top-level items key appears.
        assertFalse(data.has("items"));
    }

    @Test
    public void mergeJoinsObjectsExtendsListsAndReplaceSwapsThem() {
        Data target = new Data(CART);
        Data source = new Data("{\"cart\":{\"tags\":[\"c\"],\"total\":4},\"user\":{\"id\":\"7\"}}");
        // merge appends to lists (tags a, b, then c gives 3), adds new keys (total, user), and
        // keeps keys the source lacks (items still has 2).
        assertTrue(target.merge(source));
        assertEquals("3", target.getValueAsString("cart.tags"));
        assertEquals("c", target.getValueAsString("cart.tags[2]"));
        assertEquals("4", target.getValueAsString("cart.total"));
        assertEquals("2", target.getValueAsString("cart.items"));
        assertEquals("7", target.getValueAsString("user.id"));

        Data replaced = new Data(CART);
        // deepReplace swaps a list for the source's list (tags becomes 1) and still keeps keys the
        // source lacks.
        assertTrue(replaced.deepReplace(new Data("{\"cart\":{\"tags\":[\"c\"]}}")));
        assertEquals("1", replaced.getValueAsString("cart.tags"));
        assertEquals("2", replaced.getValueAsString("cart.items"));
    }
}
