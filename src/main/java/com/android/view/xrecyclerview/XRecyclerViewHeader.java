/*
 * A centred text row whose refreshing text is set once in the constructor and not changed here.
 */
package com.android.view.xrecyclerview;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Refresh row shown above an XRecyclerView's items while refreshing is enabled.
 */
public class XRecyclerViewHeader extends TextView {

    public XRecyclerViewHeader(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setText("正在刷新...");
    }
}
