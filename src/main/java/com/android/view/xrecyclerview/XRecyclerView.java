/*
 * Makes one header row and one footer row for the life of the view. Each time an adapter is set,
 * it hands them, together with itself and the caller's adapter, to a WrapAdapter.
 */
package com.android.view.xrecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that wraps its adapter in WrapAdapter, which adds the refresh header and load-more
 * footer rows while those are enabled (both off: no layout or caller turns them on).
 */
public class XRecyclerView extends RecyclerView {
    private final XRecyclerViewHeader mHeader;
    private final XRecyclerViewFooter mFooter;
    /**
     * Both flags start false and are exposed through the getters below.
     */
    private boolean mEnableRefresh, mEnableLoadMore;

    public XRecyclerView(Context context) {
        this(context, null);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeader = new XRecyclerViewHeader(context);
        mFooter = new XRecyclerViewFooter(context);
    }

    public boolean isEnableRefresh() {
        return mEnableRefresh;
    }

    public boolean isEnableLoadMore() {
        return mEnableLoadMore;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The caller's adapter is never set directly, so getAdapter returns the wrapper. Each call
        // makes a new wrapper that reuses the same header and footer views.
        super.setAdapter(new WrapAdapter(this, mHeader, mFooter, adapter));
    }
}
