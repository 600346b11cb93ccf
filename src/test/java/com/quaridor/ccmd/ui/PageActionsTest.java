package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.quaridor.ccmd.AppHost;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

import app.action.ActionDispatcher;
import app.action2.ContentRegistry;
import app.action2.Data;
import app.action2.DataStore;
import app.member.ApiLoads;

/**
 * Navigation and popups, component state, animations, flow control and local data:
 * the elements of the content's ActionsDemo page, opened from HomeRewards' "More" page, run their
 * actions through ActionHandler; a few actions more run as one of the page's own actions would.
 */
public class PageActionsTest extends ApiLoads {
    private AppHost app;

    @Before
    public void openActionsPage() throws Exception {
        app = AppHost.logIn("alex.rivera@example.com", "Passw0rd1").tap("MoreButton", "MoreActionsDemoButton");
        app.waitFor(() -> app.findByTag("ActionsNote") != null);
    }

    /** Runs the action as an action of the page element runs, and lets the app settle. */
    private ActionHandler run(String action) {
        ActionHandler handler = start(action);
        app.settle();
        return handler;
    }

    private ActionHandler start(String action) {
        BaseElement page = ContentRegistry.getInstance().getComponent("ActionsDemo", null, app.ccmdActivity());
        ActionHandler handler = new ActionHandler(page, new Data(action), app.ccmdActivity(), null);
        handler.execute(null);
        return handler;
    }

    private BaseElement element(String name) {
        return ContentRegistry.getInstance().getComponent("ActionsDemo", null, app.ccmdActivity()).findComponent(name, null);
    }

    private View view(String tag) {
        return app.activity().getWindow().getDecorView().findViewWithTag(tag);
    }

    private String text(String tag) {
        View view = view(tag);
        while (!(view instanceof TextView)) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        return ((TextView) view).getText().toString();
    }

    private static ViewPager pager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewPager found = pager(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void click(String text) {
        app.click(app.findByText(text));
    }

    /**
     * Navigation and popups: a custom popup opens and closes (its button, the back key), a system
     * popup and the app-review session popup show, CLEARSTALLEDCATEGORY opens a fresh page, BACK
     * goes back, and after CLEARPAGESTACK the back key leaves the app.
     */
    @Test
    public void navigationAndPopups() {
        click("Open popup");
        assertTrue(app.texts().contains("Popup text"));
        click("Close");
        assertFalse(app.texts().contains("Popup text"));

        click("Open popup");
        app.ccmdActivity().onBackPressed();
        app.settle();
        assertFalse(app.texts().contains("Popup text"));
        assertNotNull(app.findByTag("ActionsNote"));

        click("Show message");
        DialogFragment message = (DialogFragment) app.ccmdActivity().getSupportFragmentManager().findFragmentByTag("SHOWSYSTEMPOPUP");
        assertEquals("Saved", ((TextView) message.getDialog().findViewById(android.R.id.message)).getText().toString());
        message.dismiss();

        assertEquals("success", run("{\"cmd\":\"OPENAPPREVIEW\",\"target\":\"ActionsPopup\"}").getLabel());
        assertTrue(app.texts().contains("Popup text"));
        app.ccmdActivity().onBackPressed();
        app.settle();
        assertFalse(app.texts().contains("Popup text"));

        click("Change");
        click("Back");
        assertNotNull(app.findByTag("MoreActionsDemoButton"));

        run("{\"cmd\":\"CLEARSTALLEDCATEGORY\",\"target\":\"ActionsDemo\"}");
        assertEquals("Hello", text("ActionsNote"));
        run("{\"cmd\":\"CLEARPAGESTACK\"}");
        app.ccmdActivity().onBackPressed();
        assertTrue(app.activity().isFinishing());
    }

    /**
     * Component state: SET, HIDE/SHOW/COLLAPSE, DISABLE/ENABLE, the password mask, selection, tabs
     * and focus.
     */
    @Test
    public void componentState() {
        EditText pin = (EditText) view("ActionsPin");
        assertNotNull(pin.getTransformationMethod());
        click("Change");

        assertEquals("Changed", text("ActionsNote"));
        assertEquals(View.INVISIBLE, view("ActionsCount").getVisibility());
        assertFalse(pin.isEnabled());
        assertNull(pin.getTransformationMethod());
        assertTrue(element("ActionsSwitch").isSelected());

        run("{\"cmd\":\"SHOW\",\"target\":\"ActionsCount\"}");
        assertEquals(View.VISIBLE, view("ActionsCount").getVisibility());
        run("{\"cmd\":\"COLLAPSE\",\"target\":\"ActionsCount\"}");
        assertEquals(View.GONE, view("ActionsCount").getVisibility());
        run("{\"cmd\":\"ENABLE\",\"target\":\"ActionsPin\"}");
        run("{\"cmd\":\"GETFOCUS\",\"target\":\"ActionsPin\"}");
        assertTrue(pin.isEnabled() && pin.hasFocus());
        run("{\"cmd\":\"DESELECT\",\"target\":\"ActionsSwitch\"}");
        assertFalse(element("ActionsSwitch").isSelected());
        run("{\"cmd\":\"SELECT\",\"target\":\"ActionsSwitch\"}");
        assertTrue(element("ActionsSwitch").isSelected());

        assertEquals("failed", run("{\"cmd\":\"SHOW\",\"target\":\"NoSuchElement\"}").getLabel());
        run("{\"cmd\":\"SELECTTAB\",\"target\":\"ActionsTabs\",\"value\":\"1\"}");
        assertEquals(1, pager(view("ActionsTabs")).getCurrentItem());
        assertEquals("failed", run("{\"cmd\":\"SELECTTAB\",\"target\":\"ActionsNote\",\"value\":\"1\"}").getLabel());
    }

    /**
     * Animations: a counter runs up to its end value; a tapped progress bar counts down to what
     * remains, fills from nothing and moves its marker by its share; zoom effects start on the
     * target's view, and a running ZOOMINOUT is marked until it is over.
     */
    @Test
    public void animations() {
        click("Count");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.settle();
        assertEquals("1,250", text("ActionsCount"));

        BaseElement progress = element("ActionsProgress");
        ActionDispatcher.onEvent(progress, "CLICK", app.ccmdActivity(), progress.getComponentView().getView());
        View bar = ((ScalableComponent) progress).getInnerView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.settle();
        assertEquals("70", text("ActionsCount"));
        // the bar grew from its left edge to its full width
        assertTrue(bar.isPivotSet() && bar.getPivotX() == 0 && bar.getScaleX() == 1);
        // the marker moves 30 % of the way its parent leaves it
        View marker = view("ActionsMarker");
        assertEquals((((View) marker.getParent()).getWidth() - marker.getWidth()) * 0.3f, marker.getX(), 0.5f);

        BaseElement note = element("ActionsNote");
        start("{\"cmd\":\"ANIMATE\",\"target\":\"ActionsNote\",\"targetEffect\":\"ZOOMIN\"}");
        assertNotNull(note.getComponentView().getView().getAnimation());
        start("{\"cmd\":\"ANIMATE\",\"target\":\"ActionsNote\",\"targetEffect\":\"ZOOMOUT\"}");
        assertNotNull(note.getComponentView().getView().getAnimation());
        start("{\"cmd\":\"ANIMATE\",\"target\":\"ActionsNote\",\"targetEffect\":\"ZOOMINOUT\"}");
        assertEquals("Started", note.getExtraTag());
        app.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Completed", note.getExtraTag());
    }

    /**
     * Flow control: SWITCH takes the first case that holds, SYNC stops at a failed action, TIMER
     * fires later.
     */
    @Test
    public void flowControl() {
        click("Check");
        assertEquals("Member", text("ActionsNote"));

        ActionHandler sync = run("{\"cmd\":\"SYNC\",\"syncActions\":[{\"cmd\":\"SWITCH\",\"cases\":[{\"condition\":\"false\","
                + "\"actions\":[]}]},{\"cmd\":\"SET\",\"target\":\"ActionsNote\",\"property\":\"value\",\"value\":\"Reached\"}]}");
        assertEquals("failed", sync.getLabel());
        assertEquals("Member", text("ActionsNote"));

        click("Save");
        click("Check");
        assertEquals("Gold", text("ActionsNote"));

        click("Remind me");
        assertEquals("Gold", text("ActionsNote"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Reminder", text("ActionsNote"));
    }

    /**
     * Local data: SETDATA, SORTBY and FILTERFIRSTMATCH store data that a |~ ~| token of a SET
     * shows; MAPDATA stores the first item holding a key under its container.
     */
    @Test
    public void localData() {
        click("Save");

        assertEquals("Wash card, Fuel card", text("ActionsNote"));
        assertEquals("gold", DataStore.getInstance().getData("ActionsData").getString("level"));
        assertEquals("Fuel card", DataStore.getInstance().getValue("ActionsFirst.points.name"));
    }
}
