/*
 * Turns each string of the caller's list into a centred, single-line, fixed-height text cell,
 * styling a cell only when no recycled one is passed in.
 */
package com.android.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Grid cells of plain strings (price units, search keys). Keeps the caller's list, so refilling it
 * and calling notifyDataSetChanged updates the grid; an item's id is its position.
 */
public class UnitAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<String> mList;

    public UnitAdapter(Context context, ArrayList<String> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no cells are asked for and getItem and getView are not
        // reached.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are the TextViews made below, so the cast holds. Styling happens once per
        // cell, while the text is set on every bind.
        TextView tv = (TextView) convertView;
        if (tv == null) {
            tv = new TextView(mContext);
            // 36 dp in pixels; for example, a density of 3 gives 108 px.
            int h = (int) (36 * mContext.getResources().getDisplayMetrics().density);
            tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
            tv.setGravity(Gravity.CENTER);
            tv.setSingleLine(true);
            tv.setTextSize(14);
            tv.setTextColor(0xff333333);
            tv.setBackgroundColor(0xfff2f2f2);
        }
        tv.setText(mList.get(position));
        return tv;
    }
}
