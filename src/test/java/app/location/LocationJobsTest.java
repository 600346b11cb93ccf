package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.quaridor.ccmd.AppHost;
import com.quaridor.ccmd.ui.ActionHandler;
import com.quaridor.shellfleet.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.action2.Data;
import app.action2.DataStore;
import app.member.ApiLoads;

/**
 * Location permission, the current location and location-required pages, and locations and
 * the map: the member opens the location-required page LocationStores from the started
 * app; the test answers the permission request and delivers the device's fix as the system does.
 */
@Config(shadows = {AppHost.WorkKeepingJobScheduler.class, LocationJobsTest.ZipGeocoder.class})
public class LocationJobsTest extends ApiLoads {
    private AppHost app;
    private ShadowActivity.PermissionsRequest answered;

    @Before
    public void logIn() throws Exception {
        app = AppHost.logIn("alex.rivera@example.com", "Passw0rd1");
    }

    /** The member taps "Find a station" on the home page. */
    private void openStores() {
        app.click(app.findByTag("FindStationButton"));
        app.waitFor(() -> app.findByTag("UseMyLocationButton") != null);
    }

    /** The user answers the app's last permission request. */
    private void answerPermission(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity()).getLastRequestedPermission();
        assertTrue("no permission asked", request != null && request != answered);
        answered = request;
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        app.ccmdActivity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        app.settle();
    }

    private ShadowLocationManager locationService() {
        return shadowOf((LocationManager) app.activity().getSystemService(Context.LOCATION_SERVICE));
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** The device's location service reports a fix. */
    private void fix(double latitude, double longitude) {
        locationService().simulateLocation(location(latitude, longitude));
        app.settle();
    }

    private static String system(String key) {
        return DataStore.getInstance().getSystemDataWithNow().getString(key);
    }

    private static String current(String key) {
        return DataStore.getInstance().getData("CurrentLocation").getString(key);
    }

    private List<String> stations() {
        List<String> names = new ArrayList<>();
        for (String text : app.texts()) {
            if (text.endsWith("Station") || text.startsWith("Corner Grocery")) {
                names.add(text);
            }
        }
        return names;
    }

    /**
     * Location permission: the page asks for location, the granted status is stored, and the page's
     * location-required load waits until the platform LocationManager delivers a fix (Play
     * services are absent); then the stations around the fix are listed, nearest first.
     */
    @Test
    public void locationRequiredPageWaitsForTheFix() {
        openStores();
        answerPermission(true);
        assertEquals("true", system("locationPermissionStatus"));
        assertNull(DataStore.getInstance().getData("CurrentLocation"));
        assertEquals(List.of(), stations());

        fix(29.7604, -95.3698);
        assertEquals("29.7604", current("latitude"));
        assertEquals("-95.3698", current("longitude"));
        app.waitFor(() -> !stations().isEmpty());
        assertEquals(List.of("Main Street Station", "Bayou Station", "Corner Grocery Midtown", "Heights Station"), stations());
    }

    /**
     * Location permission: with location denied the page still lists stations, around the member's
     * zip code; the "Use my location" prompt asks again and, denied, stores the denial, reports it
     * and runs the actions that follow it (a popup).
     */
    @Test
    public void deniedLocationUsesTheZipCodeAndRunsTheDeniedActions() {
        openStores();
        answerPermission(false);
        app.waitFor(() -> !stations().isEmpty());
        assertEquals("29.756", current("latitude"));
        assertEquals("Main Street Station", stations().get(0));

        app.click(app.findByTag("UseMyLocationButton"));
        assertNotNull(system("LOCATION_PERMISSION_ACTION"));
        answerPermission(false);
        assertEquals("false", system("locationPermissionStatus"));
        app.waitFor(() -> "false".equals(stored("PermissionsReportData.permissions.location")));
        assertEquals("", system("LOCATION_PERMISSION_ACTION"));
        assertTrue(app.texts().contains("Stations near your zip code are shown."));
    }

    /**
     * Location permission: TRIGGERLOCATIONPERMISSIONPROMPT granted stores the status and the
     * device's fix; tapped again once granted, it asks nothing and the actions after it run.
     */
    @Test
    public void grantedPromptStoresStatusAndCurrentLocation() {
        openStores();
        answerPermission(false);
        app.click(app.findByTag("UseMyLocationButton"));
        answerPermission(true);
        assertEquals("true", system("locationPermissionStatus"));

        fix(30.2672, -97.7431);
        assertEquals("30.2672", current("latitude"));
        assertEquals("-97.7431", current("longitude"));
        assertFalse(app.texts().contains("Stations near your zip code are shown."));

        DataStore.getInstance().put("PermissionsReportData", null, "no");
        app.click(app.findByTag("UseMyLocationButton"));
        app.waitFor(() -> "true".equals(stored("PermissionsReportData.permissions.location")));
    }

    /**
     * Location permission: when no fix arrives, the platform's last known location is taken once
     * the 15 s timeout has passed.
     */
    @Test
    public void lastKnownLocationAfterTheTimeout() {
        openStores();
        locationService().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(29.7499, -95.358));
        answerPermission(true);
        assertNull(DataStore.getInstance().getData("CurrentLocation"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        app.waitFor(() -> !stations().isEmpty());
        assertEquals("29.7499", current("latitude"));
        assertEquals("Bayou Station", stations().get(0));
    }

    /**
     * Location permission: the precise-location prompt asks for fine location; refused, the
     * approximate grant stays in force; granted, the accuracy becomes precise.
     */
    @Test
    public void precisePromptAsksForFineLocation() {
        openStores();
        answerPermission(true);
        app.click(app.findByTag("PreciseLocationButton"));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(app.activity()).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(false);
        assertEquals("true", system("locationPermissionStatus"));
        assertEquals("approximate", system("locationAccuracy"));

        app.click(app.findByTag("PreciseLocationButton"));
        answerPermission(true);
        assertEquals("precise", system("locationAccuracy"));
    }

    /**
     * Location permission: with location services off the page shows the settings' message in the
     * settings dialog; Cancel still gives the stations, around the member's zip code.
     */
    @Test
    public void locationServicesOffShowsTheSettingsMessage() {
        locationService().setLocationEnabled(false);
        openStores();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please turn on your locations", shadowOf(dialog).getMessage().toString());

        // Closed with the back key, the dialog comes again when the page opens again, also
        // through a GOTO with a leaving effect only.
        dialog.cancel();
        app.ccmdActivity().onBackPressed();
        app.settle();
        new ActionHandler(null, new Data("{\"cmd\":\"GOTO\",\"target\":\"LocationStores\",\"sourceEffect\":\"Grow\"}"),
                app.ccmdActivity(), null).execute(null);
        app.settle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please turn on your locations", shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.waitFor(() -> !stations().isEmpty());
        assertEquals("29.756", current("latitude"));
    }

    /**
     * Locations and map: the map element holds its MapView over the listed stations; tapping a
     * station records the click and lists its offers; "Search this area", shown when the map's
     * camera comes to rest, reloads the stations inside the map's visible region.
     */
    @Test
    public void stationsListClickOffersAndMapRegion() {
        openStores();
        answerPermission(true);
        fix(29.7604, -95.3698);
        app.waitFor(() -> stations().size() == 4);
        View map = app.findByTag("LocationStoresMap");
        assertNotNull(map.findViewById(R.id.mapView));

        app.click(app.findByText("Bayou Station"));
        app.waitFor(() -> app.texts().contains("Coffee for less"));
        assertEquals("1", DataStore.getInstance().getValue("LocationClickData.clicks"));
        assertEquals("S101", DataStore.getInstance().getValue("LocationClickData.siteId"));

        // What the map's camera-idle listener does once the user has moved the map.
        map.setTag(R.id.maplatlongBounds, new LatLngBounds(new LatLng(29.745, -95.375), new LatLng(29.77, -95.35)));
        View search = app.activity().getWindow().getDecorView().findViewWithTag("LocationSearchAreaButton");
        search.setVisibility(View.VISIBLE);
        app.click(search);
        app.waitFor(() -> stations().size() == 2);
        assertEquals(List.of("Main Street Station", "Bayou Station"), stations());
    }

    /**
     * Locations and map: the stations where the member's earned reward, and one in progress, can be
     * used.
     */
    @Test
    public void stationsForEarnedAndInProgressRewards() {
        openStores();
        answerPermission(true);
        fix(29.7604, -95.3698);
        app.click(app.findByTag("RewardStationsButton"));
        app.waitFor(() -> app.findByText("Shop three times, get 200 points") != null
                && app.findByText("10 cents off every gallon") != null);

        app.click(app.findByText("10 cents off every gallon"));
        app.waitFor(() -> stations().size() == 4);
        app.click(app.findByText("Shop three times, get 200 points"));
        app.waitFor(() -> stations().size() == 8);
        assertEquals("Main Street Station", DataStore.getInstance().getValue("InProgressOfferLocationsData.locations[0].name"));
    }

    /** Opens the page and taps the element tagged so, as the member does. */
    private void tapOn(String page, String tag) {
        run(app, "{\"cmd\":\"GOTO\",\"target\":\"" + page + "\"}");
        app.waitFor(() -> app.findByTag(tag) != null);
        app.click(app.findByTag(tag));
        app.settle();
    }

    /**
     * Rewards, offers, locations and ZipLine payment: with the device's fix stored and a station
     * chosen, the member checks in there, and the offers, personal fuel prices and ZipLine stations
     * load around the fix.
     */
    @Test
    public void loadsAroundTheStoredLocation() {
        openStores();
        answerPermission(true);
        fix(29.7604, -95.3698);
        app.waitFor(() -> stations().size() == 4);
        app.click(app.findByText("Bayou Station"));
        app.settle();

        tapOn("RewardsCatalog", "CheckInButton");
        assertEquals("S101", stored("CheckInData.siteId"));
        tapOn("RewardsOffers", "AllOffersButton");
        assertEquals("FUEL", stored("FROffersData.categories[0].id"));
        app.click(app.findByTag("PersonalPriceButton"));
        app.settle();
        assertEquals("2.999", stored("PersonalPriceData.personalPrices[0].personalPrice"));
        app.click(app.findByText("Fuel"));
        app.settle();
        assertEquals("OF100", stored("OffersData.offers[0].id"));
        tapOn("ZipLinePay", "ZipLineStoresButton");
        assertEquals("Main Street Station", stored("ZipLineLocationsData.locations[0].name"));
    }

    /**
     * Offers: the offers page asks for the location itself; a category tapped before the fix
     * lists the category's offers once the fix is there.
     */
    @Test
    public void offersPageGetsTheLocationForCategoryOffers() {
        app.tap("RewardsOffersButton");
        answerPermission(true);
        app.waitFor(() -> app.findByText("Fuel") != null);
        app.click(app.findByText("Fuel"));
        assertNull(DataStore.getInstance().getData("OffersData"));
        fix(29.7604, -95.3698);
        app.waitFor(() -> app.findByTag("CategoryOfferName") != null);
        assertEquals("OF100", stored("OffersData.offers[0].id"));
    }

    /**
     * Retailers and loyalty cards: the retailers around the fix load with their card ranges; a
     * loyalty card number typed on the cards page names the retailer whose range holds it, and a
     * number in no range none.
     */
    @Test
    public void loyaltyCardNumberNamesItsRetailer() {
        // The cards page asks for the location itself; the retailers load once the fix is there.
        app.tap("RewardsCardsButton");
        answerPermission(true);
        app.tap("RetailersButton");
        fix(29.7604, -95.3698);
        app.waitFor(() -> DataStore.getInstance().getData("RetailerDetailsData") != null);

        app.type("CardNumberInput", "2000123456");
        assertTrue(app.texts().toString(), app.texts().contains("Corner Grocery"));
        app.type("CardNumberInput", "3000123456");
        assertFalse(app.texts().contains("Corner Grocery"));
        assertTrue(DataStore.getInstance().getData("MatchingLoyaltyCardRangeData").getDataList("retailers").isEmpty());
    }

    /**
     * Location permission: with no fix stored and no permission given, "Update my location" stores
     * the member's zip code location, and the personal fuel prices load around it.
     */
    @Test
    public void updateLocationWithoutPermissionUsesTheZipCode() {
        tapOn("RewardsOffers", "UpdateLocationButton");
        app.waitFor(() -> DataStore.getInstance().getData("CurrentLocation") != null);
        assertEquals("29.756", current("latitude"));
        app.click(app.findByTag("PersonalPriceButton"));
        app.settle();
        assertEquals("Main Street Station", stored("PersonalPriceData.personalPrices[0].name"));
    }

    /** The device's geocoder: it knows the seed member's zip code. */
    @Implements(Geocoder.class)
    public static class ZipGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            Address address = new Address(Locale.US);
            address.setPostalCode(name);
            address.setLatitude(29.756);
            address.setLongitude(-95.3655);
            return "77002".equals(name) ? List.of(address) : List.of();
        }
    }
}
