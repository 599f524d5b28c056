/*
 * Feeds the wheel picker one text row per unit string.
 */
package com.android.view;

import android.content.Context;

import java.util.ArrayList;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * Wheel rows showing the given price units.
 */
public class UnitWheelAdapter extends AbstractWheelTextAdapter {
    private final ArrayList<String> mUnits;

    public UnitWheelAdapter(Context context, ArrayList<String> units) {
        super(context);
        mUnits = units;
    }

    @Override
    public int getItemsCount() {
        // The wheel asks for the count and for each row's text by index. Both are read from the
        // list as it is at that moment.
        return mUnits.size();
    }

    @Override
    protected CharSequence getItemText(int index) {
        return mUnits.get(index);
    }
}
