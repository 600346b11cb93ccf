/*
 * Feeds scroll events of a carousel list from createGroupView back into its PageView. Each scroll
 * step calls loadNextPage directly. Each scroll-state change is posted to the UI thread as a
 * ScrollStateRunnable, which stores the selected page once scrolling stops.
 */
package app.pages;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

class CursorScrollListener extends RecyclerView.OnScrollListener {
    final PageView pageView;
    final LinearLayoutManager manager;

    CursorScrollListener(PageView pageView, LinearLayoutManager manager) {
        this.pageView = pageView;
        this.manager = manager;
    }

    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        try {
            this.pageView.getActivity().runOnUiThread(new ScrollStateRunnable(this, newState));
        } catch (BaseElement be) {
        }
    }

    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        try {
            this.pageView.loadNextPage(this.manager, dy);
        } catch (BaseElement be) {
        }
    }
}
