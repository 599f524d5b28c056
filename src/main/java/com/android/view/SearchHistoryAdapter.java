/*
 * Adapts an insertion-ordered LinkedHashMap of search terms into list rows, where position i shows
 * the i-th key and the Integer values are never read.
 */
package com.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.daojia.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class SearchHistoryAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    private LinkedHashMap<String, Integer> strings;

    /**
     * Replaces the backing map; getCount and getItem read it on each call.
     */
    public void setStrings(LinkedHashMap<String, Integer> strings) {
        this.strings = strings;
    }

    public SearchHistoryAdapter(Context context, LinkedHashMap<String, Integer> set) {
        strings = set;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return strings.size();
    }

    @Override
    public Object getItem(int position) {
        int i = 0;
        // Walks entries in insertion order to reach the position, so each lookup is linear; a
        // position past the end yields an empty string.
        for (Map.Entry<String, Integer> iterable_element : strings.entrySet()) {
            if (i == position) {
                return iterable_element.getKey();
            }
            i++;
        }
        return "";
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String string = (String) getItem(position);
        View view = mLayoutInflater.inflate(R.layout.layout_item_search_history, null);
        TextView textView = (TextView) view.findViewById(R.id.item_search_history_text_text);
        // An empty or missing key leaves the row text as the layout defines it.
        if (!TextUtils.isEmpty(string)) {
            textView.setText(string);
        }
        return view;
    } 
}
