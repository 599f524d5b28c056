/*
 * Three-button variant of the shared message dialog. Each setter forwards its text and listener to
 * one of the buttons added from the base.
 */
package com.android.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * Title, message and three choices: cancel, button 1 and button 2, left to right. Shows itself
 * when constructed.
 */
public class MyMultiButtonDialog extends BaseMessageDialog {
    /**
     * Declaration order is the order the buttons are added in: cancel first, then button 1, then
     * button 2.
     */
    private final TextView btnCancel = addButton(0xff666666);
    private final TextView btn1 = addButton(0xff007aff);
    private final TextView btn2 = addButton(0xff007aff);

    public MyMultiButtonDialog(Context context) {
        super(context);
    }

    public void setCancelButton(String text, View.OnClickListener listener) {
        setButton(btnCancel, text, listener);
    }

    public void setButton1(String text, View.OnClickListener listener) {
        setButton(btn1, text, listener);
    }

    public void setButton2(String text, View.OnClickListener listener) {
        setButton(btn2, text, listener);
    }
}
