/*
 * Checks where the start page's project comes from, in order: the content server, then the copy
 * cached in default SharedPreferences, then the Default_Page.json asset. Each test sets up one
 * source and checks for a subtitle only that source carries. projectWithSubtitle builds those
 * variants from the asset by swapping its Login subtitle, and ContentRefreshTest uses it too. Only
 * the served test starts the backend.
 */
package com.quaridor.ccmd.data.content;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.quaridor.ccmd.AppHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.LoyaltyBackend;

/**
 * The start, the content it loads (ContentRepoServiceKotlin with ProjectLoader and
 * DataUtil): the content server's project first, else the copy cached from an earlier sync, else
 * the asset Default_Page.json.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.WorkKeepingJobScheduler.class)
public class ContentSourceTest {
    private static final String ASSET_SUBTITLE = "Log in to see your points";

    private LoyaltyBackend backend;

    @After
    public void stopBackend() {
        // JUnit makes a new instance for each test, so backend is null in every test but the
        // served one.
        if (backend != null) {
            AppHost.stopBackend(backend);
        }
        System.clearProperty("backend.content");
    }

    /** The asset's project with the Login subtitle changed. */
    static String projectWithSubtitle(String subtitle) throws Exception {
        // Read from the source tree relative to the working directory, not through the app's
        // assets; replace changes every occurrence and returns the asset unchanged if the subtitle
        // is absent.
        String asset = new String(Files.readAllBytes(Paths.get("src/main/assets/Default_Page.json")), StandardCharsets.UTF_8);
        return asset.replace(ASSET_SUBTITLE, subtitle);
    }

    @Test
    public void servedProjectWinsOverAsset() throws Exception {
        Path served = Files.createTempFile("served", ".json");
        Files.write(served, projectWithSubtitle("Served by the content server").getBytes(StandardCharsets.UTF_8));
        System.setProperty("backend.content", served.toString());
        backend = AppHost.startBackend();

        AppHost app = AppHost.launch();

        assertTrue(app.texts().toString(), app.texts().contains("Served by the content server"));
        // Proves the served project replaced the asset rather than being shown alongside it.
        assertFalse(app.texts().contains(ASSET_SUBTITLE));
    }

    @Test
    public void cachedProjectIsShownWhenServerIsDown() throws Exception {
        // commit writes synchronously, so the cache is in place before launch; with no backend
        // running, this copy must win over the asset.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("projectData", projectWithSubtitle("Cached at the last sync"))
                .putString("componentData", "{}")
                .commit();

        AppHost app = AppHost.launch();

        assertTrue(app.texts().toString(), app.texts().contains("Cached at the last sync"));
    }

    @Test
    public void assetIsShownWithoutServerOrCache() {
        // No backend and no cached project, so only the asset is left.
        AppHost app = AppHost.launch();

        assertTrue(app.texts().toString(), app.texts().contains(ASSET_SUBTITLE));
    }
}
