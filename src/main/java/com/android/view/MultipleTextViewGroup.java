/*
 * Builds one TextView per string and restyles all of them whenever the selection changes.
 * onMeasure and onLayout place them with the same wrapping flow: left to right with a fixed gap,
 * moving to a new line when the next tag would pass the inner width. The click listener only
 * reports taps and never changes the selection, so the caller must call setSelectedIndex itself.
 */
package com.android.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Tags that flow left to right and wrap onto new lines. A tap reports the tag's view and index.
 * In a selectable group (the default) the selected index is drawn highlighted; -1 selects none.
 */
public class MultipleTextViewGroup extends ViewGroup {

    public interface OnMultipleTVItemClickListener {
        void onMultipleTVItemClick(View v, int position);
    }

    /**
     * Both the horizontal gap between tags and the vertical gap between lines, fixed at 10dp when
     * constructed.
     */
    private final int mGap;
    private OnMultipleTVItemClickListener mListener;
    private boolean mSelectable = true;
    private int mSelectedIndex = -1;

    public MultipleTextViewGroup(Context context) {
        this(context, null);
    }

    public MultipleTextViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGap = dp(10);
    }

    /**
     * Rounds to the nearest pixel, e.g. 10dp at density 2.75 gives 27.5 + 0.5, so 28.
     */
    private int dp(float v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setOnMultipleTVItemClickListener(OnMultipleTVItemClickListener listener) {
        mListener = listener;
    }

    public void setTextViews(List<String> texts) {
        setTextViews(texts, true);
    }

    public void setTextViews(List<String> texts, boolean selectable) {
        mSelectable = selectable;
        // Replacing the tags clears the selection, so an old index never points at a new tag.
        mSelectedIndex = -1;
        removeAllViews();
        for (int i = 0; i < texts.size(); i++) {
            // Captured per tag so each click reports its own position.
            final int index = i;
            TextView tv = new TextView(getContext());
            tv.setText(texts.get(i));
            tv.setTextSize(13);
            tv.setSingleLine(true);
            tv.setPadding(dp(12), dp(6), dp(12), dp(6));
            tv.setOnClickListener(v -> {
                if (mListener != null) mListener.onMultipleTVItemClick(v, index);
            });
            addView(tv);
        }
        refreshLook();
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /**
     * Any int is accepted; an index outside the tags, such as -1, leaves every tag unselected.
     */
    public void setSelectedIndex(int index) {
        mSelectedIndex = index;
        refreshLook();
    }

    private void refreshLook() {
        for (int i = 0; i < getChildCount(); i++) {
            // In a group that is not selectable, nothing is highlighted even when an index is set.
            boolean selected = mSelectable && i == mSelectedIndex;
            TextView tv = (TextView) getChildAt(i);
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(4));
            bg.setColor(selected ? 0xfffff1e8 : 0xfff5f5f5);
            bg.setStroke(1, selected ? 0xffff6600 : 0xfff5f5f5);
            tv.setBackground(bg);
            tv.setTextColor(selected ? 0xffff6600 : 0xff333333);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each tag is measured no wider than the inner width and at whatever height it needs.
            child.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
            // The x > 0 test keeps the first tag of a line on that line even when it is wider than
            // the space, so an oversized tag never leaves an empty line.
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += lineHeight + mGap;
                lineHeight = 0;
            }
            // The gap is counted before the next tag. Example: width 300, gap 28, tags 150 and
            // 130: x becomes 178, and 178 + 130 = 308 > 300, so the second tag wraps.
            x += child.getMeasuredWidth() + mGap;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        // The last line's height is added here because the loop only adds a line when it wraps;
        // with no tags, only the padding remains.
        int height = y + lineHeight + getPaddingTop() + getPaddingBottom();
        // The width always takes the full size of the spec, even for wrap_content.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // This must stay the same wrap rule as in onMeasure, or the measured height will not
            // match the lines laid out here.
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += lineHeight + mGap;
                lineHeight = 0;
            }
            child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
            x += w + mGap;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
