/*
 * Runs on the UI thread after a matching data message. It marks the state "DataChanged", hides the
 * redo-search control and decides whether the next draw refits the camera. It then restores a
 * positive cached selection when requested and resends the element's event.
 */
package com.quaridor.ccmd.ui;

import app.fonts.MeasureException;

class PageLoadRunnable implements Runnable {
    final MapElement element;

    PageLoadRunnable(MapElement element) {
        this.element = element;
    }

    @Override
    public void run() {
        element.attributes.putBoolean("isFirstTimePageLoad", true);
        element.lastEvent = "DataChanged";
        element.cancelRedoSearch();
        if (!element.markerElements.isEmpty()){
            // After a region fetch, the camera stays where the user moved it; other data changes
            // refit it. This is decided only when pin elements exist, and needsRedo is cleared
            // here.
            if (element.needsRedo)
                element.pendingFit = false;
            else
                element.pendingFit = true;
            element.needsRedo = false;
        }

        if (element.attributes.has("withPreviousState") && element.attributes.getString("withPreviousState").equalsIgnoreCase("true")) {
            BaseElement element1 = element.getRoot();
            Integer index = BaseElement.getCachedInteger(element1.getName(), element.instanceId, "mapSelectedIndex");
            if (index != null && index > 0) {
                try {
                    element.selectMarker(index.toString());
                } catch (MeasureException e) {
                    // ignored
                }
            }
        }
        element.sendEvent(element.attributes);
    }
}
