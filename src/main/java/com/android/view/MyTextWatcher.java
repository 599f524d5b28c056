/*
 * Sets the clear button's visibility once from the field's current text, then again after every
 * edit. The constructor never registers the watcher, so the caller must add it to the field.
 */
package com.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * Shows the field's clear button only while the field has text. Without a clear button it only
 * watches.
 */
public class MyTextWatcher implements TextWatcher {
    private final ImageView mClearButton;

    public MyTextWatcher(Context context, EditText editText) {
        this(context, editText, null);
    }

    public MyTextWatcher(Context context, EditText editText, ImageView clearButton) {
        mClearButton = clearButton;
        if (clearButton != null) {
            // INVISIBLE rather than GONE keeps the button's space, so the field does not shift
            // when the button appears.
            clearButton.setVisibility(editText.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mClearButton != null) {
            mClearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
