/*
 * One-shot layout listener: once a container's ScrollView has laid out, it refreshes visible
 * content, dispatches visible actions for the container and then its children, and removes itself.
 */
package com.quaridor.ccmd.ui;

import android.view.ViewTreeObserver;
import android.widget.ScrollView;

class ScrollLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final ContainerElement container;

    ScrollLayoutListener(ContainerElement target) {
        container = target;
    }

    @Override
    public void onGlobalLayout() {
        // The view can be gone by the time layout runs; the listener then stays registered.
        if (container.getComponentView() == null) {
            return;
        }
        if (container.getComponentView().getView() == null) {
            return;
        }
        container.refreshIfVisible();
        container.dispatchVisibleActions((ScrollView) container.getComponentView().getView());
        container.propagateScroll((ScrollView) container.getComponentView().getView());
        container.getComponentView().getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

    }
}
