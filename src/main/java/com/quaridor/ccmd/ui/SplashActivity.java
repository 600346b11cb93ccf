package com.quaridor.ccmd.ui;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import app.action2.Data;
import app.action2.DeepLinkHandler;

/**
 * The launcher. It starts the Branch session for the launch intent; once the session has answered
 * with the launch data (a "launchDeepLinkUri" when a link opened the app), CcmdActivity takes over
 * and this activity finishes.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();
        DeepLinkHandler.handleIntent(this, getIntent());
    }

    /**
     * A link that arrives while the splash is still up restarts the session with the new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        DeepLinkHandler.stopSession(this);
        // A stopped splash restarts the session with this intent in onStart.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            DeepLinkHandler.handleIntent(this, intent);
        }
    }

    public void onLaunchDataReady(Data data) {
        startActivity(CcmdActivity.buildLaunchIntent(this, data));
        finish();
    }
}
