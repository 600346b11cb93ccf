/*
 * Delayed task queued by CameraIdleListener that makes the map element fetch data for the current
 * region; an ErrorOmicron is swallowed.
 */
package com.quaridor.ccmd.ui;

import app.fonts.ErrorOmicron;

class FetchRunnable implements Runnable {
    final CameraIdleListener idleListener;

    FetchRunnable(CameraIdleListener cameraIdleListener) {
        this.idleListener = cameraIdleListener;
    }

    @Override
    public void run() {
        try {
            idleListener.callback.mapElement.fetchRegionData();
        } catch (ErrorOmicron e) {
            // ignored
        }
    }
}
