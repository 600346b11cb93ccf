/*
 * When a carousel list handled by TrackScrollListener comes to rest (state 0 is
 * SCROLL_STATE_IDLE), sets lastCursor to the first completely visible row. It then has the
 * PageView refresh the child at its last visible position through updateVisiblePosition.
 */
package app.pages;

class ScrollStateUpdateRunnable implements Runnable {
    final TrackScrollListener listener;
    final int state;

    ScrollStateUpdateRunnable(TrackScrollListener listener, int state) {
        this.listener = listener;
        this.state = state;
    }

    public void run() {
        if (this.state == 0 && this.listener.pageView.isCarousel()) {
            int firstVisibleItemPosition = this.listener.manager.findFirstCompletelyVisibleItemPosition();
            if (this.listener.pageView.lastCursor != firstVisibleItemPosition) {
                this.listener.pageView.lastCursor = firstVisibleItemPosition;
            }
            this.listener.pageView.updateVisiblePosition(this.listener.manager);
        }
    }
}
