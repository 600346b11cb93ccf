/*
 * Listens to the carousel RecyclerView built by createCarouselView and posts work to the UI
 * thread. Each scroll step queues a ScrollPositionRunnable to report page changes, and each
 * scroll-state change queues a ScrollStateUpdateRunnable for the idle case.
 */
package app.pages;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

class TrackScrollListener extends RecyclerView.OnScrollListener {
    final PageView pageView;
    final LinearLayoutManager manager;

    TrackScrollListener(PageView pageView, LinearLayoutManager manager) {
        this.pageView = pageView;
        this.manager = manager;
    }

    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        try {
            this.pageView.getActivity().runOnUiThread(new ScrollStateUpdateRunnable(this, newState));
        } catch (BaseElement be) {
        }
    }

    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        try {
            this.pageView.getActivity().runOnUiThread(new ScrollPositionRunnable(this));
        } catch (BaseElement be) {
        }
    }
}
