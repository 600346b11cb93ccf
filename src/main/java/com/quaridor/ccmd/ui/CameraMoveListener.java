/*
 * Starts a new move cycle when the user drags the map or a built-in map control animates it.
 * lastEvent becomes "MapMoved", which CameraIdleListener requires, and every fetch still queued on
 * the UI handler is cancelled and dropped from the list.
 */
package com.quaridor.ccmd.ui;

import com.google.android.gms.maps.GoogleMap;

class CameraMoveListener implements GoogleMap.OnCameraMoveStartedListener {
    final MapReadyCallback callback;

    CameraMoveListener(MapReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCameraMoveStarted(int i) {
        if ((i == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE || i == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) && callback.mapElement.uiHandler != null) {
            callback.mapElement.lastEvent = "MapMoved";
            for (Runnable handlerRunnable : callback.mapElement.pendingCallbacks){
                callback.mapElement.uiHandler.removeCallbacks(handlerRunnable);
            }
            callback.mapElement.pendingCallbacks.clear();
        }
    }
}
