/*
 * Builds a container element that shows its children in a RecyclerView, in group or carousel form,
 * or in a ScrollView, and keeps their scroll state across rebuilds. Scroll positions are written
 * to the element cache under the root name and instanceId as "cursor", "scrollX" and "scrollY",
 * and are read back when a view is created. RecyclerView listeners call loadNextPage,
 * trackVisibleItem and updateVisiblePosition, which share pendingIndex, active and lastCursor with
 * the listener and runnable classes. onPageLoaded and onMessage post to the UI thread, then either
 * refresh this element's list or pass the key on to the children.
 */
package app.pages;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.recyclerview.widget.PagerSnapHelper;

import app.action.ViewUtils;
import app.action2.ApiActionManager;
import app.action2.Data;
import app.action2.ValueStore;
import app.fonts.MarginFixScrollView;

import com.quaridor.ccmd.ui.ContainerElement;
import com.quaridor.ccmd.ui.PercentLinearLayout;
import com.quaridor.shellfleet.R;

public class PageView extends ContainerElement {
    ScrollView scrollView;
    /**
     * Last position reported to scrollTarget or to the value store. The scroll runnables compare
     * against it so that only a change of page is reported, and resetView sets it back to 0.
     */
    int lastCursor = 0;
    /**
     * Scratch values for the end-of-list check in loadNextPage, holding the last measured child
     * count, item count and first visible position.
     */
    int visibleItemCount, totalItemCount, pastVisibleItems;

    public PageView(Data data, com.quaridor.ccmd.ui.BaseElement parent, int orientation) {
        super(data, parent, orientation);
    }

    /**
     * Only downward scrolls (dy > 0) count. The first call just seeds pendingIndex from the last
     * visible position. Later calls refresh the view only when it has moved past the stored index, so each item is
     * refreshed once per forward pass.
     */
    private void trackVisibleItem(LinearLayoutManager recylerViewLayoutManager, int dy) {
        if(dy > 0) {
            if(pendingIndex == -1) {
                pendingIndex = recylerViewLayoutManager.findLastVisibleItemPosition();
            } else if (pendingIndex < recylerViewLayoutManager.findLastVisibleItemPosition()) {
                pendingIndex = recylerViewLayoutManager.findLastVisibleItemPosition();
                View visibleView = recylerViewLayoutManager.findViewByPosition(pendingIndex);
                refreshElement(visibleView);
            }
        }
    }

    final void loadNextPage(LinearLayoutManager recylerViewLayoutManager, int dy) {
        int firstVisibleItemPosition;

        firstVisibleItemPosition = recylerViewLayoutManager.findFirstCompletelyVisibleItemPosition();
        // Runs on every scroll in either direction, so a rebuilt list can return to this row. When
        // no row is wholly visible, LinearLayoutManager gives -1 and "-1" is stored.
        setCachedProperty(getRoot().getName(), instanceId, "cursor", firstVisibleItemPosition + "");

        if (dy > 0) //check for scroll down
        {
            visibleItemCount = recylerViewLayoutManager.getChildCount();
            totalItemCount = recylerViewLayoutManager.getItemCount();
            pastVisibleItems = recylerViewLayoutManager.findFirstVisibleItemPosition();

            // Asks for more data once the end is in view. For example, 5 attached children
            // starting at position 15 of 20 items gives 5 + 15 = 20 >= 20, so loadMore is called.
            // Clearing active first blocks repeat requests from the following scroll events until
            // active is set true again, as createGroupView does.
            if (active) {
                if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                    active = false;
                    ApiActionManager.Companion.getManager().loadMore(getActivity(), ViewUtils.getPrefix(getBinding()), new Data());
                }
            }
        }
    }

    /**
     * Positions where both offsets are 0 are not written, so the cached pair keeps its last
     * nonzero value for RestoreScrollListener.
     */
    private void saveScrollPosition(View changedView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (scrollX > 0 || scrollY > 0) {
            setCachedProperty(getRoot().getName(), instanceId, "scrollX", "" + scrollX);
            setCachedProperty(getRoot().getName(), instanceId, "scrollY", "" + scrollY);
        }
    }

    /**
     * Takes the element tagged on the row view, calls refreshIfVisible on it, then passes that
     * element's ScrollView to checkVisibility.
     */
    private void refreshElement(View visibleView) {
        // Any failure is printed and the refresh is skipped: a missing tag, a tag that is not a
        // com.quaridor.ccmd.ui.BaseElement, or a component view that is not a ScrollView.
        try {
            com.quaridor.ccmd.ui.BaseElement elementView = (com.quaridor.ccmd.ui.BaseElement) visibleView.getTag(R.id.view_element_tag);
            if (elementView != null) {
                elementView.refreshIfVisible();
                elementView.checkVisibility((ScrollView) elementView.getComponentView().getView());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances pendingIndex to the last visible position as trackVisibleItem does, but for any
     * scroll direction. It then refreshes the child element at pendingIndex on every call, even if
     * the index did not move. Nothing is refreshed while the index is -1 or the element has no
     * children.
     */
    final void updateVisiblePosition(LinearLayoutManager recylerViewLayoutManager) {
        try {
            if(pendingIndex == -1) {
                pendingIndex = recylerViewLayoutManager.findLastVisibleItemPosition();
            } else if (pendingIndex < recylerViewLayoutManager.findLastVisibleItemPosition()) {
                pendingIndex = recylerViewLayoutManager.findLastVisibleItemPosition();
            }

            if(pendingIndex > -1) {
                if (getChildren().size() == 0) {
                    return;
                } else if (getChildren().get(pendingIndex) == null) {
                    return;
                } else {
                    getChildren().get(pendingIndex).refreshIfVisible();
                }
            }
        } catch (BaseElement exception) {
        }
    }

    /**
     * Builds a paging RecyclerView whose rows come from RowListAdapter. PagerSnapHelper makes each
     * fling settle on one whole row, and the layout runs along containerType.
     */
    @Override
    public View createCarouselView(Data dataset) {
        RecyclerView v = new RecyclerView(getActivity());
        applyLayout(v);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(containerType);

        v.setId(View.generateViewId());
        v.setLayoutManager(layoutManager);

        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(v);

        String binding = getRoot().getName();

        // Restores the row saved as "cursor" and tells scrollTarget which page is selected. With
        // no saved row the selection starts at page 0.
        Integer currentPosition = com.quaridor.ccmd.ui.BaseElement.getCachedInteger(binding, instanceId, "cursor");

        if (currentPosition != null) {
            v.scrollToPosition(currentPosition);

            if (scrollTarget != null) {
                scrollTarget.setSelectedPage(currentPosition);
            }
        } else {
            if (scrollTarget != null) {
                scrollTarget.setSelectedPage(0);
            }
        }

        // TrackScrollListener keeps lastCursor, the cached cursor and scrollTarget in step while
        // the user scrolls.
        v.addOnScrollListener(new TrackScrollListener(this, layoutManager));
        setupPreDrawListener(v);
        tagView(v);
        v.setAdapter(new RowListAdapter(dataset, this));
        return v;
    }

    public ViewGroup createRootLayout(Context context) {
        LinearLayout container = new PercentLinearLayout(context, null);
        // Width matches the parent and height wraps the content; orientation is containerType.
        ViewGroup.LayoutParams objectsDrawerLayoutParams = new PercentLinearLayout.LayoutParams(
                PercentLinearLayout.LayoutParams.MATCH_PARENT,
                PercentLinearLayout.LayoutParams.WRAP_CONTENT
        );

        container.setOrientation(containerType);
        container.setLayoutParams(objectsDrawerLayoutParams);

        return container;
    }

    /**
     * Returns a transparent empty strip for "paddingT", "paddingR", "paddingB" or "paddingL". Any
     * other key returns null, and a null key makes the switch throw NullPointerException. In all
     * four cases the resolved padding becomes the strip's height.
     */
    public View createPaddingSpacer(String direction) {
        int paddingValue = 0;
        LinearLayout container = null;

        switch (direction) {
            case "paddingT":
                container = new PercentLinearLayout(getActivity(), null);
                paddingValue = paddingTop.resolve(0);
                // It takes no width, so the first row of a horizontal list keeps its width for its
                // content.
                container.setLayoutParams(new PercentLinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, paddingValue));
                container.setOrientation(LinearLayout.HORIZONTAL);
                container.setBackgroundColor(Color.TRANSPARENT);
                break;
            case "paddingR":
                container = new PercentLinearLayout(getActivity(), null);
                paddingValue = paddingRight.resolve(0);
                container.setLayoutParams(new PercentLinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, paddingValue));
                container.setOrientation(LinearLayout.HORIZONTAL);
                container.setBackgroundColor(Color.TRANSPARENT);
                break;
            case "paddingB":
                container = new PercentLinearLayout(getActivity(), null);
                paddingValue = paddingBottom.resolve(0);
                container.setLayoutParams(new PercentLinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, paddingValue));
                container.setOrientation(LinearLayout.HORIZONTAL);
                container.setBackgroundColor(Color.TRANSPARENT);
                break;
            case "paddingL":
                container = new PercentLinearLayout(getActivity(), null);
                paddingValue = paddingLeft.resolve(0);
                container.setLayoutParams(new PercentLinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, paddingValue));
                container.setOrientation(LinearLayout.HORIZONTAL);
                container.setBackgroundColor(Color.TRANSPARENT);
                break;
        }

        return container;
    }

    /**
     * Builds the RecyclerView for a group, with rows from PageListAdapter. Rows snap one at a time
     * only when carousel is set. The saved "cursor" row is restored, and active is set true so
     * loadNextPage may request more data at the end of the list.
     */
    @Override
    public View createGroupView(Data dataset) {
        RecyclerView v = new RecyclerView(getActivity());
        applyLayout(v);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(containerType);

        v.setId(View.generateViewId());
        v.setLayoutManager(layoutManager);

        if (carousel) {
            new PagerSnapHelper().attachToRecyclerView(v);
        }

        Integer currentPosition = com.quaridor.ccmd.ui.BaseElement.getCachedInteger(getRoot().getName(), instanceId, "cursor");
        if (currentPosition != null) {
            v.scrollToPosition(currentPosition);
        }

        active = true;
        setupPreDrawListener(v);
        tagView(v);
        v.setAdapter(new PageListAdapter(dataset, getBinding(), this));

        // Carousels use CursorScrollListener, which also stores the selected page when scrolling
        // stops. Other lists run loadNextPage before trackVisibleItem on each scroll, so the end
        // check comes before the visible row is refreshed.
        if(isCarousel()) {
            v.addOnScrollListener(new CursorScrollListener(this, layoutManager));
        } else {
            v.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    loadNextPage(layoutManager, dy);
                    trackVisibleItem(layoutManager, dy);
                }
            });
        }

        // This listener is never removed, so the value store cache is cleared on every layout pass
        // of the list, not only the first.
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    ValueStore.getInstance().clearCache();
                } catch (BaseElement exception) {
                }
            }
        });

        return v;
    }

    /**
     * Builds the non-list form: a ScrollView filling its viewport and wrapping a
     * PercentLinearLayout, laid out along containerType, with one view per child element. Below
     * API 23, MarginFixScrollView takes the place of a plain ScrollView.
     */
    @Override
    public View createDefaultView(Data data) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            scrollView = new MarginFixScrollView(getActivity());
        } else {
            scrollView = new ScrollView(getActivity());
        }
        scrollView.setVerticalScrollBarEnabled(false);

        applyLayout(scrollView);
        scrollView.setFillViewport(true);

        LinearLayout objectsDrawer = new PercentLinearLayout(getActivity(), null);
        PercentLinearLayout.LayoutParams objectsDrawerLayoutParams = new PercentLinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        objectsDrawer.setLayoutParams(objectsDrawerLayoutParams);
        objectsDrawer.setOrientation(containerType);

        setupPreDrawListener(objectsDrawer);
        tagView(objectsDrawer);

        // Without an activity no child views are made, and the drawer stays empty.
        if (getActivity() != null) {
            for (com.quaridor.ccmd.ui.BaseElement element : getChildren()) {
                View child = element.createView(getActivity(), data);
                objectsDrawer.addView(child);
            }
        }

        // View.setOnScrollChangeListener exists only from API 23, so older devices neither save
        // scroll positions nor recheck children while scrolling.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // A view holds one scroll listener, so this one also keeps the scroll position.
                    saveScrollPosition(v, scrollX, scrollY, oldScrollX, oldScrollY);
                    try {
                        // checkVisibility runs before refreshIfVisible for every child, on each
                        // scroll step.
                        for (com.quaridor.ccmd.ui.BaseElement element : getChildren()) {
                            element.checkVisibility(scrollView);
                            element.refreshIfVisible();
                        }
                    } catch (BaseElement be) {
                    }
                }
            });
        }

        scrollView.addView(objectsDrawer);

        // The saved scroll is restored only when withPreviousState is "true" in any letter case.
        // The restore listener stays attached and runs after each layout pass.
        if (data != null && data.has("withPreviousState") && data.getString("withPreviousState").equalsIgnoreCase("true")) {
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new RestoreScrollListener(this));
        }

        return scrollView;
    }

    /**
     * Frees the ScrollView so it can be added to another layout, because Android refuses addView
     * for a view that still has a parent. Does nothing when no view was built or it is not
     * attached.
     */
    public void detachScrollView() {
        if (scrollView != null && scrollView.getParent() != null && scrollView.getParent() instanceof ViewGroup) {
            ((ViewGroup) scrollView.getParent()).removeView(scrollView);
        }
    }

    @Override
    public void onPageLoaded(final String key) {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (componentView != null) {
                        // On a key matching the load action, a binding-dependent element refreshes
                        // its page, and any other element sends an event flagged
                        // isFirstTimePageLoad.
                        if (matchesLoadAction(key)) {
                            Data data = new Data();
                            data.putBoolean("isFirstTimePageLoad", true);

                            if (bindingDependent){
                                refreshPage();
                            }
                            if (!bindingDependent) {
                                sendEvent(data);
                            }

                            if (hasBinding()) {
                                RecyclerView adapteritem = (RecyclerView) componentView.getView();

                                // While the RecyclerView is computing layout, this step is
                                // dropped, not retried, so neither resetState nor the refresh runs
                                // in the middle of a layout pass.
                                if (!adapteritem.isComputingLayout()) {
                                    resetState();

                                    if (carousel) {
                                        String position = ValueStore.getInstance().getValueString(getBinding() + "[selected]");

                                        // Scrolls to the page that ScrollStateRunnable stored
                                        // under "<binding>[selected]". An empty or negative value
                                        // leaves the list where it is, and a non-numeric value
                                        // makes parseInt throw NumberFormatException.
                                        if (!TextUtils.isEmpty(position) && Integer.parseInt(position) >= 0) {
                                            adapteritem.smoothScrollToPosition(Integer.parseInt(position));
                                        }
                                    } else {
                                        ((PageListAdapter) adapteritem.getAdapter()).refreshAdapters(adapteritem);
                                    }
                                }
                            } else {
                                for (com.quaridor.ccmd.ui.BaseElement element : getChildren()) {
                                    element.onPageLoaded(key);
                                }
                            }
                        } else {
                            // For any other key, a bound list jumps without animation to the
                            // stored selected page, or to 0 when the stored value is empty, and
                            // every child still receives the key.
                            if (hasBinding()) {
                                RecyclerView pageListView = (RecyclerView) componentView.getView();

                                String position = ValueStore.getInstance().getValueString(getBinding() + "[selected]");
                                pageListView.scrollToPosition(Integer.parseInt(!position.equals("") ? position : "0"));
                            }

                            for (com.quaridor.ccmd.ui.BaseElement element : getChildren()) {
                                element.onPageLoaded(key);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Rebinds every row of the list and does not use position. The call is dropped while the list
     * is computing layout or when the view is not a RecyclerView.
     */
    @Override
    public void onSelectionChanged(int position) {

        if (componentView != null) {
            if (componentView.getView() != null && componentView.getView() instanceof RecyclerView) {
                RecyclerView adapteritem = (RecyclerView) componentView.getView();

                if (!adapteritem.isComputingLayout()) {
                    adapteritem.getAdapter().notifyDataSetChanged();
                }
            }
        }

    }

    @Override
    public void onMessage(final String key) {
        try {
            if (getComponentView() == null)
                return;

            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (componentView != null) {
                            // On a key matching the binding, calls initSelectedEntry and sends an
                            // event flagged isFirstTimePageLoad. A bound list then refreshes its
                            // adapters, and an unbound element forwards the key to its children.
                            if (matchesBinding(key)) {
                                initSelectedEntry();
                                Data data = new Data();
                                data.putBoolean("isFirstTimePageLoad", true);

                                sendEvent(data);

                                if (hasBinding()) {
                                    RecyclerView adapteritem = (RecyclerView) componentView.getView();

                                    if (!adapteritem.isComputingLayout()) {
                                        ((PageListAdapter) adapteritem.getAdapter()).refreshAdapters(adapteritem);
                                    }

                                    // Unlike onPageLoaded, only the adapter refresh is skipped
                                    // during layout, and resetState runs either way.
                                    resetState();
                                } else {
                                    for (com.quaridor.ccmd.ui.BaseElement element : getChildren()) {
                                        element.onMessage(key);
                                    }
                                }
                            } else {
                                for (com.quaridor.ccmd.ui.BaseElement element : getChildren()) {
                                    element.onMessage(key);
                                }
                            }
                        }
                    }
                });
            }
        } catch (BaseElement be) {
        }
    }

    @Override
    public void resetView() {
        try {
            super.resetView();
            // With lastCursor at 0, the next scroll that finds any other first row counts as a
            // page change.
            lastCursor = 0;
        } catch (BaseElement be) {
        }
    }

    @Override
    public void initialize() {

    }
}
