/*
 * Sets up a freshly ready map for MapElement and registers the camera, marker and map-click
 * listeners; each listener holds this callback to reach the element. Once the map has loaded, the
 * camera centers on the "CurrentLocation" entry from DataStore unless marker drawing replaces that
 * step.
 */
package com.quaridor.ccmd.ui;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.percentlayout.widget.PercentFrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import app.action2.Data;
import app.action2.DataStore;

class MapReadyCallback implements OnMapReadyCallback {
    final MapElement mapElement;
    final CcmdActivity activity;
    final PercentFrameLayout layout;

    MapReadyCallback(MapElement mapElement, CcmdActivity activity, PercentFrameLayout layout) {
        this.mapElement = mapElement;
        this.activity = activity;
        this.layout = layout;
    }

    /**
     * Does nothing when no location is stored. The coordinates are parsed as doubles, and the zoom
     * is defaultZoomLevel, 14.
     */
    private void moveToCurrentLocation(GoogleMap googleMap) {
        Data data = DataStore.getInstance().getData("CurrentLocation");
        if (data != null && !data.isEmpty()) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom
                    (new LatLng(Double.parseDouble(data.getString("latitude")), Double.parseDouble(data.getString("longitude"))), mapElement.defaultZoomLevel));
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);

//zoom to Location
        googleMap.setOnMapLoadedCallback(() -> {
            moveToCurrentLocation(googleMap);
        });

        // Permission is checked first because enabling the my-location layer without it throws a
        // SecurityException.
        if (mapElement.showCurrentLocation && ContextCompat.checkSelfPermission(activity.getApplicationContext(),
                "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(mapElement.showCurrentLocation);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        }


        googleMap.setOnCameraMoveStartedListener(new CameraMoveListener(this));

        googleMap.setOnCameraIdleListener(new CameraIdleListener(this, googleMap));

        googleMap.setOnMarkerClickListener(new MarkerClickListener(this));
        googleMap.setOnMapClickListener(new MapClickListener(this));

        // Drawn here only for a positive list count; a single own-binding position is not drawn by
        // this call.
        if (mapElement.markerCount > 0)
            mapElement.drawMarkers(googleMap);

    }
}
