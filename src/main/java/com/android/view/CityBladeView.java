/*
 * Splits its height into equal slots, one per entry, draws each entry centered in its slot, and
 * maps a touch's y to a slot index. mChoose is the highlighted slot during a gesture: it makes
 * that entry blue in onDraw, stops repeat reports while the finger stays in one slot, and is
 * cleared together with the background tint when the finger lifts or the gesture is cancelled.
 */
package com.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Side index of the city list: "*" (current city), "#" (hot cities) and the initial letters,
 * spread evenly down the view. Touching or sliding over it reports each newly touched entry.
 */
public class CityBladeView extends View {

    public interface OnItemClickListener {
        void onItemClick(String s);
    }

    private static final String[] ENTRIES = {"*", "#", "A", "B", "C", "D", "E", "F", "G", "H", "J", "K",
            "L", "M", "N", "P", "Q", "R", "S", "T", "W", "X", "Y", "Z"};
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnItemClickListener mListener;
    /**
     * -1 means no slot is touched.
     */
    private int mChoose = -1;

    public CityBladeView(Context context) {
        this(context, null);
    }

    public CityBladeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Slot height: a 480 px view with 24 entries gives 20 px slots.
        float h = (float) getHeight() / ENTRIES.length;
        for (int i = 0; i < ENTRIES.length; i++) {
            mPaint.setColor(i == mChoose ? 0xff007aff : 0xff666666);
            // Baseline at slot top plus half of (slot height + text size), roughly centering the
            // glyphs; with 20 px slots and 12 px text, slot 0's baseline is at 16.
            canvas.drawText(ENTRIES[i], getWidth() / 2f, h * i + (h + mPaint.getTextSize()) / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // y 250 in a 480 px view gives 250 / 480 * 24 = 12.5, truncated to 12, which is "L";
        // sliding past either end can yield indexes outside 0–23.
        int index = (int) (event.getY() / getHeight() * ENTRIES.length);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mChoose = -1;
            setBackgroundColor(0);
        } else {
            setBackgroundColor(0x22000000);
            // Out-of-range indexes are ignored, and comparing with mChoose reports each slot once
            // however long the finger stays in it.
            if (index != mChoose && index >= 0 && index < ENTRIES.length) {
                mChoose = index;
                if (mListener != null) mListener.onItemClick(ENTRIES[index]);
            }
        }
        invalidate();
        // Returning true claims the whole gesture so move and up events keep arriving.
        return true;
    }
}
