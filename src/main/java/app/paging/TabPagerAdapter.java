/*
 * Supplies one TabPageFragment per position to a pager and caches each in a map by position. The
 * page count comes from the model: its value parsed as an integer when it has a binding, otherwise
 * its number of children. Pages are not drawn on creation; render runs only for the position given
 * to setCurrentTab, or for the pending position when that page is first created. If a page's view
 * or activity is not ready, rendering is deferred to its onResume. setActivity and setModel must
 * be called before the pager asks for pages.
 */
package app.paging;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.action2.Data;

import com.quaridor.ccmd.ui.ActionHandler;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.ContainerElement;
import com.quaridor.ccmd.ui.PercentLinearLayout;
import com.quaridor.ccmd.ui.TabbedComponent;
import com.quaridor.ccmd.ui.BaseElement;

import java.util.HashMap;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private TabbedComponent model;

    private CcmdActivity activity;

    /**
     * getItem returns a page from this map once it exists, so each position has one fragment.
     */
    HashMap<Integer, TabPageFragment> fragments;

    public static class TabPageFragment extends Fragment {

        private BaseElement component;
        private ViewGroup container;
        private TabbedComponent model = null;
        private CcmdActivity activity = null;

        /**
         * Stays -1 until setModel; any value of zero or less makes render add a "No Tabs" label.
         */
        private int tabCount = -1;

        /**
         * Set when render is called before onCreateView or setActivity; onResume consumes it.
         */
        private boolean pendingRender = false;

        /**
         * The position travels in the arguments so render can read it back.
         */
        public static TabPageFragment newInstance(int position) {

            TabPageFragment f = new TabPageFragment();

            Bundle args = new Bundle();
            args.putInt("position", position);
            f.setArguments(args);

            return f;
        }

        public void setTitle(String title) {
            // Does nothing until render has created the component.
            if(component != null) {
                component.onPageLoaded(title);
            }
        }
        public void render() {

            // Needs both the view from onCreateView and an activity; otherwise rendering is
            // deferred.
            if(container != null && activity != null) {

                //don't rerender if we've already drawn stuff here
                if(container != null && container.getChildCount() > 0) {
                    return;
                }

                // A component left from an earlier render reloads state from the model's pageData
                // before it is replaced below.
                if(component != null) {
                    component.reloadState(this.model.pageData);
                }

                Data viewData = null;

                Bundle args = getArguments();
                int position = args.getInt("position", 0);

                if(tabCount <= 0) {
                    // The label is added, but rendering still continues below.
                    TextView text = new TextView(getActivity());
                    text.setText("No Tabs");
                    container.addView(text);
                }

                // State key "tabs" and position 1 give "tabs[1]".
                String actionKey = model.getStateKey() + "[" + position + "]";

                model.setFragment(this);

                // With a binding, every page builds its own component from the template's original
                // parameters; without one, the page uses the model's child at its position.
                if(model.hasBinding()) {

                    viewData = model.getTemplate().getOriginalParameters();

                    Data compData = new Data(viewData.getJson().toString());

                    component = BaseElement.createComponent(compData, model);
                    component.setActionKey(actionKey);

                } else {
                    component = model.getChildren().get(position);
                    component.setFragment(this);
                }

                if(component != null) {
                    View child = component.createView(activity, model.pageData);
                    child.setId(View.generateViewId());
                    container.addView(child);

                    // Cleared after use, so only the first page rendered receives the page data;
                    // later pages get null.
                    model.pageData = null;
                }
            } else {
                pendingRender = true;
            }

        }

        public void setActivity(CcmdActivity activity) {
            try {
                this.activity = activity;
            } catch(CmdStateException ex) {

            }
        }

        public void setModel(TabbedComponent model) {
            try {
                this.model = model;

                if(model.hasBinding()) {

                    tabCount = Integer.parseInt(this.model.getValue());

                } else {
                    tabCount = this.model.getChildren().size();
                }

            } catch(CmdStateException ex) {

            }
        }

        /**
         * Walks the element tree depth first and runs only load actions whose cmd is ANIMATE,
         * ignoring case.
         */
        public void runAnimations(BaseElement item) {
            for (Object loadAction : item.getLoadActions()) {
                Data actionData = (Data) loadAction;
                String cmd = actionData.getString("cmd");

                if (cmd.equalsIgnoreCase("ANIMATE")) {
                    ActionHandler action = new ActionHandler(item, actionData, item.getActivity(), null);
                    action.execute(null);
                }
            }

            if(item instanceof ContainerElement) {
                for(BaseElement child : ((ContainerElement)item).getChildren()) {
                    runAnimations(child);
                }

            }
        }

        public void startAnimations() {

            if(component != null) {
                runAnimations(component);
            }

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup rootContainer, Bundle savedInstanceState) {

            PercentLinearLayout layout = new PercentLinearLayout(getActivity(), null);
            // Kept so render has a view to add the page content to.
            container = layout;

            container.setLayoutParams(new PercentLinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            return container;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Cleared after render so a later resume does not render again.
            if(pendingRender) {
                render();
                pendingRender = false;
            }
        }


    }


    /**
     * Set only by setModel and returned by getCount.
     */
    private int count = 0;

    /**
     * -1 means no page is waiting to be rendered on creation.
     */
    private int pendingPosition = -1;

    public TabPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);

        fragments = new HashMap<Integer, TabPageFragment>();
        fragments.clear();
    }


    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Fragment getItem(int position) {

        // Reuses the cached page rather than creating a new fragment.
        if(fragments.containsKey(position)) {
            return fragments.get(position);
        }

        TabPageFragment f = TabPageFragment.newInstance(position);
        f.setActivity(activity);
        f.setModel(model);

        fragments.put(position, f);

        if(position == pendingPosition) {
            // The new page has no view yet, so render only sets pendingRender and the drawing
            // happens in its onResume.
            f.render();
        }

        return f;
    }

    public void updateTab(String title, int position) {
        // Only pages already created can receive the title.
        if(fragments != null && fragments.size() > 0) {
            TabPageFragment fragment = fragments.get(position);
            if (fragment != null) {
                fragment.setTitle(title);
            }
        }

    }

    /**
     * Before any page exists, the position is stored so that getItem renders that page when it is
     * created. After that, only an already-created page is rendered.
     */
    public void setCurrentTab(int position) {
        try {
            if(fragments.size() == 0) {

                pendingPosition = position;

            } else {
                TabPageFragment f = fragments.get(position);

                if(f != null) {

                    // render returns early if the page already has content, so selecting a tab
                    // again does not rebuild it.
                    f.render();

                }

            }

        } catch(CmdStateException ex) {

        }
    }

    public void setActivity(CcmdActivity activity) {
        try {
            this.activity = activity;
        } catch(CmdStateException ex) {

        }
    }

    public void setModel(TabbedComponent model) {
        this.model = model;

        // A bound model's value must be an integer string, such as "3" for three pages.
        if(model.hasBinding()) {

            count = Integer.parseInt(this.model.getValue());

        } else {
            count = this.model.getChildren().size();
        }


    }

    /**
     * With no pages yet, the position is stored as the page to render on creation; animations run
     * only for an already-created page.
     */
    public void refreshTab(int position) {
        if(fragments.size() == 0) {

            pendingPosition = position;

        } else {
            TabPageFragment fragment = fragments.get(position);

            if(fragment != null) {
                fragment.startAnimations();
            }

        }
    }

}
