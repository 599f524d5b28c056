/*
 * Wraps another adapter, adding a refresh header at position 0 and a footer after the items. Each
 * is present only while the XRecyclerView's matching flag is set, and the flags are read on every
 * call. With the header present, wrapped positions shift by one. getItemCount also shows or hides
 * the header and footer views.
 */
package com.android.view.xrecyclerview;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class WrapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_NORMAL = 0;
    /**
     * Negative values keep these apart from the wrapped adapter's types; any wrapped type equal to
     * one of them would be routed to the header or footer.
     */
    private static final int TYPE_FOOTER = -3;
    private static final int TYPE_REFRESH_HEADER = -5;

    private RecyclerView.Adapter adapter;
    private XRecyclerViewHeader mHeaderViews;
    private XRecyclerViewFooter mFootView;
    private XRecyclerView recyclerView;

    public WrapAdapter(XRecyclerView recyclerView, XRecyclerViewHeader headerViews, XRecyclerViewFooter mFootView, RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        this.mHeaderViews = headerViews;
        this.mFootView = mFootView;
        this.recyclerView = recyclerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_REFRESH_HEADER) {
            return new SimpleViewHolder(mHeaderViews);
        } else if (viewType == TYPE_FOOTER) {
            return new SimpleViewHolder(mFootView);
        }
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header view is fixed and needs no binding.
        if(recyclerView.isEnableRefresh() && isHeaderPosition(position)) {
            return;
        }
        if (recyclerView.isEnableRefresh()) {
            position--;
        }
        // The bound check skips the footer slot.
        if (adapter != null && position < adapter.getItemCount()) {
            adapter.onBindViewHolder(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        if(adapter != null) {
            count = adapter.getItemCount();
        }

        if(recyclerView.isEnableRefresh()) {
            count++;
            // Side effect: counting also sets the header and footer visibility to match the flags.
            mHeaderViews.setVisibility(View.VISIBLE);
        } else {
            mHeaderViews.setVisibility(View.GONE);
        }

        if(recyclerView.isEnableLoadMore()) {
            count ++;
            mFootView.setVisibility(View.VISIBLE);
        } else {
            mFootView.setVisibility(View.GONE);
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        if(recyclerView.isEnableRefresh()) {
            if(position == 0) {
                return TYPE_REFRESH_HEADER;
            } else {
                position--;
            }
        }
        // isFooterPosition expects the outer position, so the header offset is added back. For
        // example, with refresh on and 5 items, outer position 6 becomes 5, then 6 again, and 6 ==
        // 5+1 gives the footer.
        if (recyclerView.isEnableLoadMore() && isFooterPosition(recyclerView.isEnableRefresh() ? position + 1 : position)) {
            return TYPE_FOOTER;
        } else if (adapter != null && position < adapter.getItemCount()) {
            return adapter.getItemViewType(position);
        } else {
            return TYPE_NORMAL;
        }
    }

    @Override
    public long getItemId(int position) {
        // Always subtracts one for a header slot, whatever the refresh flag. Position 0 and
        // positions past the wrapped items give −1.
        if (adapter == null || position < 1 || position - 1 >= adapter.getItemCount()) {
            return -1;
        }
        return adapter.getItemId(position - 1);
    }

    private class SimpleViewHolder extends RecyclerView.ViewHolder {
        public SimpleViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Takes an outer position: with refresh on and 5 items, the footer sits at 6, otherwise at 5.
     */
    public boolean isFooterPosition(int position) {
        if(recyclerView.isEnableRefresh()) {
            return position == adapter.getItemCount() + 1;
        }
        return position == adapter.getItemCount();
    }

    public boolean isHeaderPosition(int position) {
        return position == 0;
    }
}
