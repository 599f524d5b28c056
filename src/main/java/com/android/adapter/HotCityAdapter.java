/*
 * Lists the names of a given list of City objects, one text row each, using the hot-city item
 * layout.
 */
package com.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.bean.City;
import com.android.daojia.R;

import java.util.ArrayList;

public class HotCityAdapter extends BaseAdapter {
    private ArrayList<City> mList;
    private Context mContext;

    public HotCityAdapter(Context context, ArrayList<City> list) {
        this.mList = list;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList == null ? null : mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated on every call and convertView is not reused. mList must be
        // non-null here; when it is null, getCount returns 0, so no row is requested.
        convertView = View.inflate(mContext, R.layout.layout_item_city_hot, null);
        TextView mHotCity = (TextView) convertView.findViewById(R.id.item_city_text_hot);

        mHotCity.setText(mList.get(position).getName());

        return convertView;
    }
}
