package com.quaridor.ccmd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.LoyaltyBackend;

/**
 * The README's start command, not a test of a job: the device's part around the app. It starts the
 * backend stand-in, launches the launcher activity, lets the main looper settle, prints the texts
 * on screen and draws the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.WorkKeepingJobScheduler.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        LoyaltyBackend backend = AppHost.startBackend();
        try {
            AppHost app = AppHost.launch();
            System.out.println("On screen (" + app.activity().getClass().getSimpleName() + "):");
            for (String text : app.texts()) {
                System.out.println("  " + text);
            }
            View screen = app.activity().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/screen.png");
        } finally {
            AppHost.stopBackend(backend);
        }
    }
}
