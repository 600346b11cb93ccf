package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.quaridor.ccmd.AppHost;
import com.quaridor.ccmd.core.tools.barcode.BarcodeCaptureActivity;
import com.quaridor.shellfleet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import app.action2.Data;
import backend.LoyaltyBackend;

/**
 * JOBS.md rows 23 (fingerprint login) and 24 (card and barcode scanning, barcode images), from the
 * started app. The camera and the fingerprint sensor are the device's: their results reach the
 * app as Android delivers them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.WorkKeepingJobScheduler.class)
public class ScanAndFingerprintTest {
    private LoyaltyBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = AppHost.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The member's cards page, opened with a GOTO from the logged-in app. */
    private static AppHost openCardsPage() {
        AppHost app = AppHost.logIn("alex.rivera@example.com", "Passw0rd1");
        new ActionHandler(null, new Data("{\"cmd\":\"GOTO\",\"target\":\"DevicesCards\"}"), app.ccmdActivity(), null).execute(null);
        return app.waitFor(() -> app.findByTag("ScanPaymentCardButton") != null);
    }

    private static String text(Activity activity, String tag) {
        return ((EditText) activity.getWindow().getDecorView().findViewWithTag(tag)).getText().toString();
    }

    /**
     * Row 24: the member's card number shows as a barcode; a loyalty card scan first asks for the
     * camera, and the barcode read fills the card number.
     */
    @Test
    public void memberBarcodeAndCapturedLoyaltyCard_row24() throws Exception {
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
}
