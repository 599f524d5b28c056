/*
 * Each call makes at most one correction, and that correction re-enters this watcher. Repairs
 * therefore chain until the text is valid, and only then is the listener called.
 */
package com.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a money field well formed: a leading "." becomes "0.", a leading zero is not followed by
 * more digits, and at most two decimals are kept. The optional callback runs after each change.
 */
public class MyMoneyTextWatcher implements TextWatcher {

    public interface OnMoneyChangedListener {
        void afterTextChanged(Editable s);
    }

    private final OnMoneyChangedListener mListener;

    public MyMoneyTextWatcher(Context context, EditText editText) {
        this(context, editText, null);
    }

    public MyMoneyTextWatcher(Context context, EditText editText, OnMoneyChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        int dot = text.indexOf('.');
        if (dot == 0) {
            s.insert(0, "0");
            return; // the insert calls this watcher again
        }
        // Example: "12.345" has the dot at index 2 and three decimals, so everything from index 5
        // is deleted, leaving "12.34".
        if (dot > 0 && text.length() - dot - 1 > 2) {
            s.delete(dot + 3, text.length());
            return;
        }
        // Example: "05" loses its zero and becomes "5". "0.5" and a lone "0" are left alone. "007"
        // takes two passes.
        if (text.length() > 1 && text.charAt(0) == '0' && text.charAt(1) != '.') {
            s.delete(0, 1);
            return;
        }
        // Reached only by the call that found nothing to fix, so the listener sees each edit's
        // final text once.
        if (mListener != null) {
            mListener.afterTextChanged(s);
        }
    }
}
