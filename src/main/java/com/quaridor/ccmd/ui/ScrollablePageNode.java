/*
 * Wraps a page's content in a vertical ScrollView whose single child is a PercentFrameLayout. When
 * the element has a binding, addPageViews fills that layout with one row per list entry, each
 * built from the template parameters. It writes the row index into ValueStore so the binding
 * resolves to that entry. Otherwise createDefaultView adds the element's existing children.
 * onPageLoaded and onMessage run on the UI thread: a matching load action or binding rebuilds the
 * rows of a bound list, and any other case forwards the call to the children.
 */
package com.quaridor.ccmd.ui;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.percentlayout.widget.PercentFrameLayout;

import app.action2.Data;
import app.action2.ValueStore;
import app.fonts.DrawException;
import app.fonts.MarginFixScrollView;

/**
 * ScrollablePageNode:
 * Scroll container that adds one child view per entry of its bound list
 *
 */
public class ScrollablePageNode extends ContainerElement {

    public ScrollablePageNode(Data data, BaseElement parent){
        super(data, parent, 1);

    }

    //add the views from value store to the given percentegelayout
    private void addPageViews(PercentFrameLayout layout, Data data) {
        // For a binding such as shop.items the list name below is items; a binding with no dot
        // gives lastIndexOf -1, so the whole binding is used.
        updateStateKey();
        // the list name is the last segment of the binding
        String listName = getBinding().substring(getBinding().lastIndexOf(".") + 1);
        // With no value (the bound list is not loaded yet) nothing is added. Otherwise value must
        // parse as an integer count, or parseInt throws NumberFormatException. A count of zero or
        // less adds no children.
        if(!TextUtils.isEmpty(value)) {
            // A rebuild replaces the rows of the previous one.
            layout.removeAllViews();
            // With value "3" the loop runs for i = 0, 1 and 2 and adds three rows.
            for (int i = 0; i < Integer.parseInt(value); i++) {
                // The index must be stored before resolveSegments runs, so the binding resolves
                // against entry i rather than a previous one.
                ValueStore.getInstance().putValue(listName, i);
                String bindingValue = ValueStore.getInstance().resolveSegments(getBinding());
                // Each row gets a new Data parsed from the template's original parameters as a
                // string, so rows are built from separate parameter objects.
                BaseElement child = BaseElement.createComponent(new Data(getTemplate().getOriginalParameters().toString()), this);
                child.setActivity(getActivity());
                // The resolved binding becomes the row's action key, tying each row to its own
                // list entry.
                child.setActionKey(bindingValue);
                layout.addView(child.createView(getActivity(), data));
            }
            // Runs only after every row is built, dropping the list index from ValueStore.
            ValueStore.getInstance().removeFromCache(listName);
        }
    }

    @Override
    public View createGroupView(Data data) {
        ScrollView scrollView = null;
        // Below API 23 (M) the MarginFixScrollView subclass is used; newer versions use a plain
        // ScrollView.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            scrollView = new MarginFixScrollView(getActivity());
        }else{
            scrollView = new ScrollView(getActivity());
        }
        PercentFrameLayout layout = new PercentFrameLayout(getActivity(), null);
        scrollView.addView(layout);
        // Stretches the content to the viewport height when it is shorter than the screen.
        scrollView.setFillViewport(true);

        // Rows go into the layout already attached to the scroll view; later rebuilds reuse this
        // layout through getChildAt(0).
        addPageViews( layout, data);

        return scrollView;
    }


    @Override
    public View createDefaultView(Data data) {
        ScrollView scrollView = null;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            scrollView = new MarginFixScrollView(getActivity());
        }else{
            scrollView = new ScrollView(getActivity());
        }
        FrameLayout layout = new PercentFrameLayout(getActivity(), null);
        scrollView.addView(layout);
        scrollView.setFillViewport(true);
        // Height wraps the content so the scroll view can scroll once the children are taller than
        // the screen.
        layout.setLayoutParams(new PercentFrameLayout.LayoutParams(
                PercentFrameLayout.LayoutParams.MATCH_PARENT,
                PercentFrameLayout.LayoutParams.WRAP_CONTENT)
        );
        setupPreDrawListener(layout);

        // An unbound element shows its own children instead of template rows.
        for(BaseElement child : getChildren())
        {
            layout.addView(child.createView(getActivity(), data));
        }

        return scrollView;
    }

    @Override
    public View createCarouselView(Data data) {
        // This element has no carousel form and returns no view.
        return null;
    }

    @Override
    public void onPageLoaded(String loadAction)
    {
        //rebuild the list views if bound, otherwise propagate the page load to its children
        try {
            // Nothing to update before the view has been built.
            if(getComponentView() == null)
            {
                return;
            }

            if (getActivity() != null) {
                // runOnUiThread runs at once when called on the UI thread and otherwise posts, so
                // view changes always happen on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Checked again because the view can be cleared between posting and
                            // running.
                            if(componentView != null)
                            {
                                if (matchesLoadAction(loadAction)) {
                                    Data bundle = new Data();
                                    bundle.putBoolean("isFirstTimePageLoad",true);
                                    sendEvent(bundle);
                                    if(hasBinding()) {
                                        // Relies on the shape built by createGroupView, a
                                        // ScrollView whose first child is a PercentFrameLayout;
                                        // any other shape makes these casts fail.
                                        ScrollView scrollView = (ScrollView) componentView.getView();
                                        PercentFrameLayout layout = (PercentFrameLayout) scrollView.getChildAt(0);
                                        addPageViews( layout,bundle);

                                    }else{
                                        for (BaseElement child : getChildren()) {
                                            child.onPageLoaded(loadAction);
                                        }
                                    }
                                } else {
                                    // Loads for other actions still reach nested elements.
                                    for (BaseElement child : getChildren()) {
                                        child.onPageLoaded(loadAction);
                                    }
                                }
                            }
                        } catch (DrawException e) {

                        }
                    }
                });
            }
        } catch (DrawException e) {

        }

    }

    /**
     * If list is value bound, then it will rebuild a view for each list entry,
     * otherwise it propagates the message to its children
     * @param messageBinding the message key that was sent out
     */
    @Override
    public void onMessage(final String messageBinding) {
        try {
            if(getComponentView() == null)
            {
                return;
            }

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(componentView != null)
                        {
                            // Same flow as onPageLoaded, but the match is made on the message
                            // binding instead of the load action.
                            if (matchesBinding(messageBinding)) {
                                Data bundle = new Data();
                                bundle.putBoolean("isFirstTimePageLoad",true);
                                sendEvent(bundle);
                                if(hasBinding()) {
                                    ScrollView scrollView = (ScrollView) componentView.getView();
                                    PercentFrameLayout layout = (PercentFrameLayout) scrollView.getChildAt(0);
                                    // Here the DrawException is caught around addPageViews alone,
                                    // inside the runnable.
                                    try {
                                        addPageViews(layout, bundle);
                                    } catch (DrawException e) {

                                    }
                                }else{
                                    for (BaseElement child : getChildren()) {
                                        child.onMessage(messageBinding);
                                    }
                                }
                            } else {
                                for (BaseElement child : getChildren()) {
                                    child.onMessage(messageBinding);
                                }
                            }
                        }
                    }
                });
            }
        } catch (DrawException e) {

        }
    }


}
