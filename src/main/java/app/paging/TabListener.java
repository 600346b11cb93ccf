/*
 * Layout-ready callback for a TabContainer: it marks the container as restoring and replays its
 * pending tab selection and scroll.
 */
package app.paging;

import com.quaridor.ccmd.ui.ContainerElement;

class TabListener implements ContainerElement.LayoutCallback {
    final TabContainer container;

    TabListener(TabContainer container) {
        this.container = container;
    }

    @Override
    public void onReady() {
        // Set before replaying, so later unbound scrollToTab calls act at once.
        container.restoring = true;
        container.updateTabSelection(container.pendingScrollPosition);
        container.applyPendingScroll(container.pendingScrollPosition);
    }
}
