/*
 * Evaluates expressions with app.data.Binding. Evaluating with a Data argument returns text, while
 * the two-argument constructor followed by evaluate() returns a boolean. Paths starting with a dot
 * or "Local." read the passed data, and other paths read the DataStore.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.action2.Data;
import app.action2.DataStore;

/**
 * Local data and templates: expressions inside "|~ ~|" tokens and FILTER/SWITCH conditions, by
 * app.data.Binding.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BindingTest {

    @Test
    public void arithmeticFollowsPrecedenceAndParentheses() {
        // Multiplication binds tighter than addition: 3 * 4 = 12, then 2 + 12 = 14.
        assertEquals("14", new Binding("2 + 3 * 4").evaluate((Data) null));
        assertEquals("20", new Binding("(2 + 3) * 4").evaluate((Data) null));
        // Division is not integer division, so 10 / 4 gives 2.5 rather than 2.
        assertEquals("2.5", new Binding("10 / 4").evaluate((Data) null));
        // Dividing by zero yields an empty string instead of an error or infinity.
        assertEquals("", new Binding("1 / 0").evaluate((Data) null));
        assertEquals("ab", new Binding("'a' + 'b'").evaluate((Data) null));
    }

    @Test
    public void comparisonsAndLogicOverStoreAndLocalValues() {
        DataStore.getInstance().init(RuntimeEnvironment.getApplication());
        DataStore.getInstance().put("Cart", new Data("{\"count\":10,\"tier\":\"gold\"}"), "no");
        Data item = new Data("{\"qty\":9,\"active\":false}");

        assertEquals("true", new Binding("Cart.count > 9").evaluate((Data) null));
        // Strings compare alphabetically, and "gold" sorts after "apple".
        assertEquals("false", new Binding("Cart.tier < 'apple'").evaluate((Data) null));
        assertTrue(new Binding("Cart.count >= 2 && Cart.tier == 'gold'", null).evaluate());
        assertFalse(new Binding("Cart.count < 2 || Cart.tier != 'gold'", null).evaluate());
        // The leading dot reads the local item: active is false, so its negation is true, and qty
        // 9 equals 9.0 numerically.
        assertTrue(new Binding("! .active && .qty == 9.0", item).evaluate());
        // Local and store values can be compared directly: 9 >= 10 is false.
        assertFalse(new Binding(".qty >= Cart.count", item).evaluate());
        // FORMAT_CURRENCY turns the text 1234.5 into "$1,234.50", adding the dollar sign, a
        // thousands separator and two decimals.
        assertEquals("$1,234.50", new Binding("Local.amount FORMAT_CURRENCY").evaluate(new Data("{\"amount\":\"1234.5\"}")));
    }
}
