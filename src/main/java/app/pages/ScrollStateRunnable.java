/*
 * Records the selected carousel page when a CursorScrollListener's list stops scrolling. State 0
 * is RecyclerView.SCROLL_STATE_IDLE, so the dragging and settling states are ignored, as are
 * non-carousel elements.
 */
package app.pages;

import app.action2.ValueStore;

class ScrollStateRunnable implements Runnable {
    final CursorScrollListener listener;
   final int state;

    ScrollStateRunnable(CursorScrollListener listener, int state) {
        this.listener = listener;
        this.state = state;
    }

    public void run() {
        if (this.state == 0 && this.listener.pageView.isCarousel()) {
            int firstVisibleItemPosition = this.listener.manager.findFirstCompletelyVisibleItemPosition();
            // Only a changed first completely visible row is stored, passed to setSelectedPage and
            // kept as lastCursor. If no row is wholly visible, -1 goes through the same steps.
            if (this.listener.pageView.lastCursor != firstVisibleItemPosition) {
                ValueStore instance = ValueStore.getInstance();
                // Stores "<binding>[selected]:<position>". For example, binding "items" at
                // position 3 gives "items[selected]:3". onPageLoaded reads it back under
                // "<binding>[selected]".
                StringBuilder append = new StringBuilder().append(this.listener.pageView.getBinding());
                String str = "[selected]:";
                instance.storeValue(append.append(str).append(firstVisibleItemPosition).toString());
                this.listener.pageView.setSelectedPage(firstVisibleItemPosition);
                this.listener.pageView.lastCursor = firstVisibleItemPosition;
            }
        }
    }
}
