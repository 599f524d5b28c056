/*
 * The header TextView is never added as a child: the list measures it, positions it itself and
 * draws it over the rows in dispatchDraw. configureHeaderView asks the adapter for the state at a
 * position, lets it fill the header's text and alpha, and moves the header to match. It runs on
 * every layout with the first visible position and is public so callers can run it again. Nothing
 * happens until both a header view and an adapter implementing PinnedHeaderAdapter are set.
 */
package com.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * City list with the current section's title pinned at its top. The adapter decides per first
 * visible row: 0 no pinned title, 1 title at the top, 2 the next title is arriving and pushes this
 * one up (fading it).
 */
public class CityPinnedHeaderListView extends ListView {

    public interface PinnedHeaderAdapter {
        int getPinnedHeaderState(int position);

        void configurePinnedHeader(TextView header, int position, int alpha);
    }

    /**
     * Null when the adapter does not implement PinnedHeaderAdapter, which leaves the header
     * unconfigured.
     */
    private PinnedHeaderAdapter mAdapter;
    private TextView mHeaderView;
    /**
     * Read by dispatchDraw and set only in configureHeaderView.
     */
    private boolean mHeaderVisible;

    public CityPinnedHeaderListView(Context context) {
        super(context);
    }

    public CityPinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View view) {
        // The cast means any view that is not a TextView throws here.
        mHeaderView = (TextView) view;
        setFadingEdgeLength(0);
        // The layout pass this requests is where onMeasure and onLayout size and place the header.
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        mAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            // Measured with the list's own specs even though it is not a child, so it can be as
            // wide as the list.
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mHeaderView != null) {
            // Placed at the top-left at its measured size before the adapter's state can move it.
            mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    public void configureHeaderView(int position) {
        if (mHeaderView == null || mAdapter == null) {
            return;
        }
        int height = mHeaderView.getMeasuredHeight();
        switch (mAdapter.getPinnedHeaderState(position)) {
            case 0: // gone
                mHeaderVisible = false;
                break;
            case 1: // pinned at the top
                mAdapter.configurePinnedHeader(mHeaderView, position, 255);
                mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), height);
                mHeaderVisible = true;
                break;
            case 2: // pushed up by the next title
                View first = getChildAt(0);
                // The first visible row's bottom; with no rows the header is treated as fully in
                // place.
                int bottom = first == null ? height : first.getBottom();
                // Example: a 40 px header with the first row ending at 25 gives y = -15, so the
                // header spans -15 to 25 and its bottom meets the row's bottom edge.
                int y = bottom < height ? bottom - height : 0;
                // With the same numbers alpha is 255 * 25 / 40 = 159, fading as the header leaves;
                // a header of height 0 keeps full alpha and avoids dividing by 0.
                int alpha = height == 0 ? 255 : 255 * (height + y) / height;
                mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
                mHeaderView.layout(0, y, mHeaderView.getMeasuredWidth(), height + y);
                mHeaderVisible = true;
                break;
        }
        // The header is drawn in dispatchDraw, so a redraw is needed for its new state to show.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderVisible) {
            // Drawn after the rows so it sits on top; drawChild works here even though the header
            // is not a child.
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }
}
