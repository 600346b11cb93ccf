package com.quaridor.ccmd.ui;

import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import app.action2.Data;
import app.action2.DataStore;

/**
 * Hands actions over to the OS: settings screens, maps, browser, share sheet and app store, each
 * through an Intent started from the activity given to init. Every open method returns false when
 * there is no activity or nothing on the device handles the Intent. Also reports whether
 * fingerprint login can be used.
 */
public class AppActionHelper {

    private static final AppActionHelper INSTANCE = new AppActionHelper();

    private CcmdActivity activity;

    public static AppActionHelper getInstance() {
        return INSTANCE;
    }

    public static String getAppLabel(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public void init(CcmdActivity activity) {
        this.activity = activity;
    }

    /**
     * "biometricAuthenticationPlatformNotReady" without fingerprint hardware,
     * "biometricAuthenticationFeatureTurnedOff" when no fingerprint is enrolled or the device has no
     * secure lock screen, "allInfoAvailable" when fingerprint login is enabled and its login data is
     * stored, else "loginInfoNotPersisted".
     */
    public String getBiometricAuthStatus() {
        Context context = activity != null ? activity : CcmdActivity.instance;
        FingerprintManager manager = null;
        if (context != null) {
            manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        }
        try {
            if (manager == null || !manager.isHardwareDetected()) {
                return "biometricAuthenticationPlatformNotReady";
            }
            KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (!manager.hasEnrolledFingerprints() || keyguard == null || !keyguard.isKeyguardSecure()) {
                return "biometricAuthenticationFeatureTurnedOff";
            }
        } catch (SecurityException e) {
            return "biometricAuthenticationPlatformNotReady";
        }
        Data systemData = DataStore.getInstance().getData("SystemData");
        if (systemData != null && systemData.getBooleanOrFalse("biometricAuthenticationEnabled")
                && DataStore.getInstance().getData("Internal_Login_FormData") != null) {
            return "allInfoAvailable";
        }
        return "loginInfoNotPersisted";
    }

    public boolean openAppSettings() {
        if (activity == null) {
            return false;
        }
        return start(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }

    public boolean openLocationSettings() {
        return start(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * The app's notification settings; before Android 8 the app's details screen.
     */
    public boolean openNotificationSettings() {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return openAppSettings();
        }
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        return start(intent);
    }

    /**
     * Shows the place, an address or "latitude,longitude", in a maps app.
     */
    public boolean openMap(String place) {
        if (TextUtils.isEmpty(place)) {
            return false;
        }
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(place))));
    }

    public boolean openUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public boolean shareText(String subject, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        return start(Intent.createChooser(intent, subject));
    }

    /**
     * The app's store page, in the store app or else in the browser.
     */
    public boolean openAppStore() {
        if (activity == null) {
            return false;
        }
        String packageName = activity.getPackageName();
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))
                || start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
    }

    private boolean start(Intent intent) {
        if (activity == null) {
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
