/*
 * Every test calls the static ActionFacade command methods directly, and each command is given an
 * ActionHandler built from nothing but the action's JSON. The tests check what the commands leave
 * in the DataStore singleton by reading paths back. In these reads, a path that ends at a list
 * gives its item count, and a missing path gives "". Before each test the Offers container is
 * rewritten, because several commands reorder or edit it in place.
 */
package app.action2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.quaridor.ccmd.ui.ActionHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Local data, the data side: the list and data commands that ActionHandler hands to ActionFacade
 * (GROUPBYASARRAY, GROUPBYASMAP, FILTER, SORTBY, MANIPULATEDATA, INDEXEDITEMLOOP, SETVALUEAT,
 * REMOVEDATA), run on DataStore containers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActionFacadeTest {

    /**
     * Three offers: o1 fuel 100, o2 food 50, o3 fuel 250. Every count and order asserted below
     * follows from these values.
     */
    private static final String OFFERS = "{\"offers\":["
            + "{\"id\":\"o1\",\"category\":\"fuel\",\"points\":100},"
            + "{\"id\":\"o2\",\"category\":\"food\",\"points\":50},"
            + "{\"id\":\"o3\",\"category\":\"fuel\",\"points\":250}]}";

    private DataStore store;

    @Before
    public void storeOffers() {
        store = DataStore.getInstance();
        store.init(RuntimeEnvironment.getApplication());
        // Mode "no" is enough here, since the container is rewritten before every test.
        store.put("Offers", new Data(OFFERS), "no");
    }

    private static ActionHandler handler(String action) {
        // Only the action data is given; the three other arguments are null, so the commands
        // tested here read nothing else from the handler.
        return new ActionHandler(null, new Data(action), null, null);
    }

    private static String status(Data result) {
        return result.getString("status");
    }

    @Test
    public void groupsFiltersAndSortsLists() {
        // The source is written here as a |~ ~| template and elsewhere as a bare path; the
        // commands accept both forms.
        Data r = ActionFacade.groupByAsArray(handler(
                "{\"cmd\":\"GROUPBYASARRAY\",\"source\":\"|~ Offers.offers ~|\",\"key\":\"category\",\"target\":\"Groups.list\"}"), new Data());
        assertEquals("success", status(r));
        // Groups keep the order in which their key first appears, so fuel comes before food.
        // Inside a group the items keep source order, so fuel holds o1 and then o3.
        assertEquals("2", store.getValue("Groups.list"));
        assertEquals("fuel", store.getValue("Groups.list[0].key"));
        assertEquals("o3", store.getValue("Groups.list[0].items[1].id"));
        assertEquals("food", store.getValue("Groups.list[1].key"));

        Data byMap = new Data("{\"cmd\":\"GROUPBYASMAP\",\"source\":\"Offers.offers\",\"key\":\"category\",\"target\":\"Groups.byCategory\"}");
        // groupByAsMap takes the action's Data itself, not a handler.
        ActionFacade.groupByAsMap(byMap, new Data());
        assertEquals("2", store.getValue("Groups.byCategory.fuel"));
        assertEquals("o2", store.getValue("Groups.byCategory.food[0].id"));
        // Grouping again after the list changed leaves no group of the old list behind.
        store.put("Offers", new Data("{\"offers\":[{\"id\":\"o4\",\"category\":\"car\"}]}"), "no");
        ActionFacade.groupByAsMap(byMap, new Data());
        assertEquals("o4", store.getValue("Groups.byCategory.car[0].id"));
        // After regrouping, only car is present; the fuel group from the earlier grouping reads as
        // empty.
        assertEquals("", store.getValue("Groups.byCategory.fuel"));
        store.put("Offers", new Data(OFFERS), "no");

        // A leading dot in the condition refers to a field of the current item. Offers with points
        // of at least 100 in fuel are o1 and o3; with a bare container as target, the list is
        // stored under items.
        ActionFacade.filter(handler(
                "{\"cmd\":\"FILTER\",\"source\":\"Offers.offers\",\"condition\":\".points >= 100 && .category == 'fuel'\",\"target\":\"Rich\"}"), new Data());
        assertEquals("2", store.getValue("Rich.items"));
        assertEquals("o3", store.getValue("Rich.items[1].id"));

        // With no target, the source list is sorted in place. Descending by points gives o3 (250),
        // o1 (100), then o2 (50).
        ActionFacade.sortBy(handler(
                "{\"cmd\":\"SORTBY\",\"source\":\"Offers.offers\",\"key\":\"points\",\"ascending\":false}"), new Data());
        assertEquals("o3", store.getValue("Offers.offers[0].id"));
        assertEquals("o2", store.getValue("Offers.offers[2].id"));
        // Keys apply in order: category first puts food (o2) before fuel, and id then breaks the
        // fuel tie as o1 before o3. This holds even though the source is now in the order o3, o1,
        // o2.
        ActionFacade.sortBy(handler(
                "{\"cmd\":\"SORTBY\",\"source\":\"Offers.offers\",\"key\":\"category, id\",\"target\":\"Sorted.offers\"}"), new Data());
        assertEquals("o2", store.getValue("Sorted.offers[0].id"));
        assertEquals("o1", store.getValue("Sorted.offers[1].id"));
        // Items that all lack the first key are ordered by the next one.
        ActionFacade.sortBy(handler(
                "{\"cmd\":\"SORTBY\",\"source\":\"Offers.offers\",\"key\":\"rank,id\",\"target\":\"Ranked.offers\"}"), new Data());
        assertEquals("o1", store.getValue("Ranked.offers[0].id"));
        assertEquals("o3", store.getValue("Ranked.offers[2].id"));
    }

    @Test
    public void listsOfAnApiActionComeFromItsUnchangedResponse() {
        // The response is stored under GetOffers, and the actions below still find it when they
        // name it as GETOFFERS.
        ActionFacade.copySource("GetOffers", new Data(OFFERS));
        ActionFacade.filter(handler(
                "{\"cmd\":\"FILTER\",\"source\":\"GETOFFERS.offers\",\"condition\":\".points < 100\",\"target\":\"Cheap.offers\"}"), new Data());
        // Only o2 has fewer than 100 points.
        assertEquals("1", store.getValue("Cheap.offers"));
        ActionFacade.manipulateData(handler(
                "{\"cmd\":\"MANIPULATEDATA\",\"dataContainer\":\"GETOFFERS.offers\",\"source\":\"id\",\"key\":\"offerId\",\"target\":\"Renamed.offers\"}"), new Data());
        assertEquals("o3", store.getValue("Renamed.offers[2].offerId"));
        ActionFacade.filter(handler(
                "{\"cmd\":\"FILTER\",\"source\":\"GETOFFERS.offers\",\"condition\":\".offerId == 'o1'\",\"target\":\"Again.offers\"}"), new Data());
        // No item of GETOFFERS has offerId, so the renaming with a target wrote only to Renamed
        // and left the stored response as it was.
        assertEquals("0", store.getValue("Again.offers"));
    }

    @Test
    public void manipulateDataCopiesFieldsInEachItem() {
        // With no target, the container is edited in place. Source and key names pair by position:
        // id goes to offerId and category goes to kind.
        Data r = ActionFacade.manipulateData(handler(
                "{\"cmd\":\"MANIPULATEDATA\",\"dataContainer\":\"|~ Offers.offers ~|\",\"source\":\"id, category\",\"key\":\"offerId, kind\"}"), new Data());
        assertEquals("success", status(r));
        assertEquals("o2", store.getValue("Offers.offers[1].offerId"));
        assertEquals("food", store.getValue("Offers.offers[1].kind"));
        // The source fields stay, so each value is copied, not moved.
        assertEquals("o2", store.getValue("Offers.offers[1].id"));
        // A source name inside an earlier target name still pairs with its own target.
        ActionFacade.manipulateData(handler(
                "{\"cmd\":\"MANIPULATEDATA\",\"dataContainer\":\"Offers.offers\",\"source\":\"id,category\",\"key\":\"categoryId,group\"}"), new Data());
        assertEquals("o2", store.getValue("Offers.offers[1].categoryId"));
        assertEquals("food", store.getValue("Offers.offers[1].group"));
    }

    @Test
    public void setValueAtAndRemoveDataEditContainers() {
        // The loop data supplies the index i=1 and count=3. The target template therefore resolves
        // to Offers.offers[1].points, and the value resolves to 3.
        Data loop = new Data("{\"count\":\"3\",\"loopIndexes\":{\"i\":\"1\"}}");
        ActionFacade.setValueAt(handler(
                "{\"cmd\":\"SETVALUEAT\",\"target\":\"|~ Offers.offers[.i].points ~|\",\"value\":\"|~ .count ~|\"}"), loop, new Data());
        assertEquals("3", store.getValue("Offers.offers[1].points"));
        // A JSON object value creates the missing owner and profile objects along the target path.
        ActionFacade.setValueAt(handler(
                "{\"cmd\":\"SETVALUEAT\",\"target\":\"Cart.owner.profile\",\"value\":\"{\\\"name\\\":\\\"Ann\\\"}\"}"), null, new Data());
        assertEquals("Ann", store.getValue("Cart.owner.profile.name"));
        // A bare container name with an object value creates that container.
        ActionFacade.setValueAt(handler(
                "{\"cmd\":\"SETVALUEAT\",\"target\":\"Fresh\",\"value\":\"{\\\"a\\\":\\\"1\\\"}\"}"), null, new Data());
        assertEquals("1", store.getValue("Fresh.a"));
        // A plain-text value for a bare container name gives status failed.
        Data failed = ActionFacade.setValueAt(handler(
                "{\"cmd\":\"SETVALUEAT\",\"target\":\"Plain\",\"value\":\"text\"}"), null, new Data());
        assertEquals("failed", status(failed));

        // Removing index 0 shifts the rest down: two items remain, and o2 is now first.
        ActionFacade.removeData(handler("{\"cmd\":\"REMOVEDATA\",\"target\":\"Offers.offers[0]\"}"), null, new Data());
        assertEquals("2", store.getValue("Offers.offers"));
        assertEquals("o2", store.getValue("Offers.offers[0].id"));
        ActionFacade.removeData(handler("{\"cmd\":\"REMOVEDATA\",\"target\":\"Cart.owner.profile\"}"), null, new Data());
        assertEquals("", store.getValue("Cart.owner.profile.name"));
        ActionFacade.removeData(handler("{\"cmd\":\"REMOVEDATA\",\"target\":\"|~ Fresh ~|\"}"), null, new Data());
        // Removing a whole container, named here through a template, makes getData return null.
        assertNull(store.getData("Fresh"));
    }

    @Test
    public void indexedItemLoopRunsActionsOnEachItem() {
        // Inside the loop, the nested action's ".label" target and its "|~ .category ~|" value
        // both refer to the current item. So each offer gets its own category as its label.
        Data r = ActionFacade.indexedItemLoop(handler("{\"cmd\":\"INDEXEDITEMLOOP\",\"source\":\"Offers.offers\",\"actions\":["
                + "{\"cmd\":\"SETVALUEAT\",\"target\":\".label\",\"value\":\"|~ .category ~|\"}]}"), null, new Data());
        assertEquals("success", status(r));
        assertEquals("fuel", store.getValue("Offers.offers[0].label"));
        assertEquals("food", store.getValue("Offers.offers[1].label"));
        assertEquals("fuel", store.getValue("Offers.offers[2].label"));
    }
}
