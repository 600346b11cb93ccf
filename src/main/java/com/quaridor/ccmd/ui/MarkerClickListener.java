/*
 * Forwards marker taps to MapElement.onMarkerClicked and reports them as consumed, so the map
 * skips its default marker handling.
 */
package com.quaridor.ccmd.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import app.fonts.LayoutException;
import app.fonts.MeasureException;

class MarkerClickListener implements GoogleMap.OnMarkerClickListener {
    final MapReadyCallback callback;

    MarkerClickListener(MapReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        try {
            try {
                callback.mapElement.onMarkerClicked(marker);
            } catch (MeasureException e) {
                // ignored
            }
            // Also reached after a swallowed MeasureException; only a LayoutException leads to
            // false, which allows the default handling.
            return true;
        } catch (LayoutException e) {
        }
        return false;
    }
}
