/*
 * Builds a vertical layout holding an optional tab header above a paging view whose pages come
 * from a TabPagerAdapter, then keeps pager, header and adapter in step when a tab is chosen. A tab
 * is given as a number or a name and is turned into an index before the pager moves. If the pager
 * has no adapter yet, the request waits in pendingTab and is replayed from onResume. setModel must
 * run before onCreateView, because without a model no header or pager is built.
 */
package app.paging;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.action2.ValueStore;
import app.data.TemplateUtils;

import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.PercentLinearLayout;
import com.quaridor.ccmd.ui.TabbedComponent;
import com.quaridor.ccmd.ui.BaseElement;

public class TabFragment extends Fragment {

    /**
     * Supplies tab names, header, binding and children; notifyTab and selectTab dereference it
     * without a null check.
     */
    private TabbedComponent model;

    private PagingViewPager pager;

    private TabPagerAdapter adapter;
    /**
     * An empty string means no selection is waiting.
     */
    private String pendingTab = "";

    /**
     * A numeric string is parsed directly ("2" gives 2); any other string is looked up by name in
     * the model; if an ApiException is raised, the result is 0.
     */
    public int toIndex(String tab) {
        try {

            if(TemplateUtils.isNumeric(tab)) {
                return Integer.parseInt(tab);
            } else {
                return model.getTabIndex(tab);
            }

        } catch(ApiException ex) {

        }

        return 0;
    }

    public void notifyTab(String tab) {

        // Nothing is forwarded until the model's view has been created.
        if (model.getComponentView() == null) {
            return;
        }

        if (adapter != null && pager != null) {
            // Updates the page at the pager's current item, not a page looked up from the tab
            // argument.
            adapter.updateTab(tab, pager.getCurrentItem());
        }

        if (model.getTabHeader() != null) {
            model.getTabHeader().onPageLoaded(tab);
        }

    }

    /**
     * Requires a pager with an adapter; otherwise the tab is kept in pendingTab and selected again
     * on the next onResume.
     */
    public void selectTab(String tab) {
        if(pager != null && pager.getAdapter() != null) {

            int index = toIndex(tab);

            if(model.hasBinding()) {
                // With binding "tabs" and index 2, the stored string is "tabs[selected]:2".
                ValueStore.getInstance().storeValue(model.getBinding() + "[selected]:" + index);
            }

            if(model.getTabHeader() != null) {
                // The header scrolls even when the index is negative; only the pager move below is
                // guarded.
                model.getTabHeader().scrollToTab(index);
            }


            if (index > -1 && pager != null) {
                pager.setCurrentItem(index);
            }

            // Caches the tab string as given, name or number, not the resolved index.
            BaseElement.setCachedProperty(model.getRoot().getName(), model.getInstanceId(), "tabPosition", tab);

            ((TabPagerAdapter) pager.getAdapter()).setCurrentTab(index);

            // Cleared so that onResume does not select the same tab again.
            pendingTab = "";

        } else {
            //schedule for later
            pendingTab = tab;
        }
    }

    public void setModel(TabbedComponent model) {
        try {

            this.model = model;

        } catch(ApiException ex) {

        }
    }

    /**
     * Uses the adapter, which replays page animations or records the position if no page exists
     * yet.
     */
    public void refreshTab(int index) {
        try {

            ((TabPagerAdapter) pager.getAdapter()).refreshTab(index);

        } catch(ApiException ex) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PercentLinearLayout layout = new PercentLinearLayout(getActivity(), null);

        PercentLinearLayout.LayoutParams lpMatch = new PercentLinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        layout.setLayoutParams(lpMatch);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Without a model only the empty layout is returned, and pager and adapter stay null.
        if(model != null) {

            if (model.getTabHeader() != null) {
                View headerView = model.getTabHeader().createView((CcmdActivity) getActivity(), model.pageData);
                layout.addView(headerView);
            }

            pager = new PagingViewPager(getActivity());
            pager.setId(ViewGroup.generateViewId());

            // Child fragment manager, because the pages live inside this fragment.
            adapter = new TabPagerAdapter(getChildFragmentManager());
            adapter.setActivity((CcmdActivity) getActivity());

            // The model must be set before setAdapter, since it fixes the page count the pager
            // reads.
            adapter.setModel(model);
            pager.setAdapter(adapter);
            // Keeps as many pages alive on each side as the model has tab index entries, so pages
            // are not torn down while swiping.
            pager.setOffscreenPageLimit(model.getTabIndexMap().size());
            pager.addOnPageChangeListener(new PagerPageListener(model));

            if (model.isAutoScrollSelect()) {
                // Swiping is switched off when the model uses auto scroll select.
                pager.setPagingEnabled(false);
            }

            layout.addView(pager);

            if (TextUtils.isEmpty(pendingTab)) {
                // Defaults to the first tab, which onResume then selects.
                pendingTab = "0";
            }
        }

        return layout;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Replays a selection that arrived before the pager had an adapter.
        if(!TextUtils.isEmpty(pendingTab)) {
            selectTab(pendingTab);
        }
    }

}
