/*
 * Resolves "|~ ~|" and "${}" tokens in text with TemplateUtils.resolve. Store paths are read from
 * the DataStore entries put before each test, and paths starting with a dot or "Local." read the
 * passed local data. The tests cover nested tokens, selected indexes, missing values and ${}
 * suffixes that transform the value.
 */
package app.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.action2.Data;
import app.action2.DataStore;
import app.action2.ValueStore;

/**
 * Local data and templates: "|~ ~|" and "${}" tokens resolved against the DataStore and local data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TemplateTokensTest {

    /**
     * Runs before each test, so every test sees the same three stored entries.
     */
    @Before
    public void storeData() {
        DataStore store = DataStore.getInstance();
        store.init(RuntimeEnvironment.getApplication());
        store.put("Profile", new Data("{\"name\":\"Ann\",\"key\":\"first\",\"tier\":\"gold\"}"), "no");
        store.put("Names", new Data("{\"first\":\"Alpha\"}"), "no");
        store.put("Offers", new Data("{\"offers\":[{\"id\":\"a\"},{\"id\":\"b\"}]}"), "no");
    }

    @Test
    public void barTokensReadStorePathsLocalDataAndNestedTokens() {
        // Spaces inside the bars are trimmed, so the path is just Profile.name.
        assertEquals("Hello Ann!", TemplateUtils.resolve("Hello |~ Profile.name ~|!", null));
        assertEquals("members/Ann/cards", TemplateUtils.resolve("members/|~Profile.name~|/cards", null));
        // The inner token resolves first: Profile.key gives "first", so the outer path becomes
        // Names.first, which gives "Alpha".
        assertEquals("Alpha", TemplateUtils.resolve("|~ Names.|~ Profile.key ~| ~|", null));
        // The number 2 prints as "2", not "2.0".
        assertEquals("2 x tea", TemplateUtils.resolve("|~ .qty ~| x |~ Local.name ~|",
                new Data("{\"qty\":2,\"name\":\"tea\"}")));
        // The "path:value" form sets the selected index of Offers.offers to 1, so the next lookup
        // reads the second offer, "b".
        ValueStore.getInstance().storeValue("Offers.offers[selected]:1");
        assertEquals("b", TemplateUtils.resolve("|~ Offers.offers[selected].id ~|", null));
        // A path with no stored data resolves to an empty string.
        assertEquals("", TemplateUtils.resolve("|~ Missing.value ~|", null));
        // markers that share their bar stay text
        assertEquals("a |~| b", TemplateUtils.resolve("a |~| b", null));
    }

    @Test
    public void dollarTokensAreSubstitutedWithTheirSuffixes() {
        assertEquals("Hi Ann, gold member", TemplateUtils.resolve("Hi ${Profile.name}, ${Profile.tier} member", null));
        // A suffix written right after the closing brace transforms the value. For "Ann", TOUPPER
        // gives "ANN", TOLOWER gives "ann", and STRINGLENGTH gives 3.
        assertEquals("ANN ann 3", TemplateUtils.resolve(
                "${Profile.name}.TOUPPER ${Profile.name}.TOLOWER ${Profile.name}.STRINGLENGTH", null));
        // Text without tokens comes back unchanged.
        assertEquals("no tokens", TemplateUtils.resolve("no tokens", null));
        // a local path with no local data is empty
        assertEquals("", TemplateUtils.resolve("${.qty}", null));
        // a closing brace of the JSON before a token (an action payload) ends no variable
        assertEquals("{\"a\":{},\"to\":\"Ann\"}", TemplateUtils.resolve("{\"a\":{},\"to\":\"${Profile.name}\"}", null));
    }
}
