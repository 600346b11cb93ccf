package com.quaridor.ccmd.data.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.quaridor.ccmd.AppHost;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.shellfleet.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.LoyaltyBackend;

/**
 * Content refresh: RELOADCONTENT ("Check for updates" on Login) fetches the
 * project again through MemberRequests.syncProject, which sends the date of the cached copy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.WorkKeepingJobScheduler.class)
public class ContentRefreshTest {
    private LoyaltyBackend backend;
    private Path served;

    @Before
    public void serveProject() throws Exception {
        served = Files.createTempFile("served", ".json");
        Files.write(served, ContentSourceTest.projectWithSubtitle("First edition").getBytes(StandardCharsets.UTF_8));
        System.setProperty("backend.content", served.toString());
        backend = AppHost.startBackend();
    }

    @After
    public void stopBackend() {
        AppHost.stopBackend(backend);
        // System properties live for the whole JVM, so clearing this keeps later tests from seeing
        // a served file.
        System.clearProperty("backend.content");
    }

    @Test
    public void reloadShowsChangedProject() throws Exception {
        AppHost app = AppHost.launch();
        Files.write(served, ContentSourceTest.projectWithSubtitle("Second edition").getBytes(StandardCharsets.UTF_8));
        // Moves the file's date one hour (3,600,000 ms) past now, so the served copy is dated
        // after the cached copy whose date the sync sends.
        Files.setLastModifiedTime(served, FileTime.fromMillis(System.currentTimeMillis() + 3_600_000));

        app.click(app.findByText("Check for updates"));
        // The fetch finishes asynchronously, so this polls until the new subtitle appears.
        app.waitFor(() -> app.texts().contains("Second edition"));

        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("projectData", "").contains("Second edition"));
    }

    @Test
    public void reloadOfUnchangedProjectKeepsPageAndEndsProgress() {
        AppHost app = AppHost.launch();
        // The copy cached by the launch's sync, to check that the reload leaves it unchanged.
        String cached = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("projectData", "");

        app.click(app.findByText("Check for updates"));

        assertTrue(app.texts().toString(), app.texts().contains("First edition"));
        assertEquals(cached, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("projectData", ""));
        // The progress overlay must be hidden again even though nothing new arrived.
        assertTrue(app.activity().findViewById(R.id.base_progress_container).getVisibility() != View.VISIBLE);
    }

    /** The debug source CONTENT_REPO fetches again and shows the start page, changed or not. */
    @Test
    public void debugContentRepoSourceShowsStartPageForUnchangedProject() {
        // A first launch fills the cache, so the debug launch has a cached project to compare
        // with.
        AppHost.launch();
        Intent debugStart = new Intent(RuntimeEnvironment.getApplication(), CcmdActivity.class)
                .putExtra("debugJsonSourceURL", "CONTENT_REPO");

        AppHost app = AppHost.launch(debugStart);

        assertTrue(app.texts().toString(), app.texts().contains("First edition"));
    }
}
