/*
 * Stand-in for the android-wheel library's WheelView: a column showing the visible number of the
 * adapter's items with the current item in the middle (slots beyond the ends stay blank unless the
 * wheel is cyclic). Dragging up or down by a row height moves the current item by one, a tap on a
 * row makes it current; every change of the current item, by hand or by setCurrentItem, goes to
 * the changing listeners.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends LinearLayout {
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }
    };
    private WheelViewAdapter adapter;
    private int currentItem;
    private int visibleItems = 5;
    private boolean cyclic;
    private float lastY;
    private boolean dragged;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        // Unlike the library's setViewAdapter, which accepts null and then shows an empty wheel,
        // this one needs an adapter, because the register call uses it.
        adapter.registerDataSetObserver(observer);
        currentItem = Math.max(0, Math.min(currentItem, adapter.getItemsCount() - 1));
        rebuild();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        rebuild();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        rebuild();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) {
            return;
        }
        // A non-cyclic index past either end is clamped to that end here; the library's
        // setCurrentItem ignores such an index and keeps the current item.
        index = cyclic ? (index % count + count) % count : Math.max(0, Math.min(index, count - 1));
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            rebuild();
            for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
                listener.onChanged(this, old, index);
            }
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private void rebuild() {
        removeAllViews();
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) {
            return;
        }
        for (int i = currentItem - visibleItems / 2; i <= currentItem + visibleItems / 2; i++) {
            int index = cyclic ? (i % count + count) % count : i;
            boolean blank = index < 0 || index >= count;
            View view = blank ? adapter.getEmptyItem(null, this) : null;
            if (view == null) {
                view = adapter.getItem(blank ? 0 : index, null, this);
                view.setVisibility(blank ? INVISIBLE : VISIBLE);
            }
            addView(view);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int rowHeight = getChildCount() > 0 ? Math.max(1, getChildAt(0).getHeight()) : 1;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int steps = (int) ((lastY - event.getY()) / rowHeight);
                if (steps != 0) {
                    dragged = true;
                    lastY -= steps * rowHeight;
                    setCurrentItem(currentItem + steps);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragged) {
                    // A tap makes the touched row current here; the library's wheel only tells its
                    // clicking listeners about the tapped item and leaves the current item alone.
                    setCurrentItem(currentItem + (int) (event.getY() / rowHeight) - visibleItems / 2);
                }
                break;
        }
        return true;
    }
}
