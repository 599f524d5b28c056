/*
 * Lets the user pick a price unit and returns it to the caller under KEY_UNIT with RESULT_OK.
 * Units come from a stored list, or from four built-in ones when none is stored, and are shown in
 * a grid. Tapping a unit returns it unchanged, while onConfirm returns a typed unit with the
 * prefix added.
 */
package com.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.android.daojia.R;
import com.android.data.DB;
import com.android.view.UnitAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class PriceActivity extends MyBaseActivity implements AdapterView.OnItemClickListener {
    public static final String KEY_UNIT = "unit";
    private EditText etUnit;
    private ArrayList<String> mPrices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price);
        etUnit = (EditText) findViewById(R.id.price_et_unit);

        mPrices = new ArrayList<>();
        String jsonString = DB.getPriceUnits(this);
        String[] units = null;
        if (!TextUtils.isEmpty(jsonString)) {
            // The stored text is flattened rather than parsed: brackets, backslashes and double
            // quotes are removed and the rest is split on commas, so ["元/天","元/米"] yields 元/天 and
            // 元/米, while a stored "[]" leaves a single empty entry.
            units = jsonString.replace("[", "").replace("]", "").replace("\\", "").replace("\"", "").split(",");
        }
        if (units != null) {
            mPrices.addAll(Arrays.asList(units));
        } else {
            mPrices.add("元/小时");
            mPrices.add("元/分钟");
            mPrices.add("元/次");
            mPrices.add("元起");
        }

        UnitAdapter adapter = new UnitAdapter(this, mPrices);
        GridView mGridView = (GridView) findViewById(R.id.price_gridview);
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(this);
    }

    public void onConfirm(View view) {
        String unit = etUnit.getText().toString().trim();
        if (TextUtils.isEmpty(unit)) {
            // An empty field falls back to the hint text, which then gets the same prefix.
            unit = etUnit.getHint().toString();
        }
        Intent intent = new Intent();
        // Typed units get the prefix, e.g. 天 becomes 元/天; grid items are returned as stored.
        intent.putExtra(KEY_UNIT, "元/" + unit);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void myOnClick(View v) {
        if (R.id.price_btn_back == v.getId()) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // Indexes the list by the row id the adapter reports, so that id must equal the item's
        // position.
        intent.putExtra(KEY_UNIT, mPrices.get((int) id));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        mPrices.clear();
        super.onDestroy();
    }

    @Override
    protected String currentActivityName() {
        return PriceActivity.class.getSimpleName();
    }
}
