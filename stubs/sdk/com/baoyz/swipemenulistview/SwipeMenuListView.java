/*
 * Stand-in for the swipemenulistview library's SwipeMenuListView: a ListView whose rows each carry
 * a menu built by the SwipeMenuCreator. A row is a horizontal LinearLayout of the adapter's view
 * and the menu (a LinearLayout of one TextView per item), hidden until the row is swiped left and
 * hidden again by a swipe right. Clicking an item calls the menu-item listener with the row
 * position and the item index; the menu closes when it returns false.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class SwipeMenuListView extends ListView {
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private float downX, downY;
    private int touchPosition;
    private boolean swiping;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // In this stub each row's menu opens and closes on its own, whereas the library closes an
        // open menu when a touch starts on another row, so there at most one menu stays open.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            touchPosition = pointToPosition((int) downX, (int) downY);
            swiping = false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /** A sideways drag over a row opens (left) or closes (right) its menu instead of scrolling or clicking. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !swiping) {
            float dx = ev.getX() - downX;
            View row = getChildAt(touchPosition - getFirstVisiblePosition());
            if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    && Math.abs(dx) > Math.abs(ev.getY() - downY) && row != null && row.getTag() instanceof Row) {
                swiping = true;
                ((Row) row.getTag()).menuView.setVisibility(dx < 0 ? VISIBLE : GONE);
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
        }
        return swiping || super.onTouchEvent(ev);
    }

    /** One row: the adapter's view followed by its menu. */
    private class Row {
        final LinearLayout layout = new LinearLayout(getContext());
        final LinearLayout menuView = new LinearLayout(getContext());
        final SwipeMenu menu = new SwipeMenu();
        View content;
        int position;

        Row() {
            layout.setTag(this);
            layout.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            menuCreator.create(menu);
            for (int i = 0; i < menu.items.size(); i++) {
                SwipeMenuItem item = menu.items.get(i);
                TextView button = new TextView(getContext());
                button.setGravity(Gravity.CENTER);
                button.setBackground(item.background);
                button.setText(item.title);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
                button.setTextColor(item.titleColor);
                button.setPadding(0, item.paddingTop, 0, 0);
                final int index = i;
                button.setOnClickListener(v -> {
                    if (menuItemClickListener == null || !menuItemClickListener.onMenuItemClick(position, menu, index)) {
                        menuView.setVisibility(GONE);
                    }
                });
                menuView.addView(button, new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            menuView.setVisibility(GONE);
        }

        void bind(View view, int position) {
            if (position != this.position) {
                menuView.setVisibility(GONE);
            }
            this.position = position;
            if (view != content) {
                layout.removeAllViews();
                layout.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                layout.addView(menuView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                content = view;
            }
        }
    }

    /** Hands every call to the app's adapter; only the row views are wrapped with a menu. */
    private class MenuAdapter implements ListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (menuCreator == null) {
                return adapter.getView(position, convertView, parent);
            }
            Row row = convertView != null && convertView.getTag() instanceof Row ? (Row) convertView.getTag() : new Row();
            row.bind(adapter.getView(position, row.content, row.layout), position);
            return row.layout;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
