package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.quaridor.ccmd.AppHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.action2.ContentRegistry;
import app.action2.Data;
import app.action2.DataStore;
import app.fonts.CircleProgressView;
import app.fonts.FontCache;
import app.log.ColorUnderlineSpan;
import app.member.ApiLoads;

/**
 * Page rendering of every element type, the Web element, and lists, paging and tabs: the content's
 * Ui* pages, opened from HomeRewards' "More" page by a logged-in member, then measured and drawn.
 */
public class ElementPagesTest extends ApiLoads {
    private AppHost app;

    /** Runs the action as an element's action runs it, then waits until the app is quiet. */
    private void run(String action) {
        new ActionHandler(null, new Data(action), app.ccmdActivity(), null).execute(null);
        app.settle();
    }

    /**
     * Logs in, opens the content's page from HomeRewards' "More" page and waits for the element on
     * it.
     */
    private void open(String page, String element) {
        app = AppHost.logIn("alex.rivera@example.com", "Passw0rd1").tap("MoreButton", "More" + page + "Button");
        app.waitFor(() -> app.findByTag(element) != null);
    }

    private View shown(String tag) {
        View view = app.findByTag(tag);
        assertNotNull(tag + " not on screen; texts " + app.texts(), view);
        assertTrue(tag + " has no size", view.getWidth() > 0 && view.getHeight() > 0);
        return view;
    }

    private String text(String tag) {
        return find(shown(tag), TextView.class).getText().toString();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int[] at(View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        return xy;
    }

    /** Draws the whole screen, as the display would. */
    private void draw() {
        View decor = app.activity().getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Page rendering: each container kind lays out a label, a button, an input and a toggle; tabs
     * switch.
     */
    @Test
    public void containersShowLabelButtonInputAndToggle() {
        open("UiContainers", "UiVLabel");

        for (String p : new String[]{"UiV", "UiH", "UiO", "UiT"}) {
            assertEquals(p + " label", text(p + "Label"));
            assertEquals(p + " button", ((Button) shown(p + "Button")).getText().toString());
            assertEquals(p + " input", ((EditText) shown(p + "Input")).getHint().toString());
            assertTrue(((SwitchCompat) shown(p + "Toggle")).isChecked());
        }
        // A vertical container stacks its children, a horizontal one lines them up and an
        // overlay puts them on top of each other.
        assertTrue(at(shown("UiVButton"))[1] > at(shown("UiVLabel"))[1]);
        assertEquals(at(shown("UiVButton"))[0], at(shown("UiVLabel"))[0]);
        assertTrue(at(shown("UiHButton"))[0] > at(shown("UiHLabel"))[0]);
        assertEquals(at(shown("UiHButton"))[1], at(shown("UiHLabel"))[1]);
        assertEquals(at(shown("UiOButton"))[0], at(shown("UiOLabel"))[0]);
        assertEquals(at(shown("UiOButton"))[1], at(shown("UiOLabel"))[1]);
        draw();

        // A tap on the second tab of the header selects it and shows its page.
        assertNull(app.findByTag("UiT2Label"));
        app.click(find(shown("UiTab1Name"), TextView.class));
        app.waitFor(() -> app.findByTag("UiT2Label") != null);
        assertEquals("Second page", text("UiT2Label"));
        assertNotNull(app.findByTag("UiTab1Selected"));
        assertNull(app.findByTag("UiTab1Name"));
    }

    /**
     * Page rendering: the other element types are built, measured and drawn: punches, the three
     * progress kinds, a label with markup, images from each source, a date picker, a split view and
     * both kinds of reference.
     */
    @Test
    public void everyElementTypeIsBuiltMeasuredAndDrawn() {
        open("UiElements", "UiDynRef");
        BaseElement page = ContentRegistry.getInstance().getComponent("UiElements", null, app.ccmdActivity());

        // Eight of the twelve punches (two rows of six) are shown.
        int punches = 0;
        for (int i = 1; i <= 12; i++) {
            punches += app.findByTag("Punch" + (i <= 6 ? 20 + i : 24 + i)) != null ? 1 : 0;
        }
        assertEquals(8, punches);
        ScalableComponent bar = (ScalableComponent) page.findComponent("UiBar", new HashSet<>());
        View track = (View) bar.getInnerView().getParent();
        assertEquals(0.4f, bar.getInnerView().getWidth() / (float) track.getWidth(), 0.02f);
        assertEquals(5, ((ViewGroup) shown("UiSteps")).getChildCount());
        assertNotNull(find(shown("UiRing"), CircleProgressView.class));

        // The label's markup, its style from the settings ("Brand": red text 0-7), underline and font.
        TextView label = find(shown("UiMarkup"), TextView.class);
        Spanned markup = (Spanned) label.getText();
        assertEquals("Earn double points", markup.toString());
        StyleSpan bold = markup.getSpans(0, markup.length(), StyleSpan.class)[0];
        assertEquals("double", markup.subSequence(markup.getSpanStart(bold), markup.getSpanEnd(bold)).toString());
        ForegroundColorSpan brand = markup.getSpans(0, markup.length(), ForegroundColorSpan.class)[0];
        assertEquals(0xFFDD1D21, brand.getForegroundColor());
        assertEquals(7, markup.getSpanEnd(brand));
        assertEquals(markup.length(), markup.getSpanEnd(markup.getSpans(0, markup.length(), ColorUnderlineSpan.class)[0]));
        assertSame(FontCache.typefaces.get("OPENSANS-BOLD"), label.getTypeface());

        // CDN and URL images arrive through Picasso from the stand-in's image CDN: its placeholder
        // logo, solid yellow.
        for (String tag : new String[]{"UiCdnImage", "UiUrlImage"}) {
            ImageView image = (ImageView) shown(tag);
            try {
                app.waitFor(() -> image.getDrawable() != null);
            } catch (AssertionError e) {
                throw new AssertionError(tag + ": no image arrived", e);
            }
            Bitmap logo = ((BitmapDrawable) image.getDrawable()).getBitmap();
            assertEquals(tag, 0xFFFBCE07, logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2));
        }
        // A local image names a drawable as "@drawable/<name>", which Robolectric's getIdentifier
        // does not read (a device does), so it shows nothing here; the art that the punches (as
        // PunchesContainer numbers them), the page and the map name is there.
        shown("UiLocalImage");
        Resources res = app.activity().getResources();
        for (String art : new String[]{"btn_recenter", "map_pin", "punch_1", "punch_12", "punched_1", "punched_12"}) {
            assertTrue(art, res.getIdentifier(art, "drawable", app.activity().getPackageName()) != 0);
        }
        // A QR code is drawn square, at the image's size in dp.
        Bitmap qr = ((BitmapDrawable) ((ImageView) shown("UiQrImage")).getDrawable()).getBitmap();
        assertEquals(Math.round(40 * res.getDisplayMetrics().density), qr.getWidth());
        assertEquals(qr.getWidth(), qr.getHeight());
        assertEquals("04/05/1990", ((EditText) shown("UiBirthday")).getText().toString());
        shown("UiSplit");
        assertEquals(2, app.texts().stream().filter("Card text"::equals).count());
        draw();
    }

    /**
     * Web element: a Web element loads its URL or its base64 HTML; a message the page posts through
     * the JS bridge runs the element's CALLBACK actions; a link in the app's scheme opens its page,
     * a store link goes to the store; the page gets the location once the app holds the permission.
     */
    @Test
    public void webElementLoadsBridgesLinksAndLocation() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        open("UiWeb", "UiWebMessage");
        WebView web = (WebView) app.findByTag("UiWebPage");
        ShadowWebView shadow = shadowOf(web);
        // WebView hands its frame to the WebView provider, which Robolectric lacks: its measured
        // size is checked instead.
        assertTrue(web.getMeasuredWidth() > 0 && web.getMeasuredHeight() > 0);
        assertEquals("https://example.com/offers", shadow.getLastLoadedUrl());
        assertEquals("PGgxPldlbGNvbWU8L2gxPg==", shadowOf((WebView) app.findByTag("UiWebHtml")).getLastLoadData().data);

        // The bridge is called on the WebView's JavaBridge thread.
        Thread bridge = new Thread(() -> ((WebViewComponent.JsBridge) shadow.getJavascriptInterface("Android"))
                .receiveMessage("\"Offer activated\""));
        bridge.start();
        bridge.join();
        app.waitFor(() -> "Offer activated".equals(text("UiWebMessage")));

        List<Object> answers = new ArrayList<>();
        shadow.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                (origin, allow, retain) -> answers.add(List.of(origin, allow, retain)));
        assertEquals(List.of(List.of("https://example.com", true, false)), answers);

        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/next"));
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://play.google.com/store/apps/details?id=x"));
        app.settle();
        assertEquals("play.google.com", app.handedOff().get(app.handedOff().size() - 1).getData().getHost());
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "ccmd://app/UiLists"));
        app.waitFor(() -> app.findByTag("UiList") != null);
    }

    /**
     * Lists and paging: lists bound to a DataStore container (a list with a top padding, an
     * overlay, a snapping carousel, tabs), filled from the retailer's offers as the page loads,
     * show one row (tab) per item; the lists follow the container when it changes.
     */
    @Test
    public void boundListsFollowTheirDataStoreContainer() {
        open("UiLists", "UiList");
        app.waitFor(() -> !titles("UiList").isEmpty());
        List<String> offers = new ArrayList<>();
        for (Data offer : DataStore.getInstance().getData("RetailerOffersData").getDataList("offers")) {
            offers.add(offer.getString("name"));
        }
        List<String> rows = titles("UiList");
        assertEquals(offers.subList(0, rows.size()), rows);
        assertEquals(offers.size(), ((RecyclerView) shown("UiList")).getAdapter().getItemCount());
        assertEquals(offers, titles("UiStack"));
        // The carousel shows one card at a time, the first one at its left edge.
        assertEquals(offers.subList(0, 1), titles("UiCarousel"));
        assertEquals(offers.size(), ((RecyclerView) shown("UiCarousel")).getAdapter().getItemCount());
        assertEquals(at(shown("UiCarousel"))[0], at(shown("UiCarouselTitle"))[0]);
        assertEquals(offers.subList(0, 1), titles("UiTabs"));
        assertEquals(offers.size(), find(shown("UiTabs"), ViewPager.class).getAdapter().getCount());
        int firstRowTop = at(shown("UiListTitle"))[1];
        draw();

        DataStore.getInstance().put("RetailerOffersData", new Data("{\"offers\":[{\"name\":\"X\"},{\"name\":\"Y\"},{\"name\":\"Z\"}]}"), "no");
        app.settle();
        assertEquals(List.of("X", "Y", "Z"), titles("UiList"));
        assertEquals(List.of("X", "Y", "Z"), titles("UiStack"));
        assertEquals(List.of("X"), titles("UiCarousel"));
        assertEquals(3, ((RecyclerView) shown("UiCarousel")).getAdapter().getItemCount());
        assertEquals(firstRowTop, at(shown("UiListTitle"))[1]);
    }

    /**
     * Paging: a list scrolled to its end loads the next page of its API data (loadMore),
     * a GETMOREDATA button the page after; the list shows the rows of all pages.
     */
    @Test
    public void listLoadsNextPagesOnScrollAndGetMoreData() {
        open("UiHistory", "UiHistoryListTitle");
        RecyclerView list = (RecyclerView) shown("UiHistoryList");
        assertEquals(1, list.getAdapter().getItemCount());

        list.scrollBy(0, list.getHeight() * 4);
        app.waitFor(() -> list.getAdapter().getItemCount() == 2);
        app.click(app.findByTag("UiHistoryMore"));
        app.waitFor(() -> list.getAdapter().getItemCount() == 3);
        list.scrollToPosition(2);
        app.settle();
        List<String> titles = titles("UiHistoryList");
        assertEquals("T1002", titles.get(titles.size() - 1));
    }

    /**
     * Navigation and popups: the card and promotion pages, which the UiElements page embeds, open
     * from the "More" page too.
     */
    @Test
    public void referencedPagesOpenFromTheMorePage() {
        open("UiCard", "UiCardLabel");
        app.ccmdActivity().onBackPressed();
        app.tap("MoreDynamicReferenceButton").waitFor(() -> app.findByTag("UiPromo") != null);
    }

    /** The texts of the bound labels in the list's rows, in order. */
    private List<String> titles(String list) {
        List<String> out = new ArrayList<>();
        collectTitles(shown(list), list + "Title", out);
        return out;
    }

    private static void collectTitles(View view, String tag, List<String> out) {
        if (tag.equals(view.getTag()) && view.isShown()) {
            out.add(find(view, TextView.class).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTitles(((ViewGroup) view).getChildAt(i), tag, out);
            }
        }
    }
}
