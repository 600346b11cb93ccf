/*
 * Handles the end of a user-driven camera move. The visible bounds are stored on the layout, and
 * the visible width in meters is compared with maxZoomOutDistance to show or hide the out-of-range
 * notice. Then the redo-search control is shown or hidden, or, when no such control exists, a
 * region fetch is scheduled or the markers are dropped.
 */
package com.quaridor.ccmd.ui;

import android.view.View;

import com.quaridor.shellfleet.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.VisibleRegion;

class CameraIdleListener implements GoogleMap.OnCameraIdleListener {
    final MapReadyCallback callback;
    final GoogleMap map;

    CameraIdleListener(MapReadyCallback callback, GoogleMap googleMap) {
        this.callback = callback;
        this.map = googleMap;
    }

    @Override
    public void onCameraIdle() {
        // Continues only after CameraMoveListener has flagged a move; states such as "Loaded" or
        // "MapClicked" end here.
        if (callback.mapElement.lastEvent != "MapMoved")
            return;

        GoogleMap googleMap = map;
        VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();

        callback.layout.setTag(R.id.maplatlongBounds, visibleRegion.latLngBounds);

        float distance = callback.mapElement.regionDistance(visibleRegion);

        if(callback.mapElement.outOfRangeElement != null && callback.mapElement.outOfRangeView != null){
            // At exactly the limit, for example 128000 m, the notice stays hidden and the branches
            // below also treat the view as out of range.
            if (distance > callback.mapElement.maxZoomOutDistance)
                callback.mapElement.outOfRangeView.setVisibility(View.VISIBLE);
            else
                callback.mapElement.outOfRangeView.setVisibility(View.INVISIBLE);
        }

        if (callback.mapElement.redoSearchElement != null) {
            if (callback.mapElement.redoSearchView != null) {
                if (distance < callback.mapElement.maxZoomOutDistance)
                    callback.mapElement.showRedoSearch();
                else
                    callback.mapElement.cancelRedoSearch();
            }
        } else {
            if (callback.mapElement.uiHandler == null)
                return;

            if (distance < callback.mapElement.maxZoomOutDistance) {
                // Recorded so that the next camera move can cancel it before autoSearchDelay
                // elapses.
                Runnable handlerRunnable = new FetchRunnable(this);
                callback.mapElement.pendingCallbacks.add(handlerRunnable);
                callback.mapElement.uiHandler.postDelayed(handlerRunnable, callback.mapElement.autoSearchDelay);
            } else {
                googleMap.clear();
                callback.mapElement.resetMarkers();
            }
        }
    }
}
