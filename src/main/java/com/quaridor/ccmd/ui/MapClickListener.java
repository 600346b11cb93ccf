/*
 * Forwards a tap on an empty part of the map to MapElement.onMapClicked, which clears the
 * selection and dispatches the MAP actions. A LayoutException is swallowed, and the tapped
 * position is not used.
 */
package com.quaridor.ccmd.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import app.fonts.LayoutException;

class MapClickListener implements GoogleMap.OnMapClickListener {
    final MapReadyCallback callback;

    MapClickListener(MapReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        try {
            callback.mapElement.onMapClicked();
        } catch (LayoutException e) {
            // ignored
        }
    }
}
