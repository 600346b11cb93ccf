/*
 * Supplies a RecyclerView with rows built from a PageView's child elements, in one of two modes
 * chosen by isScrollParent. In scroll-parent mode the count comes from the children of
 * getParent2(), and every row is built from the page's first child, with the selected row built
 * through createSelectedView. Otherwise each row shows the page child at its position. Rows are
 * created empty and filled anew on every bind.
 */
package app.pages;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quaridor.ccmd.ui.BaseElement;

import app.action2.Data;

public class RowListAdapter extends RecyclerView.Adapter<RowListAdapter.RowViewHolder> {

    private PageView page;
    private Data context;

    public static class RowViewHolder extends RecyclerView.ViewHolder {
        ViewGroup container;

        public RowViewHolder(ViewGroup itemView) {
            super(itemView);

            container = itemView;
        }
    }

    public RowListAdapter(Data context, PageView page) {
        this.context = context;
        this.page = page;
    }

    /**
     * Each bind discards the row's old views and builds a new one, so a recycled holder never
     * shows a previous position's content. Example: with getSelectedPage 2 and four parent
     * children, rows 0, 1 and 3 use createView and row 2 uses createSelectedView, all from the
     * same template.
     */
    public void bindRow(RowViewHolder holder, int position) {
        BaseElement element = null;
        if (page.isScrollParent()) {
            element = page.getChildren().get(0);

            holder.container.removeAllViews();
            View rowView;
            if (page.getSelectedPage() == position) {
                rowView = element.createSelectedView(page.getActivity(), context);
            } else {
                rowView = element.createView(page.getActivity(), context);
            }
            // A null view from the element leaves the row empty.
            if (rowView != null) {
                holder.container.addView(rowView);
            }
        } else {
            element = page.getChildren().get(position);
            if (holder.container.getChildCount() > 0) {
                holder.container.removeAllViews();
            }

            holder.container.addView(element.createView(page.getActivity(), context));
        }
    }

    public RowViewHolder createRow(ViewGroup parent, int viewType) {
        ViewGroup layout = page.createRootLayout(parent.getContext());
        RowViewHolder viewHolder = new RowViewHolder(layout);

        return viewHolder;
    }

    @Override
    public int getItemCount() {

        try {
            // A RowException while reading either child list yields zero rows.
            if (page.isScrollParent()) {
                return page.getParent2().getChildren().size();
            } else {
                return page.getChildren().size();
            }
        } catch (RowException e) {

            return 0;
        }
    }

    @Override
    public void onBindViewHolder(final RowViewHolder holder, final int position) {

        try {
            bindRow(holder, position);
        } catch (RowException e) {
        }
    }

    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RowViewHolder rowViewHolder = null;

        try {
            rowViewHolder = createRow(parent, viewType);
        } catch (RowException e) {
        }

        return rowViewHolder;
    }
}
