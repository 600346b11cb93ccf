/*
 * Feeds a RecyclerView with rows built from a PageView's template, where the row count and each
 * row's data key come from the page's binding path. The constructor rewrites the binding with the
 * indices of the enclosing path, registers the page's last binding segment in ValueStore and loads
 * the count from DataStore. Each row is created once from the template. On each bind the row
 * position is written to ValueStore before the key is resolved, so nested lists, selection tags
 * and element actions all get this row's key. Nested bound lists inside a row get their own
 * adapter seeded with that key, and refreshAdapters walks a view tree to reload the count of each
 * RecyclerView adapter it finds.
 */
package app.pages;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quaridor.ccmd.ui.ContainerElement;
import com.quaridor.ccmd.ui.ScrollablePageNode;
import com.quaridor.ccmd.ui.BaseElement;
import com.quaridor.shellfleet.R;

import app.fonts.VerticalContainer;
import app.fonts.HorizontalContainer;

import app.action.ViewUtils;

import app.action2.Data;
import app.action2.DataStore;
import app.action2.ValueStore;

public class PageListAdapter extends RecyclerView.Adapter<PageListAdapter.PageViewHolder> {

    /**
     * Base holder, which createItem returns unchanged only when the page has no template, so
     * bindItem leaves its container null.
     */
    static class PageViewHolder extends RecyclerView.ViewHolder {

        public PageViewHolder(View itemView) {
            super(itemView);
        }
    }
    /**
     * Row whose template passes ViewUtils.hasNonEmptyText; it keeps the template root so bindItem
     * can search it for nested bound lists.
     */
    public static class GroupViewHolder extends PageViewHolder {
        ViewGroup container;
        BaseElement item;

        public GroupViewHolder(ViewGroup itemView, BaseElement item) {
            super(itemView);
            this.container = itemView;
            this.item = item;
        }
    }

    public static class LeafViewHolder extends PageViewHolder {
        ViewGroup container;

        public LeafViewHolder(ViewGroup itemView) {
            super(itemView);

            container = itemView;
        }
    }

    /**
     * Row count read from DataStore by loadItemCount; it keeps its previous value when the stored
     * count is not a number.
     */
    private int itemCount;
    private Data context;
    private PageView page;
    /**
     * Page binding with its unindexed prefix replaced by the indexed path; it is the DataStore key
     * for the count and the pattern each row's key is resolved from.
     */
    private String resolvedPath;
    private String path;
    private String pageName;

    public PageListAdapter(Data context, String path, PageView itemTemplate) {
        this.context = context;
        this.page = itemTemplate;
        this.path = path;

        // Strips every bracketed index, including empty brackets: path "items[2].sub" gives
        // "items.sub", so binding "items.sub.rows" becomes resolvedPath "items[2].sub.rows" and
        // pageName "rows". A binding with no dot yields the whole binding as pageName.
        String basePath = path.replaceAll("\\[[0-9]*\\]", "");
        resolvedPath = page.getBinding().replace(basePath, path);
        pageName = page.getBinding().substring(page.getBinding().lastIndexOf(".") + 1);

        // Registers pageName with index 0 before loadItemCount resolves the path.
        ValueStore.getInstance().putValue(pageName, 0);

        loadItemCount();
    }

    /**
     * Recursively searches the element tree for bound containers. A bound one ends the descent on
     * that branch, while an unbound ContainerElement is walked child by child with the same key.
     */
    private void attachNestedAdapters(View view, BaseElement element, String key) {
        if ((element instanceof VerticalContainer || element instanceof HorizontalContainer || element instanceof ScrollablePageNode) && !TextUtils.isEmpty(element.getBinding())) {
            // The nested RecyclerView is found in the row's view by using the element's name as a
            // tag.
            View nestedRecycler = view.findViewWithTag(element.getName());
            // A bound ScrollablePageNode builds its own rows in a ScrollView; only PageView lists
            // take an adapter.
            if (nestedRecycler instanceof RecyclerView && element instanceof PageView) {
                PageView page = (PageView) element;
                ((RecyclerView) nestedRecycler).setAdapter(new PageListAdapter(this.context, key, page));
            }
        } else {
            if (element instanceof ContainerElement) {
                ContainerElement container = (ContainerElement) element;
                for(int i = 0; i < container.getChildren().size(); i++) {
                    attachNestedAdapters(view, container.getChildren().get(i), key);
                }
            }
        }
    }

    /**
     * Walks the view tree depth first: each RecyclerView's adapter is cast to PageListAdapter and
     * reloads its count. The walk then continues into that RecyclerView's attached rows, so nested
     * lists below it are refreshed too.
     */
    public void refreshAdapters(View view) {
        if (view instanceof RecyclerView) {
            RecyclerView nestedRecycler = (RecyclerView) view;
            PageListAdapter adapter = (PageListAdapter) nestedRecycler.getAdapter();
            adapter.loadItemCount();
            adapter.notifyDataSetChanged();
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                refreshAdapters(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public PageViewHolder createItem(ViewGroup parent, int viewType) {

        // Each row gets a fresh root layout holding exactly one child, the template's view;
        // bindItem relies on that single child to decide when to insert the top padding.
        ViewGroup pageView = page.createRootLayout(parent.getContext());
        PageViewHolder viewHolder = new PageViewHolder(pageView);

        BaseElement root = page.getTemplate();
        if (root != null) {
            // The template counts as a group only when hasNonEmptyText holds, and it is then cast
            // to ContainerElement.
            if (ViewUtils.hasNonEmptyText(root)) {
                ContainerElement element = (ContainerElement) root;
                pageView.addView(element.createView(page.getActivity(), context));
                viewHolder = new GroupViewHolder(pageView, root);
            } else {
                pageView.addView(root.createView(page.getActivity(), context));
                viewHolder = new LeafViewHolder(pageView);
            }
        }

        return viewHolder;
    }

    public void bindItem(final PageViewHolder holder, final int position) {
        ValueStore valueStore = ValueStore.getInstance();
        // The position must be stored before resolveSegments so the returned key belongs to this
        // row; the same key goes to nested adapters and to the element's action.
        valueStore.putValue(pageName, position);

        String key = valueStore.resolveSegments(resolvedPath);
        ViewGroup container = null;

        if (holder instanceof GroupViewHolder) {
            GroupViewHolder pageHolder = (GroupViewHolder) holder;
            container = pageHolder.container;
            attachNestedAdapters(container, pageHolder.item, key);
            // Tags the row with binding, marker and position, for example "items.rows[selected]:3"
            // for the fourth row.
            container.setTag(R.id.selected_cursor_tag, new StringBuilder().append(page.getBinding()).append("[selected]:").append(position).toString());

        } else if (holder instanceof LeafViewHolder) {
            LeafViewHolder leafHolder = (LeafViewHolder) holder;
            container = leafHolder.container;
            container.setTag(R.id.selected_cursor_tag, new StringBuilder().append(page.getBinding()).append("[selected]:").append(position).toString());
        }

        // Only the first row gets the top padding view, inserted ahead of its content once: a
        // row bound again keeps the one it has.
        if (position == 0 && container != null && container.getChildCount() == 1) {
            if (page.createPaddingSpacer("paddingT") != null) {
                container.addView(page.createPaddingSpacer("paddingT"), 0);
            }
        }

        // The element for this row is looked up from the page and tagged onto leaf rows.
        // Containers propagate the row's view through their children, and other elements attach to
        // it directly.
        BaseElement element = page.getChildForView(container, position);
        if (holder instanceof LeafViewHolder) {
            ((LeafViewHolder) holder).container.setTag(R.id.view_element_tag, element);
        }
        if (element != null) {
            if (element instanceof ContainerElement) {
                ((ContainerElement) element).propagateView(container);
            } else {
                element.attachView(container);
            }
            element.setActionKey(key);
        }
    }

    /**
     * Resolves the path first, then reads the count stored under resolvedPath: "5" gives 5 rows,
     * and an empty or missing value gives 0. The page's view cache is cleared on every call,
     * whatever the count.
     */
    public void loadItemCount() {
        ValueStore valueStore = ValueStore.getInstance();
        valueStore.resolveSegments(resolvedPath);

        DataStore dataStore = DataStore.getInstance();

        String count = dataStore.getValue(resolvedPath);
        if (!TextUtils.isEmpty(count)) {
            try {
                itemCount = Integer.parseInt(count);
            } catch (NumberFormatException e) {

                e.printStackTrace();
            }
        } else {
            itemCount = 0;
        }

        page.clearViewCache();
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public void onBindViewHolder(final PageViewHolder holder, final int position) {
        // A PageException abandons binding for this row only, and the adapter keeps running.
        try {
            bindItem(holder, position);
        } catch (PageException e) {
        }
    }

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PageViewHolder viewHolder = null;

        try {
            viewHolder = createItem(parent, viewType);
        } catch (PageException e) {
        }

        return viewHolder;
    }
}
