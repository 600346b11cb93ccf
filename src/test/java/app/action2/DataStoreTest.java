/*
 * Each test first calls init on the DataStore singleton with the test application. The tests then
 * check four things. init records SystemData, including a launch count that goes up with every
 * init. A container's storage mode decides whether it survives clearPageKeys and clearCache.
 * SessionData is read through the Internal_SessionData container and drops an entry that carries
 * an expiry. Changes are sent as a local broadcast whose dataContainer extra names the container,
 * but only while broadcasts are enabled.
 */
package app.action2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.data.TemplateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Local data: DataStore containers by storage mode, path reads and the data-changed broadcast. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataStoreTest {

    private DataStore store;

    @Before
    public void initStore() {
        store = DataStore.getInstance();
        store.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void initRecordsSystemDataAndAssetsOpen() {
        Data system = store.getData("SystemData");
        assertEquals("android", system.getString("os"));
        assertEquals("1", system.getValueAsString("totalAppLaunchCount"));
        store.init(RuntimeEnvironment.getApplication());
        assertEquals("2", store.getData("SystemData").getValueAsString("totalAppLaunchCount"));
        // Assets open through TemplateUtils' reflective call; a missing one reads as null.
        Context context = RuntimeEnvironment.getApplication();
        // readAssetFile returns the asset's text, which is parsed here as Data.
        assertTrue(new Data(TemplateUtils.readAssetFile("ApiActions.json", context)).has("SUBMITLOGIN"));
        assertNull(TemplateUtils.readAssetFile("Missing.json", context));
    }

    @Test
    public void modesDecideWhatOutlivesTheCache() {
        store.put("ModeNo", new Data("{\"v\":\"no\"}"), "no");
        store.put("ModePersist", new Data("{\"v\":\"persist\"}"), "persist");
        store.put("ModeSecure", new Data("{\"v\":\"secure\"}"), "secure");
        store.put("ModePage", new Data("{\"v\":\"page\"}"), "page");

        store.clearPageKeys();
        assertNull(store.getData("ModePage"));
        assertEquals("no", store.getValue("ModeNo.v"));

        store.clearCache();
        assertNull(store.getData("ModeNo"));
        assertEquals("persist", store.getValue("ModePersist.v"));
        assertEquals("secure", store.getValue("ModeSecure.v"));

        // putDefault keeps the mode first recorded for the key.
        store.putDefault("ModePersist", new Data("{\"v\":\"again\"}"));
        store.clearCache();
        // The new value replaced the old one and still survived clearCache, so the key kept its
        // persist mode even though putDefault was given no mode.
        assertEquals("again", store.getValue("ModePersist.v"));
    }

    @Test
    public void listsAndSelectedPathsReadThroughTheContainer() {
        store.put("Offers", new Data("{\"offers\":[{\"id\":\"a\"},{\"id\":\"b\"}]}"), "no");
        assertEquals(2, store.getList("Offers.offers").size());
        assertEquals("b", store.getValue("Offers.offers[1].id"));
        ValueStore.getInstance().storeValue("Offers.offers[selected]:1");
        // expandSelected rewrites the ${selected} segment as the stored index in brackets, and
        // getValue reads through that expansion.
        assertEquals("Offers.offers[1].id", ValueStore.getInstance().expandSelected("Offers.offers.${selected}.id"));
        assertEquals("b", store.getValue("Offers.offers.${selected}.id"));
        assertEquals("", store.getValue("Missing.offers"));
    }

    @Test
    public void sessionValuesExpire() {
        Data session = new Data();
        session.putData("token", new Data("{\"value\":\"t1\"}"));
        session.putData("old", new Data("{\"value\":\"t0\",\"expiry\":\"1000\"}"));
        store.put("Internal_SessionData", session, "no");
        // The container is stored as Internal_SessionData but read under the name SessionData.
        assertEquals("t1", store.getValue("SessionData.token"));
        // The entry with an expiry of 1000 reads as "", and afterwards it is gone from the stored
        // container as well.
        assertEquals("", store.getValue("SessionData.old"));
        assertNull(store.getData("Internal_SessionData").getData("old"));
    }

    @Test
    public void changesAreBroadcastOnceEnabled() {
        final List<String> changed = new ArrayList<>();
        Context context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                changed.add(intent.getStringExtra("dataContainer"));
            }
        }, new IntentFilter("com.quaridor.ccmd.data.action.DATA_CHANGED"));

        // While broadcasts are disabled, a put sends nothing, even after the main looper has run.
        store.disableBroadcasts();
        store.put("Cart", new Data("{\"n\":1}"), "no");
        // The broadcasts go through the main looper, so it is idled before anything is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, changed.size());

        store.enableBroadcasts();
        // This put is on Internal_Cart, but the broadcast names Cart.
        store.put("Internal_Cart", new Data("{\"n\":1}"), "no");
        // invalidate on the path Profile.name broadcasts its container, Profile, and removes that
        // container.
        store.invalidate("Profile.name", "no");
        shadowOf(Looper.getMainLooper()).idle();
        // One broadcast each for the put and the invalidate, in call order.
        assertEquals(2, changed.size());
        assertEquals("Cart", changed.get(0));
        assertEquals("Profile", changed.get(1));
        assertNull(store.getData("Profile"));
        assertNotNull(store.getData("Cart"));
    }
}
