/*
 * Shows a horizontal tab strip as a RecyclerView page and keeps the visible tab content in step
 * with the selected tab. The constructor builds one vertical wrapper per configured tab, each
 * carrying a SelectTab action aimed at the parent. In bound mode the adapter asks getChildForView
 * for a nested TabContainer per position; each nested one has its own selected index, is cached in
 * viewCache and is recorded in nestedPositions. updateTabSelection then swaps the visibility of
 * each wrapper's first two children. scrollToTab stores a pending position, which TabListener's
 * onReady replays once layout is ready.
 */
package app.paging;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.action.MessageLog;
import app.action2.Data;
import app.action2.ValueStore;
import app.fonts.ConfigException;
import app.fonts.VerticalContainer;
import app.pages.PageListAdapter;
import app.pages.PageView;

import com.quaridor.ccmd.ui.ContainerElement;
import com.quaridor.ccmd.ui.TabbedComponent;
import com.quaridor.ccmd.ui.BaseElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class TabContainer extends PageView {
    /**
     * -1 means no tab is chosen; a bound container in that state builds no children.
     */
    private int selectedTabIndex = -1;
    /**
     * Positions that already have a nested TabContainer; scrollToTab and updateTabSelection toggle
     * visibility for these and plain-scroll for the rest.
     */
    private HashSet<Integer> nestedPositions = new HashSet<>();
    private boolean reverseLayout;

    public TabContainer(Data data, BaseElement parent) {
        super(data, parent, 0);

        // A wrong type is only logged; construction still goes on.
        if(!getOriginalParameters().getString("type").equalsIgnoreCase("CONTAINERHORIZONTAL")) {
            MessageLog.append("Tab Header should be ContainerHorizontal : " +  getRoot().getName() + "-" + getParent().getName() + "-" + getName());
        }

        // Shares the parent's binding so that hasBinding gives the same answer as the parent in
        // the steps that follow.
        setBinding(parent.getBinding());
        if (getChildren().size() == 0)
            addChildren(buildTabChildren());

        // Registered so that onReady can replay a scroll requested before layout finished.
        pendingCallback = new TabListener(this);
    }

    private void selectTab(int tabindex) {
        this.selectedTabIndex = tabindex;
        // The old children are dropped first, because rebuilding with the new index changes every
        // wrapper's SelectTab target index.
        this.clearChildren();
        addChildren(buildTabChildren());
    }

    @Override
    public View createGroupView(Data paramData) {
        RecyclerView v = new RecyclerView(getActivity());
        applyLayout(v);
        LinearLayoutManager lm = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        lm.setReverseLayout(reverseLayout);
        v.setId(ViewGroup.generateViewId());
        v.setLayoutManager(lm);

        // Restores the scroll cursor cached under the root name, this instanceId and "cursor";
        // without a cached value the list starts at the first item.
        Integer pos = BaseElement.getCachedInteger(getRoot().getName(), instanceId.intValue(), "cursor");
       if(pos != null) v.scrollToPosition(pos);

        // The parent must be a TabbedComponent here; auto-select is attached only when it asks for
        // it.
        if(((TabbedComponent)getParent()).isAutoScrollSelect()) {
            v.addOnScrollListener(new RecyclerView.OnScrollListener() {
                int lastPosition = -1;
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // The parent is told to select a tab only when scrolling settles and after at
                    // least one onScrolled has set lastPosition.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && lastPosition != -1) {
                        ((TabbedComponent)getParent()).selectTab(lastPosition + "");
                    }
                }
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    int firstVisiblePos = lm.findFirstCompletelyVisibleItemPosition();
                    if (firstVisiblePos == RecyclerView.NO_POSITION) {
                        // Falls back to a partly visible item when no item is fully visible, for
                        // example when the tabs are wider than the strip.
                        firstVisiblePos = lm.findFirstVisibleItemPosition();
                    }
                    int lastVisiblePos = lm.findLastVisibleItemPosition();
                    // the tab in the middle of the visible range becomes the selected one
                    int centerLimit_right = (firstVisiblePos + lastVisiblePos) / 2;
                    lastPosition = centerLimit_right;
                    // Visibility follows the centre tab during scrolling, while the parent's
                    // selection waits for idle.
                    updateTabSelection(lastPosition);
                }
            });
        }


        tagView(v);
        setupPreDrawListener(v);

        v.setAdapter(new PageListAdapter(paramData, getBinding(), this));
        // Clears the ValueStore cache on every global layout pass; a ConfigException there is
        // ignored.
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    ValueStore.getInstance().clearCache();
                } catch (ConfigException e) {

                }
            }
        });
        return v;
    }

    @Override
    public void clearViewCache() {
        try {
            viewCache.clear();
        } catch (ConfigException e) {

        }
    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public BaseElement getChildForView(View paramView, int paramInt) {
        try {
            // A ConfigException gives the adapter null instead of a child.
            return createTab(paramView, paramInt);
        } catch (ConfigException e) {
            return null;
        }
    }

    public ContainerElement createTab(View v, int position) {

            // Each nested tab gets Data built from the string form of the original parameters, so
            // the key removals in buildTabChildren act on that copy.
            Data params = new Data(getOriginalParameters().toString());
            TabContainer lt = new TabContainer(params, getParent());

            lt.setActivity(getActivity());
            // Selecting the position is what gives this bound copy any children, since with index
            // -1 it builds none.
            lt.selectTab(position);
            // Keyed by the row view; updateTabSelection walks these entries.
            viewCache.put(v, lt);
            nestedPositions.add(position);
            return lt;


    }


    public List<BaseElement> buildTabChildren() {
        List<BaseElement> children = new ArrayList();

        // A bound container builds nothing until selectTab has set an index.
        if(hasBinding() && selectedTabIndex == -1) return children;
        
        Data params = new Data(getOriginalParameters().toString());
        List<Data> tabs = params.getChildren();
        List<Data> selectedChildren = params.getDataList("selectedChildren");
        for (int idx = 0; idx < tabs.size(); idx++) {
            Data tab = (Data) tabs.get(idx);
            // Size defaults to 100% and is moved from the tab to its wrapper, so only the wrapper
            // is sized.
            String sizeV = "100%";
            String sizeH = "100%";
            if (!TextUtils.isEmpty(tab.getString("sizeV"))) {
                sizeV = tab.getString("sizeV");
                tab.remove("sizeV");
            }
            if (!TextUtils.isEmpty(tab.getString("sizeH"))) {
                sizeH = tab.getString("sizeH");
                tab.remove("sizeH");
            }
          Data  containerVertical = new Data("{}");
           containerVertical.setString("type", "ContainerVertical");
           // Wrappers are named by index, for example tab_0, tab_1.
           containerVertical.setString("name", "tab_"+idx);
           containerVertical.setString("sizeV",sizeV);
           containerVertical.setString("sizeH",sizeH);
           containerVertical.addToDataList("children",tab);
          Data headerAction = new Data();
           // Unbound, each tab selects its own index; bound with a selection, every wrapper
           // selects selectedTabIndex; otherwise an empty Data is added.
           if (hasBinding() == false) {
               headerAction = new Data("{\n" +
                       "                        \"cmd\": \"SelectTab\",\n" +
                       "                        \"target\": \"" + getParent().getName() + "\",\n" +
                       "                        \"tabName\": \"" + idx + "\"\n" +
                       "                      }");
           }else if(selectedTabIndex != -1) {
               headerAction = new Data("{\n" +
                       "                        \"cmd\": \"SelectTab\",\n" +
                       "                        \"target\": \"" + getParent().getName() + "\",\n" +
                       "                        \"tabName\": \"" + selectedTabIndex + "\"\n" +
                       "                      }");

           }
            // The tab's own actions are kept, and the header action is appended after them.
            if (tab.has("actions")) {
                containerVertical.putDataList("actions", tab.getDataList("actions"));
                containerVertical.addToDataList("actions", headerAction);
                tab.remove("actions");

            } else {
                containerVertical.addToDataList("actions", headerAction);
            }


            // Conditionally add container at corresponding position if size matches
            if (selectedChildren.size() == tabs.size()) {
                Data selectedChild = selectedChildren.get(idx);
                if (!TextUtils.isEmpty(selectedChild.getString("sizeV"))) {
                    selectedChild.remove("sizeV");
                }
                if (!TextUtils.isEmpty(selectedChild.getString("sizeH"))) {
                    selectedChild.remove("sizeH");
                }
                containerVertical.addToDataList("children", selectedChild);
            }

            BaseElement component = BaseElement.createComponent(containerVertical, this);
            // Null components are skipped, so child indexes can fall out of step with tab indexes.
            if (component != null)
                children.add(component);
        }


        return children;
    }

    public void scrollToPosition(int position) {
        // Expects the view from createGroupView, a RecyclerView with a layout manager.
        RecyclerView recyclerView = (RecyclerView) this.componentView.getView();
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        layoutManager.scrollToPosition(position);

    }

    public void updateTabSelection(int position) {



        // -1, the unset pending value, does nothing.
        if (position != -1) {
            if (hasBinding()) {
                if (nestedPositions.contains(position)) {



                    for (Object entry : viewCache.entrySet()) {
                        TabContainer tc = (TabContainer) ((Map.Entry) entry).getValue();
                        int selectpos = tc.selectedTabIndex;
                        List<BaseElement> uiChildren = tc.getChildren();
                        // Only the first child of each nested container, its single wrapper, is
                        // toggled.
                        VerticalContainer ce = (VerticalContainer) uiChildren.get(0);
                        if(ce != null && ce.getChildren().size() > 1) {
                            // The nested container whose index matches shows its selected content
                            // (child 1) and hides the tab (child 0); all others do the reverse.
                            if (selectpos == position) {
                                ce.getChildren().get(0).setVisibilityCollapsed();
                                ce.getChildren().get(1).setVisibilityVisible();
                            } else {
                                ce.getChildren().get(0).setVisibilityVisible();
                                ce.getChildren().get(1).setVisibilityCollapsed();
                            }
                        }
                    }


                } else {
                    // A position with no nested container yet is scrolled into view; the adapter
                    // then creates it.
                    scrollToPosition(position);
                }
            } else {
                for (int idx = 0; idx < getChildren().size(); idx++) {
                    ContainerElement ce = (ContainerElement) getChildren().get(idx);
                    if(ce != null && ce.getChildren().size() > 1) {
                        // Unbound, the position is matched against the child index; wrappers with
                        // fewer than two children are skipped.
                        if (idx == position) {
                            ce.getChildren().get(0).setVisibilityCollapsed();
                            ce.getChildren().get(1).setVisibilityVisible();
                        } else {
                            ce.getChildren().get(0).setVisibilityVisible();
                            ce.getChildren().get(1).setVisibilityCollapsed();
                        }
                    }
                }
            }
        }
    }

    /**
     * Set by TabListener.onReady and not reset anywhere in these files; it lets unbound
     * scrollToTab act at once.
     */
    boolean restoring = false;
    int pendingScrollPosition = -1;

    public void applyPendingScroll(int position) {
        if(pendingScrollPosition != -1) {
            if(hasBinding()) {
                RecyclerView v = (RecyclerView) componentView.getView();
                LinearLayoutManager layoutManager = (LinearLayoutManager) v.getLayoutManager();
                // Scrolls to the given position, not the stored one, offset by the width of the
                // first laid-out child; at least one child must be attached.
                layoutManager.scrollToPositionWithOffset(position, (layoutManager.getChildAt(0).getWidth()) );
                // Cleared only in bound mode, so an unbound pending value stays set.
                pendingScrollPosition = -1;
            }

        }
    }

    public void scrollToTab(int position) {
        try {
            // Stored first so that onReady can replay it if layout is not ready yet.
            pendingScrollPosition = position;
            if (hasBinding()) {
                if (nestedPositions.contains(position)) {
                    updateTabSelection(position);
                    applyPendingScroll(position);
                } else {
                    scrollToPosition(position);
                }
            } else {
                // Before onReady, an unbound request is only stored.
                if (restoring) {
                    updateTabSelection(position);
                    applyPendingScroll(position);
                }
            }
        } catch (ConfigException e) {

        }
    }

}
