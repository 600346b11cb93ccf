/*
 * Renders a Google map inside a percent frame layout and keeps its markers in step with bound
 * data. Marker positions come from the element's own latitude and longitude bindings or from
 * markerCount list entries resolved through DataStore. Icons come from per-marker pin elements
 * rendered to bitmaps, from downloaded pin images, or from per-marker image loading. createView
 * builds the view and registers MapReadyCallback, whose listeners report moves, idles and clicks
 * back here. The shared lastEvent string decides whether idles trigger searches, whether
 * initialize redraws and whether the first marker is auto-selected. The selection lives in
 * ValueStore under "[selected]" and as a cached property.
 */
package com.quaridor.ccmd.ui;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.percentlayout.widget.PercentFrameLayout;

import com.quaridor.shellfleet.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.action.ActionDispatcher;
import app.action.ViewUtils;
import app.action2.Data;
import app.action2.DataStore;
import app.action2.ValueStore;
import app.fonts.ImageCdn;
import app.fonts.MeasureException;
import app.location3.LocationPermissionManager;
import app.log.AppCrypto;
import app.log.ImageLoader;
import app.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapElement extends BaseElement {

    /**
     * Holds "Initialized", "MapMoved", "Loaded", "MapClicked", "MarkerSelected" or "DataChanged",
     * as set by this code; it is empty before createView. The value gates searches, redraws and
     * auto-selection.
     */
    String lastEvent = "";
    /**
     * Camera zoom used when only one position is shown and when centering on the stored current
     * location.
     */
    float defaultZoomLevel = 14;
    protected Boolean showCurrentLocation;
    protected int defaultZoom;
    protected String latitudeBinding;
    protected String longitudeBinding;
    private String latitudeSource;
    private String longitudeSource;
    private String latitudeValue;
    private String longitudeValue;
    /**
     * Optional child elements; createView creates their views and adds them over the map.
     */
    BaseElement redoSearchElement, outOfRangeElement;
    View redoSearchView;
    View outOfRangeView;
    private String sourceType;
    private String pinImage = "";
    private String selectedPinImage = "";
    /**
     * Positions to draw, in marker order; each marker's tag is its index in this list.
     */
    private List<LatLng> latLngs = new ArrayList<>();
    /**
     * Pin elements built per marker in refreshMarkers, with a null slot for the own-binding
     * position; PageLoadRunnable only checks whether this list is empty.
     */
    List<BaseElement> markerElements= new ArrayList<>();
    private List<View> markerViews = new ArrayList<>();
    private Bitmap pinBitmap, selectedPinBitmap;
    /**
     * Image addresses used as given when imageSource is "URL", otherwise resolved through
     * ImageCdn.
     */
    private String pinUrl, selectedPinUrl = "";
    private BaseElement pinElement, selectedPinElement;
    /**
     * Name of the selected pin element before refreshMarkers appends "_Selected_" and an index, so
     * the suffixes do not pile up across redraws.
     */
    private String selectedPinBaseName;
    // The image library holds a target only weakly, so the pin targets are kept here.
    private Target pinTarget, selectedPinTarget;
    private View pinView, selectedPinView;
    /**
     * Index of the marker drawn with the selected icon; -1 means none.
     */
    private int selectedIndex = -1;
    private String elementKey;
    private Data mapActionElement;
    /**
     * Number of list entries, parsed from the element's value in updateStateKey.
     */
    int markerCount;
    /**
     * Largest allowed visible width in meters, compared with regionDistance; the default 128000 is
     * 128 km.
     */
    int maxZoomOutDistance;
    /**
     * Set by fetchRegionData so that the next data change keeps the camera where it is instead of
     * refitting.
     */
    boolean needsRedo = false;
    /**
     * When true, the next completed map load moves the camera to the markers; fitCamera clears it.
     */
    boolean pendingFit = false;
    /**
     * Both this handler and pendingCallbacks are created in createView; the listeners touch
     * pendingCallbacks only after checking that the handler is set.
     */
    Handler uiHandler;
    List<Runnable> pendingCallbacks;
    /**
     * MAP actions read from a "mapActions" array; a single object goes to mapActionElement
     * instead.
     */
    public List<Data> mapActions = new ArrayList<>();
    private MapView mapView;
    /**
     * Parameters given to createView, reused for child views and by PageLoadRunnable.
     */
    Data attributes;
    /**
     * Delay in milliseconds between a camera idle and the automatic region fetch.
     */
    int autoSearchDelay = 2000;

    public MapElement(Data parameters, BaseElement parent) {
        super(parameters, parent);
        readAttributes3(parameters);
    }

    /**
     * Reads the map configuration once, at construction. The child elements for the redo button,
     * the pins and the out-of-range notice are created here; their views are created later in
     * createView.
     */
    private void readAttributes3(Data parameters) {
        defaultZoom = parameters.getInt("defaultZoomLevel", 10);
        showCurrentLocation = parameters.getBooleanOrFalse("showCurrentLocation");
        latitudeBinding = parameters.getString("latitudeBinding");
        longitudeBinding = parameters.getString("longitudeBinding");
        sourceType = parameters.getString("imageSource");

        if (parameters.has("mapRedoSearchElement"))
            redoSearchElement = BaseElement.createComponent(parameters.getData("mapRedoSearchElement"), this);

        maxZoomOutDistance = parameters.getInt("maxZoomOutDistance", 128000);

        pinImage = parameters.getString("pinImage");
        selectedPinImage = parameters.getString("selectedPinImage");

        // With "URL", in any letter case, the image strings are used as given; other source types
        // are resolved through ImageCdn.
        if (sourceType.equalsIgnoreCase("URL")) {
            pinUrl = pinImage;
            selectedPinUrl = selectedPinImage;
        } else {
            pinUrl = ImageCdn.resolveImagePath(sourceType, pinImage);
            selectedPinUrl = ImageCdn.resolveImagePath(sourceType, selectedPinImage);

        }

        if (parameters.has("pinElement")) {
            pinElement = BaseElement.createComponent(new Data(parameters.getString("pinElement")), this);
        }

        if (parameters.has("selectedPinElement")) {
            String selectedPinParameters = parameters.getString("selectedPinElement");
            // Every occurrence of this map's binding in the selected pin definition is redirected
            // to the selected entry; for example, "stores" becomes "stores[selected]", so that
            // element reads the selected item.
            selectedPinParameters = selectedPinParameters.replace(getBinding(), getBinding() + "[selected]");
            selectedPinElement = BaseElement.createComponent(new Data(selectedPinParameters), this);
            selectedPinBaseName = selectedPinElement.getName();
        }

        if (parameters.has("autoSearchDelay")) {
            String autoSearchDelayStr = parameters.getString("autoSearchDelay");
            // An empty value keeps the 2000 ms default.
            if (!TextUtils.isEmpty(autoSearchDelayStr))
                autoSearchDelay = AppCrypto.parseDurationMillis(autoSearchDelayStr);
        }

        if (parameters.has("mapOutOfRangeInfoElement")) {
            outOfRangeElement = BaseElement.createComponent(new Data(parameters.getString("mapOutOfRangeInfoElement")), this);
        }
    }

    /**
     * Hides the redo-search element, but only once its component view exists; showRedoSearch
     * mirrors this.
     */
    final void cancelRedoSearch() {
        if (redoSearchElement != null && redoSearchElement.getComponentView() != null) {
            redoSearchElement.setVisibilityHidden();
        }
    }

    // Distance between the midpoints of the right and the left edge of the visible region.
    final float regionDistance(VisibleRegion region) {
        float[] topResults;
        float[] bottomResults;
        LatLng farRight, farLeft, nearRight, nearLeft;
        farRight = region.farRight;
        farLeft = region.farLeft;
        nearRight = region.nearRight;
        nearLeft = region.nearLeft;
        float topDistance, bottomDistance;
        topResults = new float[2];
        // Each point averages a far corner and a near corner; for example, right-edge latitudes
        // 10.2 and 10.0 give 10.1. distanceBetween writes the distance in meters into results[0].
        Location.distanceBetween((farRight.latitude + nearRight.latitude) / 2, (farRight.longitude + nearRight.longitude) / 2, (farLeft.latitude + nearLeft.latitude) / 2, (farLeft.longitude + nearLeft.longitude) / 2, topResults);
        topDistance = topResults[0];

        bottomResults = new float[2];
        Location.distanceBetween((farRight.latitude + nearRight.latitude) / 2, (farRight.longitude + nearRight.longitude) / 2, (farLeft.latitude + nearLeft.latitude) / 2, (farLeft.longitude + nearLeft.longitude) / 2, bottomResults);
        bottomDistance = bottomResults[0];

        // The larger of the two measurements is returned.
        float distance = topDistance > bottomDistance ? topResults[0] : bottomResults[0];
        return distance;
    }


    /**
     * Logs which renderer the Maps SDK chose; createView passes it as the MapsInitializer
     * callback.
     */
    private static void logRenderer(MapsInitializer.Renderer renderer) {
        try {
            switch (renderer) {
                case LATEST:
                    Logger.info("MapElement_", "The latest version of the renderer is used.");
                    break;
                case LEGACY:
                    Logger.info("MapElement_", "The legacy version of the renderer is used.");
                    break;
            }
        } catch (MeasureException e) {
            // ignored
        }
    }

    /**
     * Waits for the map asynchronously and then redraws all markers; a null view is ignored.
     */
    private void attachMap(MapView mapView) {
        if (mapView != null) {

            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    try {
                        drawMarkers(googleMap);
                    } catch (MeasureException e) {
                        // ignored
                    }
                }
            });
        }
    }

    /**
     * Turns on the my-location layer and its button when showCurrentLocation is set and fine
     * location permission is granted; it is called for every incoming message.
     */
    private void enableMyLocation() {
        MapView mapView = findMapView();
        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if (showCurrentLocation && ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                            "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                        googleMap.setMyLocationEnabled(showCurrentLocation);
                        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    }
                }
            });
        }
    }


    /**
     * Returns the cached MapView or looks it up by id in the component layout; returns null when
     * neither exists.
     */
    private MapView findMapView() {
        if (mapView != null)
            return mapView;

        final FrameLayout layout = (PercentFrameLayout) componentView.getView();
        if (layout != null) {
            final MapView mapView = layout.findViewById(R.id.mapView);
            return mapView;
        }
        return null;
    }

    /**
     * Builds a child element with this map as its parent and creates its view with the createView
     * attributes; a MeasureException yields null.
     */
    private View buildElementView(Data parameters) {
        try {
            BaseElement element = BaseElement.createComponent(parameters, MapElement.this);
            View view = element.createView(getActivity(), attributes);
            return view;
        } catch (MeasureException e) {
            return null;
        }
    }

    /**
     * Reads the "[selected]" entry of this map's binding. An empty value gives -1, and a
     * non-numeric value makes parseInt throw.
     */
    private int getSelectedIndex() {
        String binding = ValueStore.getInstance().getValueString(getBinding() + "[selected]");
        if (!TextUtils.isEmpty(binding))
            return Integer.parseInt(binding);
        return -1;
    }

    /**
     * Rebuilds positions and pin elements from current data at the start of each drawMarkers call.
     * updateStateKey runs first so that elementKey, the coordinates and markerCount are current.
     */
    private void refreshMarkers() {

        updateStateKey();
        // The lists are cleared together so that marker indices start at 0 again.
        latLngs.clear();
        markerElements.clear();
        markerViews.clear();
        selectedPinView = null;
        selectedIndex = -1;


        // The own-coordinate position is used when there is no list key or the key ends in
        // "[selected]", and only when both coordinates are non-empty.
        if ((TextUtils.isEmpty(elementKey) || elementKey.endsWith("[selected]")) && !TextUtils.isEmpty(latitudeValue) && !TextUtils.isEmpty(longitudeValue)) {
            latLngs.add(new LatLng(Double.parseDouble(latitudeValue), Double.parseDouble(longitudeValue)));
            // Empty entries keep marker element positions aligned with latLngs.
            markerElements.add(null);
            markerViews.add(null);
        }

        if (!TextUtils.isEmpty(elementKey) && markerCount > 0) {

            // The last binding segment, for example "stores" from "data.stores", is stored in
            // ValueStore with each index in turn.
            String key = getBinding().substring(getBinding().lastIndexOf(".") + 1);
            for (int i = 0; i < markerCount; i++) {
                ValueStore.getInstance().putValue(key, i);
                // The action key for entry i, for example "stores[3]", against which both
                // coordinate bindings are resolved.
                String actionKey = elementKey + "[" + i + "]";
                String tempLatitudeBinding = ViewUtils.restoreIndexedPath(actionKey, latitudeBinding);
                String tempLatitudeValue = DataStore.getInstance().getValue(tempLatitudeBinding);
                String tempLongitudeBinding = ViewUtils.restoreIndexedPath(actionKey, longitudeBinding);
                String tempLongitudeValue = DataStore.getInstance().getValue(tempLongitudeBinding);

                // An entry missing either coordinate gets no position and no pin element.
                if (TextUtils.isEmpty(tempLatitudeValue) || TextUtils.isEmpty(tempLongitudeValue))
                    continue;
                latLngs.add(new LatLng(Double.parseDouble(tempLatitudeValue), Double.parseDouble(tempLongitudeValue)));

                if (pinElement != null) {
                    // Each marker gets a new pin element built from a copy of the template's
                    // original parameters, named with the suffix _i and tied to entry i through
                    // its action key.
                    Data originalData = new Data(pinElement.getOriginalParameters().toString());
                    BaseElement element = BaseElement.createComponent(originalData, MapElement.this);
                    element.setName(element.getName() + "_" + i);
                    markerElements.add(element);
                    markerViews.add(element.createView(getActivity(), attributes));
                    element.setActionKey(actionKey);
                }

            }
        }

        // Selection handling runs only when a selected image or a selected pin element is
        // configured.
        if (!TextUtils.isEmpty(selectedPinImage) || selectedPinElement != null) {
            int binding = getSelectedIndex();
            selectedIndex = binding;

            // With autoSelect set and no stored selection, marker 0 is selected, which stores the
            // index and dispatches CLICK. This is skipped right after a marker selection or a map
            // click, so a cleared selection stays cleared.
            if (autoSelect && lastEvent != "MarkerSelected" && lastEvent != "MapClicked" && binding == -1) {
                selectedIndex = 0;
                selectMarker("0");
            }

            if (selectedPinElement != null) {
                // For example, base name "pin" and index 2 give "pin_Selected_2" with action key
                // "stores[2]"; with no selection the index is -1.
                selectedPinElement.setName(new StringBuilder().append(selectedPinBaseName).append("_Selected_").append(selectedIndex).toString());
                selectedPinView = selectedPinElement.createView(getActivity(), MapElement.this.attributes);
                selectedPinElement.setActionKey(new StringBuilder().append(elementKey).append("[").append(selectedIndex).append("]").toString());
            }
        }
    }


    /**
     * Stores the selection as a cached property of the root and in ValueStore, then dispatches
     * CLICK for this element; the index arrives as the marker's tag string.
     */
    final void selectMarker(String index) {
        BaseElement element = getRoot();
        setCachedProperty(element.getName(), instanceId, "mapSelectedIndex", "" + index);
        ValueStore.getInstance().storeValue(getBinding() + "[selected]:" + index);
        ActionDispatcher.onEvent(this, "CLICK", getActivity(), componentView.getView());
    }


    /**
     * Icon priority is the rendered selected pin element, then the downloaded selected bitmap,
     * then per-marker loading from selectedPinUrl.
     */
    private void setSelectedMarkerIcon(Marker selectedMarker, final int position) {
        if (selectedPinElement != null && selectedPinView != null) {
            Bitmap selectedBitmap = ViewUtils.captureBitmap(selectedPinElement, selectedPinView);
            selectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(selectedBitmap));
        } else if (selectedPinBitmap != null) {
            selectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(selectedPinBitmap));
        } else {
            ImageLoader.getInstance().loadMarkerIcon(selectedPinUrl, selectedMarker);
        }
    }


    /**
     * Same order for normal markers. The element is used only when both lists hold an entry at
     * position and that element is present.
     */
    private void setMarkerIcon(Marker marker, final int position) {
        if (markerElements != null && position < markerElements.size() && markerElements.get(position) != null && markerViews != null && position < markerViews.size()) {
            Bitmap bitmap = ViewUtils.captureBitmap(markerElements.get(position), markerViews.get(position));
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        } else if (pinBitmap != null) {
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(pinBitmap));
        } else {
            ImageLoader.getInstance().loadMarkerIcon(pinUrl, marker);
        }
    }

    /**
     * Returns bounds that cover every position, or null when the builder throws, as it does when
     * no positions are included.
     */
    private LatLngBounds buildBounds() {

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLngBounds bounds = null;
        try {
            for (LatLng latLng : latLngs) {
                builder.include(latLng);
            }
            bounds = builder.build();
        } catch (Exception e) {
            // no bounds can be built, null is returned
        }
        return bounds;
    }

    /**
     * Moves the camera only while pendingFit is set. One position is centered at defaultZoomLevel
     * 14; several positions are fitted to their bounds, using the map_padding dimension as
     * padding.
     */
    private void fitCamera(GoogleMap googleMap)  {
    if (!pendingFit)
        return;

        if (latLngs.size() == 1) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom
                    (new LatLng(latLngs.get(latLngs.size() - 1).latitude,
                            latLngs.get(latLngs.size() - 1).longitude), defaultZoomLevel));
        }

        if (latLngs.size() > 1) {
            LatLngBounds bounds = buildBounds();

            Resources r = getActivity().getResources();
            int px = (int) r.getDimension(R.dimen.map_padding);
            if (bounds != null)
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, px));

        }

            // Cleared even when nothing moved, so later redraws keep the camera until something
            // sets pendingFit again.
            pendingFit = false;

    }


    /**
     * Rebuilds the marker data, clears the map and adds one marker per position, tagged with its
     * index as a string. The camera fit and lastEvent "Loaded" wait for the map-loaded callback.
     */
    final void drawMarkers(GoogleMap googleMap) {
        try {

            refreshMarkers();

            // Clearing removes all existing markers, so every call redraws from scratch.
            googleMap.clear();

            if (latLngs.size() > 0) {
                GoogleMap.OnMapLoadedCallback mapLoadedCallback = new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        try {
                            fitCamera(googleMap);
                        } catch (MeasureException e) {
                            // ignored
                        }
                        lastEvent = "Loaded";
                    }
                };
                googleMap.setOnMapLoadedCallback(mapLoadedCallback);

                if (latLngs.size() >= 1) {

                    for (int i = 0; i < latLngs.size(); i++) {
                        Marker marker = googleMap.addMarker(new MarkerOptions().position(latLngs.get(i)));
                        marker.setTag("" + i);

                        // Only the marker at selectedIndex gets the selected icon; with -1, every
                        // marker uses the normal icon.
                        if (selectedIndex != -1 && i == selectedIndex)
                            setSelectedMarkerIcon(marker, i);
                        else
                            setMarkerIcon(marker, i);

                    }

                }
            }
        } catch (MeasureException e) {
            // ignored
        }
    }


    /**
     * Reads the actions when none are loaded yet, then selects the tapped marker by its index tag;
     * a marker with an empty tag is ignored.
     */
    final void onMarkerClicked(Marker selectedMarker) {

        if (!(mapActions != null && mapActions.size() > 0 && mapActionElement != null))
            readActions(getOriginalParameters());

        final String selectedMarkerTag = (String) selectedMarker.getTag();

        if (!TextUtils.isEmpty(selectedMarkerTag)) {
            selectMarker(selectedMarkerTag);
        }
    }


    /**
     * Clears the selection and dispatches the MAP actions. lastEvent "MapClicked" lets
     * matchesLoadAction accept the empty selection and stops refreshMarkers from auto-selecting.
     */
    final void onMapClicked() {
        lastEvent = "MapClicked";
        String currentBinding = getBinding();
        ValueStore valueStore = ValueStore.getInstance();
        valueStore.removeValue((new StringBuilder()).append(currentBinding).append("[selected]").toString());

        if ((mapActions == null || mapActions.size() == 0) || (mapActionElement == null))
            readActions(getOriginalParameters());

        List<Data> actions = getActions("MAP");
        Data mapAction = getActionByName("MAP");

        // Dispatch is skipped only for a present but empty list with no single action; a null list
        // still dispatches.
        if (actions != null && actions.size() <= 0 && mapAction == null)
            return;

        ActionDispatcher.onEvent(this, "MAP", getActivity(), componentView.getView());
    }


    final void showRedoSearch() {
        if (redoSearchElement != null && redoSearchElement.getComponentView() != null) {
            redoSearchElement.setVisibilityVisible();
        }
    }

    /**
     * Invalidates this element's state key, runs a FetchDataForMapRegion command that targets this
     * element by name, and sets needsRedo, which PageLoadRunnable reads to skip the next camera
     * fit.
     */
    final void fetchRegionData() {

        DataStore.getInstance().invalidate(getStateKey(), "no");
        StringBuilder paramsBuilder = new StringBuilder();

        paramsBuilder.append("{\"cmd\":\"FetchDataForMapRegion\",\"target\":\"");
        paramsBuilder.append(getName());
        paramsBuilder.append("\"}");
        ActionHandler actionHandler = new ActionHandler(this, new Data(paramsBuilder.toString()), getActivity(), getComponentView().getView());
        actionHandler.execute(null);
        needsRedo = true;
    }

    /**
     * Also matches when the binding's first segment occurs anywhere in the raw pin or selected pin
     * definitions; for example, "stores.name" matches when "stores" occurs there. A binding
     * without a dot is compared whole.
     */
    @Override
    public boolean matchesBinding(String binding) {
        boolean matches = super.matchesBinding(binding);
        String[] bindings = binding.split("\\.");
        if (!TextUtils.isEmpty(getParameters().getString("pinElement")) && getParameters().getString("pinElement").contains(bindings[0]))
            return true;

        if (!TextUtils.isEmpty(getParameters().getString("selectedPinElement")) && getParameters().getString("selectedPinElement").contains(bindings[0]))
            return true;

        return matches;
    }

    /**
     * "MAP" is matched case-insensitively under Locale.ROOT and returns the single map action,
     * possibly null. Other names go to the base class, and a MeasureException yields null.
     */
    @Override
    public Data getActionByName(String name) {
        try {
            switch (name.toUpperCase(Locale.ROOT)) {
                case "MAP":
                    return mapActionElement;
            }
            return super.getActionByName(name);
        } catch (MeasureException e) {
            // ignored
        }
        return null;
    }

    /**
     * The key must be a substring of the binding plus "[selected]". A missing selection counts
     * only after a map click, and an unchanged index returns false. On a change, the new index is
     * cached and true is returned.
     */
    @Override
    public boolean matchesLoadAction(String key) {

        StringBuilder TempselectedBuilder = new StringBuilder();
        TempselectedBuilder.append(getBinding());
        TempselectedBuilder.append("[selected]");

        if (!TempselectedBuilder.toString().contains(key))
            return false;

        // For example, a stored index of 2 with selectedIndex 0 returns true and caches "2", while
        // -1 against -1 returns false.
        int index = getSelectedIndex();
        if (index < 0 && lastEvent != "MapClicked")
            return false;

        if (selectedIndex == getSelectedIndex()) {
            return false;
        }

        BaseElement element = getRoot();
        setCachedProperty(element.getName(), instanceId, "mapSelectedIndex", (new StringBuilder()).append("").append(index).toString());
        return true;
    }

    /**
     * Same name handling as getActionByName, but returns the MAP action list.
     */
    @Override
    public List<Data> getActions(String name) {
        try {
            switch (name.toUpperCase(Locale.ROOT)) {
                case "MAP":
                    return mapActions;
            }
            return super.getActions(name);
        } catch (MeasureException e) {
            // ignored
        }
        return null;
    }


    /**
     * True when either form of MAP action is present; otherwise the base class decides.
     */
    @Override
    public boolean hasActions() {
        if (mapActions.size() > 0 || (mapActionElement != null))
            return true;

        return super.hasActions();
    }

    /**
     * Builds a percent frame layout holding the inflated map, with the hidden redo-search and
     * out-of-range views on top. pendingFit is set so that the first marker draw fits the camera.
     */
    @Override
    public View createView(CcmdActivity activity, Data parameters) {
        lastEvent = "Initialized";

        MapsInitializer.initialize(activity, MapsInitializer.Renderer.LATEST, renderer -> logRenderer(renderer));
        final PercentFrameLayout layout = new PercentFrameLayout(activity);
        this.attributes = parameters;
        componentView = new GestureTargetView(layout, this);
        setActivity(activity);
        // The handler and the pending list must exist before the camera listeners can schedule or
        // cancel fetches.
        uiHandler = getActivity().getMainHandler();
        pendingCallbacks = new ArrayList<>();
        loadPinImages(activity);

        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.view_map, null);

        mapView = view.findViewById(R.id.mapView);

        // MapView needs its lifecycle calls forwarded before it renders; null means there is no
        // saved state.
        mapView.onCreate(null);
        mapView.onResume();
        pendingFit = true;

        mapView.getMapAsync(new MapReadyCallback(this, activity, layout));

        layout.addView(view);

        if (redoSearchElement != null) {
            redoSearchView = redoSearchElement.createView(activity, parameters);
            redoSearchView.setVisibility(View.GONE);
            layout.addView(redoSearchView);
        }

        if (outOfRangeElement != null) {
            outOfRangeView = outOfRangeElement.createView(activity, parameters);
            outOfRangeView.setVisibility(View.INVISIBLE);
            layout.addView(outOfRangeView);
        }

        // When location display is on and location settings are enabled, the built-in my-location
        // button gets the app's btn_recenter drawable if the app defines one. The button is looked
        // up by tag first, then by id.
        if (showCurrentLocation && LocationPermissionManager.isLocationSettingsEnabled(getActivity())) {
            Resources resources = getActivity().getResources();
            final String PACKAGE_NAME = getActivity().getPackageName();
            int recenterButtonResourceID = resources.getIdentifier("btn_recenter",
                    "drawable",
                    PACKAGE_NAME);
            if (recenterButtonResourceID != 0) {
                ImageView recenterButtonView = null;
                try {
                    recenterButtonView = (ImageView) mapView.findViewWithTag("GoogleMapMyLocationButton");
                } catch (ClassCastException exception) {
                    //Ignore Exception
                }
                if (recenterButtonView == null) {
                    try {
                        recenterButtonView = (ImageView) mapView.findViewById(Integer.parseInt("2"));
                    } catch (ClassCastException exception) {
                        // Ignore exception
                    }
                }

                if (recenterButtonView != null) {
                    recenterButtonView.setImageResource(R.drawable.btn_recenter);
                }
            }
        }

        if (attributes.has("withPreviousState") && attributes.getString("withPreviousState").equalsIgnoreCase("true")) {
            BaseElement element1 = getRoot();
            Integer index = BaseElement.getCachedInteger(element1.getName(), instanceId, "mapSelectedIndex");
            // Only a positive cached index is restored; 0 or null leaves selectedIndex unchanged.
            if (index != null && index > 0)
                selectedIndex = index;
        }

        sendEvent(parameters);

        // Built from a copy of the pin template's parameters.
        if (pinElement != null)
            pinView = buildElementView(new Data(pinElement.getOriginalParameters().toString()));

        return componentView.getView();
    }


    /**
     * Downloads the pin image, and the selected pin image only when its URL is non-empty. The
     * loaded bitmaps become the icon fallback after rendered pin elements. Failures leave them
     * null, so markers then load icons one by one from the URLs.
     */
    private void loadPinImages(CcmdActivity activity) {

        if (pinBitmap == null) {
            Picasso.get().load(pinUrl).into(pinTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    try {
                        pinBitmap = bitmap;
                    } catch (MeasureException e) {
                        // ignored
                    }
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            });
        }

        if (selectedPinBitmap == null && !TextUtils.isEmpty(selectedPinUrl)) {
            Picasso.get().load(selectedPinUrl).into(selectedPinTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    try {
                        selectedPinBitmap = bitmap;
                    } catch (MeasureException e) {
                        // ignored
                    }
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            });
        }
    }

    /**
     * Resolves the element key and the coordinate sources, against the action key when the element
     * depends on a binding. It then reads the coordinate values and parses markerCount from the
     * element's value.
     */
    @Override
    public void updateStateKey() {
        super.updateStateKey();

        if (isBindingDependent()) {
            elementKey = ViewUtils.restoreIndexedPath(getActionKey(), getBinding());
            latitudeSource = ViewUtils.restoreIndexedPath(getActionKey(), latitudeBinding);
            longitudeSource = ViewUtils.restoreIndexedPath(getActionKey(), longitudeBinding);
        } else {
            elementKey = getBinding();
            latitudeSource = latitudeBinding;
            longitudeSource = longitudeBinding;
        }

        // An empty source keeps the previous coordinate value.
        if (!TextUtils.isEmpty(latitudeSource))
            latitudeValue = DataStore.getInstance().getValue(latitudeSource);

        if (!TextUtils.isEmpty(longitudeSource))
            longitudeValue = DataStore.getInstance().getValue(longitudeSource);

        if (!TextUtils.isEmpty(value)) {
            try {
                // A non-numeric value is logged and markerCount keeps its previous count; an empty
                // value resets it to 0.
                markerCount = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Logger.error("MapElement_", (new StringBuilder()).append("NumberFormatException : ").append(e.getMessage()).toString());
            }
        } else
            markerCount = 0;
    }

    /**
     * Redraws markers only in the Initialized, DataChanged and MarkerSelected states, so calls
     * after moves, clicks or loads do nothing. The MapView comes from the field or is looked up in
     * the layout.
     */
    @Override
    public void initialize() {

        try {
            if (lastEvent.equalsIgnoreCase("Initialized") || lastEvent.equalsIgnoreCase("DataChanged") || lastEvent.equalsIgnoreCase("MarkerSelected")) {
                if (mapView != null) {
                    attachMap(mapView);
                } else {
                    final FrameLayout layout = (PercentFrameLayout) componentView.getView();
                    if (layout != null) {
                        MapView mapView = layout.findViewById(R.id.mapView);
                        attachMap(mapView);
                    }
                }
            }
        } catch (MeasureException e) {
            // ignored
        }

    }

    /**
     * Ignored until a view exists. Location display is rechecked on every message, and a matching
     * binding reloads the map on the UI thread through PageLoadRunnable.
     */
    @Override
    public void onMessage(String binding) {
    if (getComponentView() == null)
        return;

        enableMyLocation();

        if (matchesBinding(binding) && getActivity() != null) {
            getActivity().runOnUiThread(new PageLoadRunnable(this));
        }
    }

    /**
     * Redraws only when matchesLoadAction reports a changed selection. lastEvent is set first
     * because initialize redraws for that state and refreshMarkers then skips auto-selection.
     */
    @Override
    public void onPageLoaded(String binding) {
        if (getComponentView() == null)
            return;

        if (!matchesLoadAction(binding))
            return;

       lastEvent = "MarkerSelected";
        initialize();

    }


    /**
     * Base actions are read first. A "mapActions" array then replaces mapActions, and a single
     * object is kept in mapActionElement. An existing list is cleared even when no "mapActions"
     * entry exists.
     */
    @Override
    protected void readActions(Data parameters) {
        super.readActions(parameters);
        if (mapActions != null)
            mapActions.clear();

        if (parameters.has("mapActions")) {
            if (parameters.isArray("mapActions")) {
                List<Data> dataList = parameters.getDataList("mapActions");
                mapActions = dataList;
            } else {
                mapActionElement = parameters.getData("mapActions");
            }
        }
    }

    /**
     * Unless the activity is finishing, pauses and destroys the MapView and drops the marker
     * state, setting pendingFit so that the next draw fits the camera. Any exception is printed
     * rather than thrown.
     */
    @Override
    public void resetView() {
        try {
            if (mapView != null && !getActivity().isFinishing() && componentView != null && componentView.getView() != null) {
                FrameLayout layout = (PercentFrameLayout) componentView.getView();
                if (layout != null) {
                    mapView.onPause();
                    mapView.onDestroy();
                    layout.removeView(mapView);
                    mapView = null;
                }
                latLngs.clear();
                markerElements.clear();
                markerViews.clear();
                pinView = null;
                selectedPinView = null;
                selectedIndex = -1;
                pendingFit = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the marker data without touching the MapView; CameraIdleListener calls it right after
     * clearing the map when the view is zoomed out too far.
     */
    public void resetMarkers() {
        latLngs.clear();
        markerElements.clear();
        markerViews.clear();
        pinView = null;
        selectedPinView = null;
        selectedIndex = -1;
        pendingFit = true;
    }
}
