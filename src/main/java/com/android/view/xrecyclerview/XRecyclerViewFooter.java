/*
 * A centred text row whose loading text is set once in the constructor and not changed here.
 */
package com.android.view.xrecyclerview;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Load-more row shown below an XRecyclerView's items while loading more is enabled.
 */
public class XRecyclerViewFooter extends TextView {

    public XRecyclerViewFooter(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setText("正在加载...");
    }
}
