/*
 * The single-button variant of the shared message dialog. Both setters forward to one button
 * created from the base.
 */
package com.android.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * Title, message and a single button. Shows itself when constructed.
 */
public class MyConfirmDialog extends BaseMessageDialog {
    /**
     * Created by a field initializer, so it exists as soon as the base constructor returns.
     */
    private final TextView btnPositive = addButton(0xff007aff);

    public MyConfirmDialog(Context context) {
        super(context);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        setButton(btnPositive, text, listener);
    }

    /** The button with the default text "确定". */
    public void setPositiveButton(View.OnClickListener listener) {
        setButton(btnPositive, "确定", listener);
    }
}
