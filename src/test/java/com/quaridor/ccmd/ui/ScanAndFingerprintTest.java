package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.quaridor.ccmd.AppHost;
import com.quaridor.ccmd.core.tools.barcode.BarcodeCaptureActivity;
import com.quaridor.shellfleet.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;

import app.action.ViewUtils;
import app.action2.DataStore;
import app.member.ApiLoads;
import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

/**
 * Fingerprint login, and card and barcode scanning and barcode images, from the
 * started app. The camera and the fingerprint sensor are the device's: their results reach the
 * app as Android delivers them.
 */
public class ScanAndFingerprintTest extends ApiLoads {

    /** The member's cards page, opened from HomeRewards' "More" page. */
    private static AppHost openCardsPage() {
        AppHost app = AppHost.logIn("alex.rivera@example.com", "Passw0rd1").tap("MoreButton", "MoreDevicesCardsButton");
        return app.waitFor(() -> app.findByTag("ScanPaymentCardButton") != null);
    }

    private static String text(Activity activity, String tag) {
        return ((EditText) activity.getWindow().getDecorView().findViewWithTag(tag)).getText().toString();
    }

    /**
     * Card and barcode scanning: the member's card number shows as a barcode; a loyalty card scan
     * first asks for the camera, and the barcode read fills the card number.
     */
    @Test
    public void memberBarcodeAndCapturedLoyaltyCard() throws Exception {
        AppHost app = openCardsPage();
        CcmdActivity page = app.ccmdActivity();
        Bitmap barcode = ((BitmapDrawable) ((ImageView) app.findByTag("MemberCardBarcode")).getDrawable()).getBitmap();
        int[] pixels = new int[barcode.getWidth() * barcode.getHeight()];
        barcode.getPixels(pixels, 0, barcode.getWidth(), 0, 0, barcode.getWidth(), barcode.getHeight());
        assertEquals("6000000000000001", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(barcode.getWidth(), barcode.getHeight(), pixels)))).getText());

        app.click(app.findByTag("ScanLoyaltyCardButton"));
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        assertTrue(app.activity() == page);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        app.settle();

        ShadowActivity.IntentForResult capture = shadowOf(page).getNextStartedActivityForResult();
        Activity camera = app.activity();
        assertTrue(camera instanceof BarcodeCaptureActivity);
        ((EditText) camera.findViewById(R.id.barcode_value)).setText("7000001234567890");
        camera.findViewById(R.id.barcode_done).performClick();
        shadowOf(page).receiveResult(capture.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        assertEquals("7000001234567890", text(page, "CardNumberInput"));
    }

    /**
     * Card and barcode scanning: a payment card read by card.io fills the number and the expiry
     * fields.
     */
    @Test
    public void scannedPaymentCardFillsNumberAndExpiry() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppHost app = openCardsPage();
        CcmdActivity page = app.ccmdActivity();

        app.click(app.findByTag("ScanPaymentCardButton"));
        Intent scan = app.handedOff().get(0);
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(page).receiveResult(scan, CardIOActivity.RESULT_CARD_INFO, new Intent()
                .putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("4111111111111111", 7, 2031, null, null, null)));

        assertEquals("4111111111111111", text(page, "CardNumberInput"));
        assertEquals("7", text(page, "ExpirationMonthInput"));
        assertEquals("2031", text(page, "ExpirationYearInput"));
    }

    /**
     * Fingerprint login: after a password login the member turns fingerprint sign-in on and leaves
     * the app at once; logged out, a dialog closed with back takes no finger, a finger not
     * recognised leaves the Login page, and a recognised one logs the stored member in.
     */
    @Test
    public void fingerprintLoginAfterEnrolment() {
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);

        AppHost app = AppHost.logIn("alex.rivera@example.com", "Passw0rd1");
        app.waitFor(() -> app.texts().contains("Do you want to Login using fingerprint going forward?"));
        app.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        sensor.authenticationSucceeds();
        // Sent to the background while the success shows, the app closes the dialog a second after.
        app.leave();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(app.texts().contains("Enable Fingerprint Sign in"));

        AppHost again = AppHost.launch();
        again.click(again.findByTag("LogoutButton"));
        again.waitFor(() -> again.findByTag("LoginButton") != null);
        // Closed with the back key, the dialog no longer listens for a finger.
        again.click(again.findByText("Log in with fingerprint"));
        ShadowDialog.getLatestDialog().onBackPressed();
        again.settle();
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
        again.click(again.findByText("Log in with fingerprint"));
        sensor.authenticationFails();
        again.settle();
        assertTrue(again.texts().toString(), again.texts().contains("Error!  Try Again!"));
        assertTrue(again.findByTag("LoginButton") != null);

        sensor.authenticationSucceeds();
        again.waitFor(() -> again.findByTag("LogoutButton") != null);
        assertTrue(ViewUtils.hasCredentials());
        assertEquals("100000001", DataStore.getInstance().getData("UserData").getString("accountNumber"));
    }
}
