/*
 * Reports the carousel page under the first completely visible row after each scroll event from
 * TrackScrollListener. When that row differs from lastCursor, it is passed to scrollTarget, kept
 * as the new lastCursor and cached as "cursor", so createCarouselView can restore it.
 */
package app.pages;

import com.quaridor.ccmd.ui.BaseElement;

class ScrollPositionRunnable implements Runnable {
    final TrackScrollListener listener;

    ScrollPositionRunnable(TrackScrollListener listener) {
        this.listener = listener;
    }

    public void run() {
        int firstVisibleItemPosition = this.listener.manager.findFirstCompletelyVisibleItemPosition();
        // A result of -1 falls back to lastCursor. The comparison below is then equal, so
        // nothing is updated.
        if (firstVisibleItemPosition == -1) {
            firstVisibleItemPosition = this.listener.pageView.lastCursor;
        }
        // Because lastCursor is updated here, a run of scroll events within one page is reported
        // only once.
        if (this.listener.pageView.lastCursor != firstVisibleItemPosition) {
            if (this.listener.pageView.scrollTarget != null) {
                this.listener.pageView.scrollTarget.setSelectedPage(firstVisibleItemPosition);
            }
            this.listener.pageView.lastCursor = firstVisibleItemPosition;
            BaseElement.setCachedProperty(this.listener.pageView.getRoot().getName(), this.listener.pageView.instanceId, "cursor", "" + this.listener.pageView.lastCursor);
        }
    }
}
