/*
 * Adds two buttons to the shared message dialog base and forwards text and listener setters to
 * them. tvMessage and body come from that base.
 */
package com.android.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * Title, message (or a caller's own view) and a negative/positive button pair. Shows itself when
 * constructed.
 */
public class MyAlertDialog extends BaseMessageDialog {
    /**
     * Field initializers run in declaration order right after the base constructor returns, so the
     * negative button is added first.
     */
    private final TextView btnNegative = addButton(0xff666666);
    private final TextView btnPositive = addButton(0xff007aff);

    public MyAlertDialog(Context context) {
        super(context);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        setButton(btnPositive, text, listener);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        setButton(btnNegative, text, listener);
    }

    public void setPositiveButtonText(String text) {
        btnPositive.setText(text);
    }

    public void setNegativeButtonText(String text) {
        btnNegative.setText(text);
    }

    public void setMsgViewGravity(int gravity) {
        tvMessage.setGravity(gravity);
    }

    /** Puts the caller's view where the message goes. */
    public void setUserDefinedLayout(View view) {
        // Clearing the body first leaves only the caller's view there; calling again replaces the
        // earlier view.
        body.removeAllViews();
        body.addView(view);
    }
}
