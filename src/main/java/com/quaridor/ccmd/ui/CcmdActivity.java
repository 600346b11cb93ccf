/*
 * Runs a single-activity app in which content pages and two popup layers are fragments placed into
 * three frame roots. Each page is looked up by name in ContentRegistry and shown only when its
 * login rules match the current credentials. Startup either fetches content or uses stored project
 * data; initializeApp then applies settings and waits for RemoteConfigManager's init task before
 * routing to a force-update page, a deep link or the home or login page. navigateTo pushes page
 * names onto pageHistory, which handleBack pops, and popups are always closed before a page is
 * left. Form field values are saved on pause and written back on resume.
 */
package com.quaridor.ccmd.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.percentlayout.widget.PercentFrameLayout;

import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.core.tools.barcode.BarcodeCaptureActivity;
import com.quaridor.ccmd.data.content.ContentRepoServiceKotlin;
import com.quaridor.shellfleet.R;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.vision.barcode.Barcode;

import app.action.ActionDispatcher;
import app.action.ViewUtils;
import app.action2.ApiResponse;
import app.action2.AppConfiguration;
import app.action2.ContentRegistry;
import app.action2.Data;
import app.action2.DataStore;
import app.action.ActionCache;
import app.action2.PageCache;
import app.action2.ValueStore;
import app.data.DataUtil;
import app.data.TemplateUtils;
import app.dialog.CustomPopupFragment;
import app.dialog.FingerprintDialogFragment;
import app.dialog.SystemPopupDialogFragment;
import app.fonts.AnimationHelper;
import app.fonts.AppException;
import app.fonts.BaseActivity;
import lifecycle.ForegroundTracker;
import link.DeepLinkUriResolver;
import app.location.LocationProvider2;
import app.location3.LocationPermissionManager;
import app.location3.LocationPermissions;
import app.location3.LocationPermissionsDataManager;
import app.log.ColorValue;
import app.log.EventBus;
import app.log.Logger;
import app.log.ValueFormatter;
import app.member.ActivityTracker;
import app.member.LoginStore;
import app.member.ContentAnalytics;
import app.member.DeepLinkHandler;
import app.member.ScreenTracker;
import app.network.LogoutHandler;
import app.update.RemoteConfigManager;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class CcmdActivity extends BaseActivity implements PageFragment.PageHost {
    private static final String TAG = "CcmdActivity";
    /**
     * Overwritten in applySettings: the configured value from AppConfiguration is used if present,
     * otherwise the "retailerId" setting.
     */
    private String retailerId = "retailerId";
    /**
     * Default page names; applySettings replaces them from settings, and launch and logout routing
     * picks homePageName when ViewUtils.hasCredentials() is true, otherwise loginPageName.
     */
    public String loginPageName = "Login";
    private String homePageName = "HomeRewards";
    /**
     * Set only by saveCurrentPage. handleBack compares popped history entries against it, and
     * onActivityResult uses it to find the page element whose fields receive scan results.
     */
    private String currentPageName = "";
    /**
     * Set in onCreate to the latest instance and cleared when that instance is destroyed.
     */
    public static CcmdActivity instance;
    public FrameLayout pageRoot;
    public FrameLayout customPopupRoot;
    public FrameLayout sessionPopupRoot;
    /**
     * Name of the popup added by openPage, reset by clearPopups; onActivityResult uses it to pick
     * the popup's element when the popup root is visible.
     */
    String customPopupTarget = "";

    /**
     * Returns null instead of propagating when popSessionValue throws AppException.
     */
    public String getCurrentPage() {
        try {
            return DataStore.getInstance().popSessionValue("currentPage");
        } catch (AppException e) {
            return null;
        }
    }

    /**
     * Set by openSessionPopup and reset to empty by clearPopups.
     */
    private String sessionPopupTarget = "";
    private LinearLayout debugErrorPopup;
    /**
     * The three progress views are looked up in onCreate; showProgressRunnable shows and animates
     * them, and hideProgress hides them and stops both animations.
     */
    private View progressContainer;
    private View progressOuter;
    private View progressInner;
    /**
     * Both handlers are created on first use and bound to the main looper, so posted work runs on
     * the UI thread whatever thread posts it.
     */
    private Handler mainHandler;
    private Handler uiHandler;
    private Timer timer;

    private PageFragment pageFragment;
    private CustomPopupFragment customPopupFragment;
    private CustomPopupFragment sessionPopupFragment;
    private LocationProvider2 helper;
    /**
     * Taken from the ccmdDeepLinkUri extra in onCreate; initializeApp passes it on to the launch
     * routing, and fetchContentReceiver reloads when it is non-empty.
     */
    private Uri deepLinkUri;

    /**
     * These three hold message text rather than keys: applySettings fills them from settings or
     * English defaults, and navigateTo passes them to every PageFragment as arguments.
     */
    private String accessGrantedMessageKey ="locationsAccessAlreadyGrantedMessage";
    private String accessDisabledMessageKey = "locationsAccessDisabledMessage";
    private String locationSettingsOffMessageKey = "locationSettingsTurnedOffMessage";

    /**
     * Bundle key for LocationPermissions.isAvailable(), written in onSaveInstanceState and read
     * back in onCreate.
     */
    private String locationPromptShownKey ="mLocationPermitionPromtShown";
    /**
     * Saved and restored across recreation under enableLocationPromptShownKey.
     */
    private boolean locationFlow = false;
    private String enableLocationPromptShownKey="mEnableLocationPromtShown";

    public LocationProvider2 getHelper() {
        return this.helper;
    }
    /**
     * @return the locationSettingsOffMessageKey
     */
    public String getLocationSettingsOffMessageKey() {
        return locationSettingsOffMessageKey;
    }

    /**
     * Incremented before each use, so the first requestPermission call uses 1001, the next 1002,
     * and codes are not reused while the activity lives.
     */
    private int requestCode = 1000;
    /**
     * Maps a permission request code to a three-item list: permission name, requesting element and
     * action payload. onStop clears it, so a result that arrives after a stop finds no entry and
     * runs no action.
     */
    private java.util.HashMap<Integer, java.util.ArrayList<Object>> pendingRequests = new java.util.HashMap<Integer, java.util.ArrayList<Object>>();
    /**
     * Request codes for startActivityForResult; onActivityResult tells the barcode and card scans
     * apart by these values.
     */
    private static final int RC_BARCODE_CAPTURE = 2002;
    private static final int MY_CARDIO_REQUEST_CODE = 2001;
    /**
     * Raw stack of page names pushed by navigateTo; entries are read back with toString in
     * handleBack.
     */
    private java.util.Stack pageHistory = new java.util.Stack();
    /**
     * Element of the page last shown by navigateTo; onPause reads its field values and onResume
     * writes them back.
     */
    private BaseElement currentPageFragment = null;
    /**
     * Set true when openPage adds a popup and false after navigateTo commits a page.
     */
    private boolean customPopupShown = false;

    /**
     * Lets anonymous classes and lambdas pass the activity, since this inside them refers to the
     * inner object.
     */
    final CcmdActivity getActivity2() {
        return this;
    }

    /**
     * Acts only when some view has focus, hiding the keyboard opened for that view's window.
     */
    final void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (AppException e) {
        }
    }

    /**
     * buildLaunchIntent stores the notification action as a JSON string; this parses it back into
     * Data. It returns null when the extra is missing or empty, and handleLaunch passes the result
     * to DeepLinkHandler.
     */
    public Data getNotificationSyncData() {
        if (getIntent().hasExtra("notificationSyncAction")) {
            String syncAction = getIntent().getStringExtra("notificationSyncAction");
            if (!TextUtils.isEmpty(syncAction)) {
                return new Data(syncAction);
            }
        }
        return null;
    }

    public android.os.Handler getUiHandler() {
        if (uiHandler == null) {
            uiHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        }
        return uiHandler;
    }

    /**
     * Created on first call and kept for later calls.
     */
    public java.util.Timer getTimer() {
        if (timer == null) {
            timer = new java.util.Timer();
        }
        return timer;
    }

    public Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(android.os.Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Tries three things in order: step a WebView named by the payload's target back, close any
     * popups, or pop the page history. Example with history [Login, Home, Offers] and current page
     * Offers: both Offers and Home are popped, Home differs from Offers, so the page fragment is
     * removed and navigateTo shows Home with previous state, pushing it back to give [Login,
     * Home]. With one entry or fewer the activity finishes. Returns true for every handled case
     * and false only when an AppException is caught.
     */
    public boolean handleBack(Data payload) {
        try {
            if (payload != null && payload.has("target")) {
                String targetTag = payload.getString("target");
                View targetView = findViewByTag(targetTag);
                // If targetView is not null, check if it's a WebView and can go back
                if (targetView != null && WebView.class.isInstance(targetView)) {
                    WebView mWebView = (WebView) targetView;
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                        return true;
                    }
                }
            }
            // A visible custom popup, or any session popup fragment, is closed instead of leaving
            // the page, so one back press never does both.
            if ((customPopupFragment != null && customPopupRoot.getVisibility() == View.VISIBLE)
                    || sessionPopupFragment != null) {
                clearPopups();
            } else {
                // Drops cached entries for the page being left before any navigation.
                BaseElement.removeCachedPrefix(currentPageName);
                if (pageHistory.size() <= 1) {
                    finish();
                } else {
                    pageHistory.pop();
                    if (pageHistory.size() > 0) {
                        // The popped name is pushed again by navigateTo; if it equals the current
                        // page name (ignoring case), nothing is shown and the name stays off the
                        // stack.
                        String value = pageHistory.pop().toString();
                        if (!value.equalsIgnoreCase(currentPageName)) {
                            if (pageFragment != null) {
                                getSupportFragmentManager().beginTransaction().remove(pageFragment).commit();
                            }
                            Data nxtPayload = new Data("{\"cmd\":\"Goto\"}");
                            nxtPayload.putString("target", value);
                            navigateTo(nxtPayload, "withPreviousState");
                        }
                    } else {
                        finish();
                    }

                }
            }
            // Posted after every path above, including the one that finishes the activity.
            EventBus.post("BackEvent");
            return true;
        } catch (AppException e) {

        }
        return false;
    }

    /**
     * Returns true as soon as the runnable is queued, not after it has run.
     */
    public boolean runOnUiAsync(Data data) {
        try {
            runOnUiThread(new ClosePopupRunnable(this, data));
            return true;
        } catch (AppException e) {

        }
        return false;
    }

    /**
     * Clears popups, caches and template state first, so the next page is built from fresh data.
     * The target is the payload's target or loginPageName. History is cleared before navigating,
     * so the target becomes the only entry and a back press there finishes the activity.
     */
    public boolean logout(Data data) {
        clearPopups();
        DataStore.getInstance().clearCache();
        PageCache.Companion.getInstance().evictAll();
        EventBus.post("LogoutEvent");
        TemplateUtils.initialize(this);
        String temp = this.loginPageName;

        if (data != null && !data.isEmpty() && data.has("target")) {
            temp = data.getString("target");
        }
        clearHistory();
        LogoutHandler.clear();
        final Data temp2 = new Data("{}");
        temp2.putString("target", temp);
        // Navigation is posted to the UI thread and goes through a wrapper that drops an
        // AppException.
        runOnUiThread(() -> applySettingsSafely(temp2));
        return true;
    }

    /**
     * Without stored project data, the spinner is shown and remote content is fetched with
     * launchPageName set; fetchContentReceiver then calls initializeApp because that name is
     * non-empty. With data already stored, the app initialises at once.
     */
    public void routeToStartPage() {
        if (DataStore.getInstance().getProjectData(null) == null || (DataStore.getInstance().getProjectData(null)).isEmpty()) {
            showProgress();
            String targetTag = ViewUtils.hasCredentials() ? homePageName : loginPageName;
            Data launchData = new Data("{}");
            launchData.putString("launchPageName", targetTag);
            ContentRepoServiceKotlin.Companion.enqueueFetch(this, "RepoTypeRemote", "", launchData);
        } else {
            initializeApp();
        }
    }

    /**
     * Shows the named element as a popup over the current page and returns true only when the
     * popup fragment was added. It returns false when the element is missing, when the login rules
     * refuse it, or when one-time content was already shown.
     */
    public boolean openPage(Data payload) {
        ContentAnalytics.Companion.getInstance().reset();

        String target = payload.getString("target");
        // Targets starting with the template marker are resolved to a concrete name before lookup.
        if (target.startsWith("|~")) {
            target = TemplateUtils.resolveAll(target);
        }
        BaseElement page = ContentRegistry.getInstance().getComponent(target, payload, this);
        if (page != null) {
            ScreenTracker.getInstance().trackView(page.analyticsTag, ScreenTracker.ViewType.CUSTOM_POPUP_VIEW,
                    payload.getString("target"), this);

            // One-time content is recorded in the persisted OneTimeContentData by name, with the
            // app's version string as the value; only the presence of the name is checked, so a
            // second call returns false. The record is written before the login check below.
            if (page.oneTimeContent) {
                Data OC_data = DataStore.getInstance().getData("OneTimeContentData");
                if (OC_data == null) {
                    OC_data = new Data();
                }
                if (!OC_data.has(target)) {
                    OC_data.putString(target, this.getResources()
                            .getString(R.string.version_name_string));
                    DataStore.getInstance().put("OneTimeContentData", OC_data, "persist");
                } else {
                    return false;
                }
            }

            if (isOverlayPage(page)) {
                pageRoot.setVisibility(View.VISIBLE);
                customPopupRoot.setVisibility(View.VISIBLE);
                customPopupTarget = target;

                page = ContentRegistry.getInstance().getComponent(target, payload, this);
                // A size of -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the root wraps the popup
                // and the gravity built from alignH | alignV places it.
                FrameLayout.LayoutParams layoutParams = new PercentFrameLayout.LayoutParams(-2, -2);
                layoutParams.gravity = page.alignH | page.alignV;
                customPopupRoot.setLayoutParams(layoutParams);

                this.customPopupFragment = CustomPopupFragment.newInstance(payload.toString());
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // targetEffect animates the popup in and on pop-enter, and sourceEffect animates
                // exit and pop-exit.
                ft.setCustomAnimations(
                        AnimationHelper.animationResId(payload.getString("targetEffect")),
                        AnimationHelper.animationResId(payload.getString("sourceEffect")),
                        AnimationHelper.animationResId(payload.getString("targetEffect")),
                        AnimationHelper.animationResId(payload.getString("sourceEffect")));

                // The fragment is added rather than replaced and tagged with the target name; the
                // field keeps only the latest, and that is the one clearPopups removes.
                ft.add(R.id.ccmd_custom_popup_root, customPopupFragment, target);
                ft.commitAllowingStateLoss();
                this.customPopupShown = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Works like openPage but uses the session popup root, makes all three roots visible, and has
     * no one-time or screen-view tracking. Its exit animation is 0, so the popup leaves without
     * animation.
     */
    public boolean openSessionPopup(Data payload) {
        String target = payload.getString("target");
        if (target.startsWith("|~")) {
            target = TemplateUtils.resolveAll(target);
        }
        BaseElement page = ContentRegistry.getInstance().getComponent(target, payload, this);
        if (page != null && isOverlayPage(page)) {

            pageRoot.setVisibility(View.VISIBLE);
            customPopupRoot.setVisibility(View.VISIBLE);
            sessionPopupRoot.setVisibility(View.VISIBLE);
            sessionPopupTarget = target;

            page = ContentRegistry.getInstance().getComponent(target, payload, this);
            FrameLayout.LayoutParams layoutParams = new PercentFrameLayout.LayoutParams(-2, -2);
            layoutParams.gravity = page.alignH | page.alignV;
            sessionPopupRoot.setLayoutParams(layoutParams);

            this.sessionPopupFragment = CustomPopupFragment.newInstance(payload.toString());
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(
                    AnimationHelper.animationResId(payload.getString("targetEffect")),
                    0);

            ft.add(R.id.ccmd_session_popup_root, sessionPopupFragment, target);
            ft.commitAllowingStateLoss();
            return true;
        }
        return false;
    }

    /**
     * A null payload counts as handled and returns true without showing anything.
     */
    public boolean showSystemPopup(Data payload) {
        if (payload == null) {
            return true;
        }
        SystemPopupDialogFragment dialogFragment;
        try {
            dialogFragment = SystemPopupDialogFragment.newInstance(payload.toString());
            dialogFragment.show(getSupportFragmentManager(), "SHOWSYSTEMPOPUP");
            return true;
        } catch (AppException e) {

        }
        return false;
    }

    /**
     * Runs navigateTo with no previous-state flag, dropping an AppException so a failure inside a
     * posted lambda does not propagate.
     */
    private void applySettingsSafely(final Data d) {
        try {
            navigateTo(d, "");
        } catch (AppException e) {

        }
    }

    /**
     * Runs applySettings and drops an AppException, so initializeApp still hides progress and
     * starts routing.
     */
    private void applySettingsSafely2(final Data d) {
        try {
            applySettings(d);
        } catch (AppException e) {

        }
    }

    /**
     * Removing the pending show runnable first means a spinner requested less than 250 ms ago
     * never appears. For example, showProgress at 0 ms followed by hideProgress at 100 ms shows
     * nothing.
     */
    public void hideProgress() {
        try {
            getMainHandler().removeCallbacks(showProgressRunnable);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressContainer != null) {
                        progressContainer.setVisibility(View.INVISIBLE);
                        progressOuter.clearAnimation();
                        progressInner.clearAnimation();
                    }
                }
            });
        } catch (AppException e) {
        }
    }

    public boolean isLocationFlow() {
        return locationFlow;
    }

    /**
     * A pending deferred deep link for a signed-in user takes over routing and the requested
     * target is not shown. Otherwise the target element is shown only if it exists and
     * isOverlayPage allows it; if not, the call does nothing. While the activity is finishing,
     * nothing is committed or pushed to history.
     */
    public void navigateTo(Data data, String inputState) {
        ContentAnalytics.Companion.getInstance().reset();
        String target = data.getString("target");
        if (target.startsWith("|~")) {
            target = TemplateUtils.resolveAll(target);
        }
        String sourceEffect = data.getString("sourceEffect");
        String targetEffect = data.getString("targetEffect");

        // A deferred deep link is pending for a signed-in user
        if (ViewUtils.hasCredentials() && DataStore.getInstance().getData("Internal_DeferredDeepLinkData") != null) {
            String targetPage = ViewUtils.hasCredentials() ? homePageName : loginPageName;
            DeepLinkHandler.getInstance().handleDeferredDeepLink(getActivity2(), targetPage, sourceEffect, targetEffect);
        } else if (!TextUtils.isEmpty(target)) {
            BaseElement page = ContentRegistry.getInstance().getComponent(target, data, this);
            if (page != null) {
                ScreenTracker.getInstance().trackView(page.analyticsTag, ScreenTracker.ViewType.SCREEN_VIEW, target, this);
                if (isOverlayPage(page)) {
                    pageRoot.setVisibility(View.VISIBLE);
                    // A full page hides the custom popup root but leaves the popup fragments
                    // attached.
                    customPopupRoot.setVisibility(View.GONE);
                    hideKeyboard();
                    PageFragment fragment = PageFragment.newInstance(data.toString());
                    pageFragment = fragment;
                    if (inputState.equalsIgnoreCase("withPreviousState")) {
                        // handleBack passes "withPreviousState" so the page fragment can tell a
                        // back navigation from a fresh one.
                        pageFragment.getArguments().putString("withPreviousState", "true");
                    }
                    pageFragment.getArguments().putString("locationsAccessAlreadyGrantedMessage", accessGrantedMessageKey);
                    pageFragment.getArguments().putString("locationsAccessDisabledMessage", accessDisabledMessageKey);
                    pageFragment.getArguments().putString("locationSettingsTurnedOffMessage", locationSettingsOffMessageKey);
                    if (!isFinishing()) {
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fm.beginTransaction();

                        // Only enter and exit are animated; the pop animations are 0.
                        fragmentTransaction.setCustomAnimations(
                                AnimationHelper.animationResId(targetEffect),
                                AnimationHelper.animationResId(sourceEffect),
                                0,
                                0);
                        fragmentTransaction.replace(R.id.ccmd_page_root, pageFragment);
                        // The name is pushed even when it equals the current top, so showing the
                        // same page twice adds two entries.
                        pageHistory.push(target);
                        fragmentTransaction.commitAllowingStateLoss();

                        customPopupShown = false;
                        this.currentPageFragment = page;
                    }
                }
            }
        }
    }

    /**
     * Picks one of three cases from the biometric status and the mode. In verify mode with the
     * feature turned off and biometrics enabled in SystemData, the stored login state is cleared.
     * In verify mode with all information available, or in acquire mode with login information not
     * persisted, a fingerprint dialog opens. Any other combination does nothing.
     */
    public void showFingerprintPopup(Data payload, String mode) {
        if (AppActionHelper.getInstance().getBiometricAuthStatus().equals("biometricAuthenticationFeatureTurnedOff")
                && mode.equals("verifyMode")
                && DataStore.getInstance().getData("SystemData").getBooleanOrFalse("biometricAuthenticationEnabled")) {
            LoginStore.clearLoginState();
        } else if (AppActionHelper.getInstance().getBiometricAuthStatus().equals("allInfoAvailable")
                && mode.equals("verifyMode")) {
            FingerprintDialogFragment.newInstance(payload, mode).show(getSupportFragmentManager(), "showFingerprintPopupForVerify");
        } else if (AppActionHelper.getInstance().getBiometricAuthStatus().equals("loginInfoNotPersisted")
                && mode.equals("acquireMode")) {
            FingerprintDialogFragment.newInstance(payload, mode).show(getSupportFragmentManager(), "showFingerprintPopupForAcquire");
        }
    }

    // Remembers the request so the action can run once the permission is granted.
    public boolean requestPermission(String permission, BaseElement component, Data payload) {
        // The request is stored even when the permission is already granted. In that case the
        // method returns true and the caller runs the action itself; false means the action waits
        // for onRequestPermissionsResult under this code.
        requestCode = requestCode + 1;
        ArrayList<Object> request = new ArrayList<>();
        request.add(permission);
        request.add(component);
        request.add(payload);
        pendingRequests.put(requestCode, request);
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
            return false;
        }
        return true;
    }

    /**
     * The result comes back to onActivityResult under RC_BARCODE_CAPTURE.
     */
    public void startBarcodeCapture() {
        try {
            startActivityForResult(new Intent(this, BarcodeCaptureActivity.class), RC_BARCODE_CAPTURE);
        } catch (AppException e) {
        }
    }

    /**
     * Configures the card scanner to read the expiry without requiring it, to ask for no CVV,
     * postal code or cardholder name, and to hide manual entry. The result comes back to
     * onActivityResult under MY_CARDIO_REQUEST_CODE.
     */
    public void startCardScan() {
        Intent scanIntent = new Intent(this, CardIOActivity.class);
        scanIntent.putExtra("io.card.payment.scanExpiry", true);
        scanIntent.putExtra("io.card.payment.requireExpiry", false);
        scanIntent.putExtra("io.card.payment.requireCVV", false);
        scanIntent.putExtra("io.card.payment.requirePostalCode", false);
        scanIntent.putExtra("io.card.payment.restrictPostalCodeToNumericOnly", false);
        scanIntent.putExtra("io.card.payment.requireCardholderName", false);
        scanIntent.putExtra("io.card.payment.suppressManual", true);
        scanIntent.putExtra("io.card.payment.useCardIOLogo", true);
        scanIntent.putExtra("io.card.payment.guideColor", -65536);
        startActivityForResult(scanIntent, MY_CARDIO_REQUEST_CODE);
    }

    /**
     * Stores the name both in the field and under currentPage.value in Internal_SessionData,
     * reusing that container when it already has entries.
     */
    public void saveCurrentPage(String name) {
        this.currentPageName = name;
        Data container = DataStore.getInstance().getData("Internal_SessionData");
        if (container == null || container.isEmpty()) {
            container = new Data();
        }
        Data currPage = new Data();
        currPage.putString("value", currentPageName);
        container.putData("currentPage", currPage);
        DataStore.getInstance().put("Internal_SessionData", container, "no");
    }

    public void setLocationFlow(boolean flow) {
        try {
            this.locationFlow = flow;
        } catch (AppException e) {

        }
    }

    /**
     * Returns the same flag that onSaveInstanceState saves under locationPromptShownKey.
     */
    @Override
    public boolean shouldRedirect() {
        return LocationPermissions.isAvailable();
    }

    /**
     * Walks up from view o until a view carrying a selected_cursor_tag value is found and stores
     * that value in ValueStore. The walk stops without storing at any of the three root frames or
     * at a view with no parent. For example, an input inside a row inside the page root checks the
     * input, then the row, then stops at the root.
     */
    public void focusFieldByTag(final BaseElement item, View o) {
        while (true) {
            String temp = ((String) ((View) o).getTag(R.id.selected_cursor_tag));
            if (!TextUtils.isEmpty(temp)) {
                ValueStore.getInstance().storeValue(temp);
                break;
            } else if (((View) o).getParent() != null) {
                o = (View) ((View) o).getParent();

                if (((View) o).getId() != R.id.ccmd_page_root
                        && ((View) o).getId() != R.id.ccmd_custom_popup_root
                        && ((View) o).getId() != R.id.ccmd_session_popup_root) {
                    continue;
                } else {
                    break;
                }
            } else {
                break;
            }
        }
    }

    /**
     * loggedOutRequired is checked first and allows the page only without credentials.
     * loggedOutAllowed allows it always, and any other page needs credentials. An AppException
     * gives false, so the page is not shown.
     */
    public boolean isOverlayPage(BaseElement cont) {
        boolean back = false;
        try {
            if (cont.loggedOutRequired) {
                back = !ViewUtils.hasCredentials();
            } else if (cont.loggedOutAllowed) {
                back = true;
            } else {
                back = ViewUtils.hasCredentials();
            }
        } catch (AppException e) {

        }
        return back;
    }

    public boolean clearHistory() {
        try {
            pageHistory.clear();
            return true;
        } catch (AppException e) {

        }
        return false;
    }

    /**
     * Removes both popup fragments and resets their targets. Only customPopupRoot is hidden, and
     * that happens on the UI thread so the method can be called from other threads.
     */
    public void clearPopups() {
        this.customPopupTarget = "";

        if (customPopupFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.remove(customPopupFragment);
            fragmentTransaction.commitAllowingStateLoss();
            customPopupFragment = null;
        }

        sessionPopupTarget = "";

        if (sessionPopupFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.remove(sessionPopupFragment);
            fragmentTransaction.commitAllowingStateLoss();
            sessionPopupFragment = null;
        }

        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    customPopupRoot.setVisibility(View.GONE);
                } catch (AppException e) {
                }
            }
        });
    }

    /**
     * Shows a fixed error popup; a JSONException while building it means no popup appears.
     */
    public void showRequiredFieldError() {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("title", "Error");
            jsonObject.put("message", "Required Field Missing.");
            showSystemPopup(new Data(jsonObject));
        } catch (JSONException e) {

        }

    }

    /**
     * Non-empty project data is applied as settings before the spinner is hidden and launch
     * routing starts. Empty data shows an error popup built from an empty ApiResponse.
     */
    private void initializeApp() {
        Data latestApp_data = DataStore.getInstance().getProjectData(null);
        if (!latestApp_data.isEmpty()) {
            applySettingsSafely2(latestApp_data);
            hideProgress();
            fetchPendingDynamicLink(deepLinkUri);
        } else {
            hideProgress();
            showApiError(new ApiResponse("{}"), false);
        }
    }

    /**
     * Launch routing waits for RemoteConfigManager's init task; an OnCompleteListener fires on
     * success, failure or cancellation alike, so routing runs in every case.
     */
    private void fetchPendingDynamicLink(final Uri uri) {
        try {
            RemoteConfigManager.getInitTask().addOnCompleteListener(task -> onLaunchDataReady(uri, task));
        } catch (AppException e) {
        }
    }

    /**
     * A force update applies only when a ForceUpdate element exists and remote config asks for it.
     */
    private void onLaunchDataReady(Uri uri, Task task) {
        // Check if needs a force update
        boolean needsForceUpdate = ContentRegistry.getInstance().hasComponent("ForceUpdate")
                && RemoteConfigManager.needsForceUpdate();

        // Routing is posted so handleLaunch runs as a separate message on the main looper.
        getMainHandler().post(() -> handleLaunch(needsForceUpdate, uri));

    }

    /**
     * A force update wins over everything, including a deep link. With no deep link the login or
     * home page is shown, and otherwise DeepLinkHandler routes the link with the notification
     * data. The launch event and trace are recorded on every path.
     */
    private void handleLaunch(boolean needsForceUpdate, Uri uri) {
        final String targetPage = ViewUtils.hasCredentials() ? homePageName : loginPageName;
        if (needsForceUpdate || uri == null || TextUtils.isEmpty(uri.toString())) {
            final Data d = new Data("{}");
            d.putString("cmd", "GOTO");
            d.putString("target", (needsForceUpdate ? "ForceUpdate" : targetPage));
            navigateTo(d, "");
        } else {
            DeepLinkHandler.getInstance().handleDeepLink(getActivity2(), targetPage, uri, getNotificationSyncData());
        }
        ((CcmdApplication) getApplication()).trackEvent("AppLaunch");
        ((CcmdApplication) getApplication()).stopTrace("loadApplication");
    }

    /**
     * The 250 ms delay keeps the spinner hidden for short loads that call hideProgress before it
     * fires.
     */
    public void showProgress() {
        try {
            getMainHandler().postDelayed(showProgressRunnable, 250L);
        } catch (AppException e) {
        }
    }

    /**
     * Relies on the progress views that onCreate looks up, so it must not run before onCreate.
     */
    private Runnable showProgressRunnable = new Runnable() {
        @Override
        public void run() {

            progressContainer.setVisibility(View.VISIBLE);
            
            // Setup the Animation for the Outer Progress Circle to increase the visibility.
            Animation mOuterAni = AnimationUtils.loadAnimation(getActivity2(), R.anim.progress_rotate_outer);
            progressOuter.startAnimation(mOuterAni);
            
            // Setup the Animation for the Inner Progress Circle to increase the visibility.
            Animation mInnerAni = AnimationUtils.loadAnimation(getActivity2(), R.anim.progress_rotate_inner);
            progressInner.startAnimation(mInnerAni);
        }
    };

    /**
     * Settings come from the project data's settings, or from the static settings container when
     * that key is absent, and an empty Data is used when both are missing. Settings are persisted
     * before the error-suppression action is dispatched. Page names, message text and retailerId
     * are then taken from settings, and the default app configuration is loaded last.
     */
    private void applySettings(Data d) {
        Data settings;
        if (d.has("settings")) {
            settings = d.getData("settings");
        } else {
            settings = ViewUtils.parsePageData("|~ StaticContent.AppSettings.Container.SettingsContainer ~|");
        }

        if (settings == null) {
            settings = new Data();
        }

        settings.putData("versionInfo", TemplateUtils.buildAppInfo(this));
        DataStore.getInstance().put("SettingsData", settings, "persist");
        DataUtil.helper.applyProjectSettings(d);

        // Checks and Enable/Disable error messages based on the settings data.
        final Data dt = new Data("{\"cmd\":\"LoadAppApiErrorSuppression\"}");
        ActionDispatcher.dispatchPayloadNoView(dt);

        if (settings.has("loadingIndicatorSpinnerColor")) {
            final ColorValue resFilter2 = settings.getColor("loadingIndicatorSpinnerColor", "#80666666");
            this.progressContainer.getBackground().setColorFilter(resFilter2.getColor(), PorterDuff.Mode.DST_ATOP);
        }

        // These replace the default page names used for login, logout and launch routing; a
        // missing setting keeps the current name.
        loginPageName = settings.getStringOr("loggedOutDefaultPage", loginPageName);
        homePageName = settings.getStringOr("loggedInDefaultPage", homePageName);

        accessGrantedMessageKey = settings.getStringOr("locationsAccessAlreadyGrantedMessage", "You have already granted location access");
        accessDisabledMessageKey = settings.getStringOr("locationsAccessDisabledMessage", "Please allow location access");
        locationSettingsOffMessageKey = settings.getStringOr("locationSettingsTurnedOffMessage", "Please turn on your locations");

        // A configured retailerId wins, and the settings value is used only when the configured
        // one is empty.
        retailerId = AppConfiguration.getConfigValue("retailerId");
        if (TextUtils.isEmpty(retailerId)) {
            retailerId = settings.getString("retailerId");
        }

        final Data data = new Data("{}");
        data.putString("retailerId", retailerId);
        DataStore.getInstance().put("RetailerData", data, "persist");
        AppConfiguration.loadDefaultAppConfig();
    }

    /**
     * A deep link is stored as a Uri extra with NEW_TASK and CLEAR_TASK, so launching replaces any
     * existing task and onCreate reads it from ccmdDeepLinkUri. The notification action is stored
     * as a string for getNotificationSyncData. A null data gives a plain intent.
     */
    public static Intent buildLaunchIntent(Context context, Data data) {
        Intent intent = new Intent(context, CcmdActivity.class);
        if (data != null) {
            String deepLinkUri = data.getString("launchDeepLinkUri");
            if (!TextUtils.isEmpty(deepLinkUri)) {
                Uri uri = Uri.parse(deepLinkUri);
                intent.putExtra("ccmdDeepLinkUri", uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }

            Data notificationSyncAction = data.getData("notificationSyncAction");
            if (notificationSyncAction != null) {
                intent.putExtra("notificationSyncAction", notificationSyncAction.toString());
            }
        }

        return intent;

    }

    /**
     * Returns the child manager of a visible custom popup, otherwise that of a visible page when
     * no popup root is shown, otherwise the activity's own manager. An AppException gives null.
     */
    public FragmentManager getActiveFragmentManager() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            if (customPopupRoot.getVisibility() == View.VISIBLE && customPopupFragment != null
                    && customPopupFragment.isVisible()) {
                fm = customPopupFragment.getChildFragmentManager();
            } else if ((customPopupRoot.getVisibility() == View.GONE || customPopupRoot
                    .getVisibility() == View.INVISIBLE) && pageRoot.getVisibility() == View.VISIBLE && pageFragment != null
                    && pageFragment.isVisible()) {
                fm = pageFragment.getChildFragmentManager();
            }
            return fm;
        } catch (AppException e) {

        }
        return null;
    }

    /**
     * Does nothing when suppressed. A null response shows a generic error, and any other response
     * builds its popup from the AppApiErrorSuppressionData settings.
     */
    public void showApiError(ApiResponse apiResponse, boolean apierrorsuppress) {
        if (!apierrorsuppress) {
            try {
                if (apiResponse != null) {
                    showSystemPopup(apiResponse.getErrorDetails(
                            DataStore.getInstance().getData("AppApiErrorSuppressionData")));
                } else {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("title", "Error");
                    jsonObject.put("message", "system Error");
                    showSystemPopup(new Data(jsonObject));
                }
            } catch (JSONException e) {
                Logger.warning(TAG, "JSONException - showErrorSystemPopup : " + e.getMessage());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The card number goes to the CardNumberInput element of the current page. Expiry month
        // and year go to the views tagged for them only when the expiry is valid and both views
        // exist; a month of 7 is written as "7".
        if (requestCode == MY_CARDIO_REQUEST_CODE) {
            if ((data != null) && data.hasExtra("io.card.payment.scanResult")) {
                CreditCard scannedCard = data.getParcelableExtra("io.card.payment.scanResult");

                // Set the card number on the field.
                BaseElement cardNumberField = ContentRegistry.getInstance()
                        .getComponent(currentPageName, null, this).findComponent("CardNumberInput", null);
                if (cardNumberField instanceof TextInput) {
                    ((TextInput) cardNumberField).setValue(scannedCard.cardNumber);
                }

                // Set the expiration date on the fields.
                TextView mExpMonth = (TextView) findViewByTag("ExpirationMonthInput");
                TextView mExpYear = (TextView) findViewByTag("ExpirationYearInput");
                if (scannedCard.isExpiryValid() && mExpMonth != null && mExpYear != null) {
                    mExpMonth.setText(String.valueOf(scannedCard.expiryMonth));
                    mExpYear.setText(String.valueOf(scannedCard.expiryYear));
                }
            }
        } else if (requestCode == RC_BARCODE_CAPTURE) {
            // Only a successful result is used. The element searched is the custom popup when its
            // target is set and its root is visible, otherwise the current page.
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    // Set the card number on the field.
                    BaseElement page = ContentRegistry.getInstance().getComponent(currentPageName, null, this);
                    if (!TextUtils.isEmpty(customPopupTarget)
                            && customPopupRoot.getVisibility() == View.VISIBLE) {
                        // Popup is visible.
                        page = ContentRegistry.getInstance().getComponent(customPopupTarget, null, this);
                    }
                    BaseElement cardNumberField = page.findComponent("CardNumberInput", null);

                    if (cardNumberField instanceof TextInput) {
                        ((TextInput) cardNumberField).setValue(barcode.displayValue);
                    }
                    Logger.info(TAG, "Barcode read: " + barcode.displayValue);
                } else {
                    Logger.warning(TAG, "No barcode captured, intent data is null");
                }
            }

        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Passes null, so the WebView step of handleBack is skipped.
            handleBack(null);
        } catch (AppException e) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so other code can reach the activity during the start-up that follows.
        instance = this;
        getWindow().setFlags(8192, 8192);
        setContentView(R.layout.activity_ccmdactivity);
        helper = LocationProvider2.getInstance(getActivity2());
        pageRoot = (FrameLayout) findViewById(R.id.ccmd_page_root);
        customPopupRoot = (FrameLayout) findViewById(R.id.ccmd_custom_popup_root);
        debugErrorPopup = (LinearLayout) findViewById(R.id.debug_error_popup);
        sessionPopupRoot = (FrameLayout) findViewById(R.id.ccmd_session_popup_root);
        // Both popup roots start hidden, and the page root shows alone until a popup is opened.
        customPopupRoot.setVisibility(View.GONE);
        sessionPopupRoot.setVisibility(View.GONE);
        progressContainer = findViewById(R.id.base_progress_container);
        progressInner = findViewById(R.id.base_progress_inner);
        progressOuter = findViewById(R.id.base_progress_outer);

        // A push notification carries its deep link as the intent data.
        if (getIntent().hasExtra("launchFrom")) {
            if (getIntent().getStringExtra("launchFrom").equalsIgnoreCase("PushNotification")) {
                Uri launchUri = getIntent().getData();
                if (launchUri != null && !TextUtils.isEmpty(launchUri.toString())) {
                    Uri resolvedUri = DeepLinkUriResolver.Companion.resolve(launchUri, this);
                    getIntent().putExtra("ccmdDeepLinkUri", resolvedUri);
                }
            }
        }
        if (getIntent().hasExtra("ccmdDeepLinkUri")) {
            deepLinkUri = (Uri) getIntent().getParcelableExtra("ccmdDeepLinkUri");
        } else {
            // Without a deep link, stored DeepLinkData is cleared so an old link is not reused.
            deepLinkUri = null;
            DataStore.getInstance().put("DeepLinkData", null, "no");
        }

        // The debug extra selects the content source: LOCAL fetches local content, CONTENT_REPO
        // fetches the remote repository, and any other value is used as a URL only in a debuggable
        // build, otherwise an empty URL. An empty value falls back to stored data or
        // routeToStartPage.
        if (getIntent().hasExtra("debugJsonSourceURL")) {
            String jsonSource = getIntent().getStringExtra("debugJsonSourceURL");
            if (!TextUtils.isEmpty(jsonSource)) {
                if ("LOCAL".equalsIgnoreCase(jsonSource)) {
                    showProgress();
                    ContentRepoServiceKotlin.Companion.enqueueFetch(this, "RepoTypeLocal", "", new Data("{}"));
                } else if ("CONTENT_REPO".equalsIgnoreCase(jsonSource)) {
                    showProgress();
                    ContentRepoServiceKotlin.Companion.enqueueFetch(this, "RepoTypeRemote", "", startPageLaunchData());
                } else {
                    showProgress();
                    String sourceUrl = isDebuggableBuild() ? jsonSource : "";
                    ContentRepoServiceKotlin.Companion.enqueueFetch(this, "RepoTypeRemote", sourceUrl, startPageLaunchData());
                }
            } else if (DataStore.getInstance().getProjectData(null) != null
                    && !DataStore.getInstance().getProjectData(null).isEmpty()) {
                initializeApp();
            } else {
                routeToStartPage();
            }
        } else if (DataStore.getInstance().getData("ContentRepoData") != null
                && !DataStore.getInstance().getProjectData(null).isEmpty()) {
            initializeApp();
        } else {
            // The fetch carries launchPageName, so fetchContentReceiver starts the app even when
            // the content did not change.
            routeToStartPage();
        }

        // Saved location flags are restored after the launch path has started, so they do not
        // affect that choice.
        if (savedInstanceState != null) {
            LocationPermissions.setAvailable(savedInstanceState.getBoolean(locationPromptShownKey));
            locationFlow = savedInstanceState.getBoolean(enableLocationPromptShownKey);
        }
        AppActionHelper.getInstance().init(this);
        ActivityTracker.getInstance().attach(this);
        Logger.error("PageFragment", "CcmdActivity onCreate");
    }

    /**
     * Names the start page, so the end of a fetch shows it even when the content did not change
     * (fetchContentReceiver reloads only then).
     */
    private Data startPageLaunchData() {
        Data launchData = new Data("{}");
        launchData.putString("launchPageName", ViewUtils.hasCredentials() ? homePageName : loginPageName);
        return launchData;
    }

    /**
     * Checks the FLAG_DEBUGGABLE bit of the application flags.
     */
    private boolean isDebuggableBuild() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
        ActionCache.getInstance().clear();
        PageCache.Companion.getInstance().evictCache("session");
        Logger.error("PageFragment", "CcmdActivity onDestroy");
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        try {
            super.onNewIntent(newIntent);
            setIntent(newIntent);
        } catch (AppException e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Data formData = new Data();
        formData = collectFieldValues(currentPageFragment, formData);
        // stored form field values
        DataStore.getInstance().put("StrippedFormData", formData, "secure");
        Logger.error("PageFragment", "CcmdActivity onPause");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        BaseElement component;
        Data payload;

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (LocationPermissionManager.INSTANCE.isLocationRequestCode(this, requestCode)) {
            LocationPermissions.onPermissionResult(this, requestCode, permissions, grantResults);
        } else if (pendingRequests.containsKey(requestCode)) {
            String permission = (String) pendingRequests.get(requestCode).get(0);
            component = (BaseElement) pendingRequests.get(requestCode).get(1);
            payload = (Data) pendingRequests.get(requestCode).get(2);
            if (payload != null) {
                if (!TextUtils.isEmpty(permission) && grantResults.length > 0
                        && permissions[0].equals(permission)) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (component != null) {
                            new ActionHandler(component, payload, this, null).execute(component.buildState());
                        } else {
                            new ActionHandler(null, payload, this, null).execute(null);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Data formData;
        formData = DataStore.getInstance().getData("StrippedFormData");
        setPageFieldValues(currentPageFragment, formData);
        DeepLinkUriResolver.Companion.refresh(this);
        LocationPermissionsDataManager.refreshLocationStatus(getApplicationContext());
        LocationPermissionsDataManager.saveLocationState(getApplicationContext());
        ForegroundTracker.onResume(getApplicationContext());
        Logger.error("PageFragment", "CcmdActivity onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(locationPromptShownKey, LocationPermissions.isAvailable());
        outState.putBoolean(enableLocationPromptShownKey, locationFlow);
    }

    @Override
    public void onStart() {
        try {
            super.onStart();
            LocationPermissionsDataManager.refreshLocationStatus(this);
            LocationPermissionsDataManager.updateLocationServices(getApplicationContext());
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(dataLoadReceiver,
                            new IntentFilter("com.quaridor.ccmd.data.action.DATA_LOAD_FINISHED"));
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(dataChangedReceiver,
                            new IntentFilter("com.quaridor.ccmd.data.action.DATA_CHANGED"));
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(fetchContentReceiver,
                            new IntentFilter("com.quaridor.ccmd.data.action.FETCH_CONTENT_FINISHED"));
            Logger.error("PageFragment", "CcmdActivity onStart");
        } catch (AppException e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        pendingRequests.clear();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dataLoadReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fetchContentReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dataChangedReceiver);
        TemplateUtils.initialize(this);
        Data sESData = DataStore.getInstance().getData("Internal_SessionData");
        if (sESData != null && !sESData.isEmpty()) {
            // The location prompt flag is dropped from session data so the next start can show the
            // prompt again.
            sESData.remove("isLocationPromptShown");
            DataStore.getInstance().putCache("Internal_SessionData", sESData);
        }
        Logger.error("PageFragment", "CcmdActivity onStop");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            LocationPermissionsDataManager.refreshLocationStatus(this);
            LocationPermissionsDataManager.updateLocationServices(getApplicationContext());
            EventBus.post("WindowsFocusEvent");
        }
    }

    /**
     * Fills formData in place and returns it, descending only into elements whose isPage() is
     * true. Text inputs store their formatted text, date pickers their text, and image and boolean
     * fields their selected flag, each under the element's name. Each field is reset after
     * reading; for example, a text input named zip holding 12345 with no format stores zip =
     * "12345" and is then cleared.
     */
    private Data collectFieldValues(BaseElement component, Data formData) {
        if (component == null) {
            return formData;
        } else if (component.isPage()) {
            for (Object child : ((ContainerElement) component).getChildren()) {
                collectFieldValues((BaseElement) child, formData);
            }
            return formData;
        } else if (component instanceof TextInput) {
            ValueFormatter format = ((TextInput) component).format;
            String result = ((TextInput) component).getText2();
            if (format != null) {
                result = ((TextInput) component).format.format(result);
            }
            formData.putString(component.name, result);
            component.onReset();
        } else if (component instanceof DatePickerField) {
            String result = ((DatePickerField) component).getText2();
            formData.putString(component.name, result);
            component.onReset();
        } else if (component instanceof ImageField) {
            formData.putBoolean(component.name, ((ImageField) component).selected);
            component.onReset();
        } else if (component instanceof BooleanField) {
            formData.putBoolean(component.name, ((BooleanField) component).selected);
            component.onReset();
        }
        return formData;
    }

    /**
     * Does nothing for a null or empty map. Each field receives a Data with a single value entry
     * through onParametersChanged, and a missing boolean name gives false.
     */
    private void setPageFieldValues(BaseElement component, Data formData) {
        if (formData == null || formData.isEmpty())
            return;
        if (component == null) {
            return;
        } else if (component.isPage()) {
            for (Object child : ((ContainerElement) component).getChildren()) {
                setPageFieldValues((BaseElement) child, formData);
            }
        } else if (component instanceof TextInput) {
            Data value = new Data();
            value.putString("value", formData.getString(component.name));
            component.onParametersChanged(value);
        } else if (component instanceof DatePickerField) {
            Data value = new Data();
            value.putString("value", formData.getString(component.name));
            component.onParametersChanged(value);
        } else if (component instanceof ImageField) {
            Data value = new Data();
            value.putBoolean("value", formData.getBooleanOrFalse(component.name));
            component.onParametersChanged(value);
        } else if (component instanceof BooleanField) {
            Data value = new Data();
            value.putBoolean("value", formData.getBooleanOrFalse(component.name));
            component.onParametersChanged(value);
        }

    }

    /**
     * While the custom popup root is shown, the popup is searched before the page. Otherwise only
     * the page is searched, and the popup root is always tried last, so a tag found in neither
     * gives null.
     */
    protected View findViewByTag(String tag) {
        View view;
        if (customPopupRoot.isShown()) {
            view = customPopupRoot.findViewWithTag(tag);
            if (view == null) {
                view = pageRoot.findViewWithTag(tag);
            }
        } else {
            view = pageRoot.findViewWithTag(tag);
        }
        return view == null ? customPopupRoot.findViewWithTag(tag) : view;
    }

    /**
     * Both extras must be present for the action state to be updated. Success or suppression marks
     * the action as succeeded, while an error response marks it failed and shows the error. A
     * missing extra shows a generic error unless errors are suppressed.
     */
    private BroadcastReceiver dataLoadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {

            ApiResponse response = TextUtils.isEmpty(intent.getStringExtra("responseData")) ? null
                    : new ApiResponse(intent.getStringExtra("responseData"));
            Data data = TextUtils.isEmpty(intent.getStringExtra("actionData")) ? null
                    : new Data(intent.getStringExtra("actionData"));
            boolean errorSuppress = intent.getBooleanExtra("suppressError", false);

            if (response != null && data != null) {
                Logger.error("PageFragment", "actionData = " + data.toString());
                Logger.error("PageFragment", "responseData = " + response.toString());

                if (response.isSuccess() || errorSuppress) {
                    ActionDispatcher.updateActionState(data, "success");
                } else if (response.isError() && !errorSuppress) {
                    ActionDispatcher.updateActionState(data, "failed");
                    showApiError(response, errorSuppress);
                } else {
                    ActionDispatcher.updateActionState(data, "failed");
                    Logger.warning(TAG, "Api Response Data is null : " + data.toString());
                }
            } else {
                showApiError(null, errorSuppress);
            }

        }
    };

    /**
     * The reset of the named data container runs on the UI thread because it may update views.
     */
    private BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent d) {
            try {
                runOnUiThread(new Runnable() {
                    public void run() {
                        String tempData = d.getStringExtra("dataContainer");
                        Logger.error("PageFragment", "dataChangedReceiver = " + tempData);
                        ValueStore.getInstance().broadcastReset(tempData);
                    }
                });
            } catch (AppException e) {
            }
        }
    };

    private BroadcastReceiver fetchContentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing launch-data extra leaves an empty Data, so only the other two conditions
            // can trigger a reload.
            Data launchData = new Data("{}");
            if (intent.hasExtra("com.quaridor.ccmd.data.extra.LAUNCH_DATA")) {
                launchData = new Data(intent.getStringExtra("com.quaridor.ccmd.data.extra.LAUNCH_DATA"));
            }
            // Reload only for changed content, a pending deep link or a requested launch page;
            // otherwise the page stays and only the fetch's progress ends.
            if (intent.getBooleanExtra("projectDataChanged", false)
                    || (CcmdActivity.this.deepLinkUri != null
                    && !TextUtils.isEmpty(CcmdActivity.this.deepLinkUri.toString()))
                    || !TextUtils.isEmpty(launchData.getString("launchPageName"))) {
                CcmdActivity.this.initializeApp();
            } else {
                CcmdActivity.this.hideProgress();
            }
        }
    };

    /**
     * Prompts only when login information is not yet persisted. Yes opens the fingerprint dialog
     * in acquire mode with no payload, and No clears the temporary stored login form data.
     */
    public void showFingerprintPrompt() {
        if (AppActionHelper.getInstance().getBiometricAuthStatus().equals("loginInfoNotPersisted")) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity2());
            alertDialog.setTitle("Fingerprint Login");
            alertDialog.setMessage("Do you want to Login using fingerprint going forward?");
            alertDialog.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                showFingerprintPopup(null, "acquireMode");
                            } catch (AppException e) {
                            }
                        }
                    });

            alertDialog.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                DataStore.getInstance().put("Internal_Login_FormData_TEMP", null, "secure");
                            } catch (AppException e) {

                            }
                        }
                    });
            // SUBMITLOGIN queues this prompt, and its success comes on the load's worker thread.
            runOnUiThread(() -> alertDialog.create().show());
        }
    }

}
