/*
 * Binds an EditText to a clear button and, in two of the constructors, to a TextView for
 * validation messages. The text watchers show the clear button while there is text. The variants
 * with a TextView also blank the message on typing and on gaining focus, while the two-view
 * constructor uses the "2" watcher and focus listener, which never touch it. checkRight reports a
 * failed regex match in the TextView, finishRight reports it by toast, and both store the result
 * in mIsRight. The external focus listener is read on each focus event, so it can be set after
 * construction.
 */
package com.android.activity;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.view.MyToast;

import java.util.regex.Pattern;

/**
 * 注册类
 */
public class RegistEditText {

	private EditText mEditText;
	private TextView mTextView;
	private View mCleanBtn;
	private View.OnFocusChangeListener mFocusChangeListener;
	
	/**
	 * Last validation result, set by checkRight, finishRight or setRight.
	 */
	private boolean mIsRight = false;

	public RegistEditText(Activity act, int editViewId, int txtViewId,
			int cleanBtnId) {
		this.mEditText = (EditText) act.findViewById(editViewId);
		this.mTextView = (TextView) act.findViewById(txtViewId);
		this.mCleanBtn = act.findViewById(cleanBtnId);
		MyTextWatcher watcher = new MyTextWatcher();
		this.mEditText.addTextChangedListener(watcher);
		MyOnFocusChangeListener listener = new MyOnFocusChangeListener();
		this.mEditText.setOnFocusChangeListener(listener);
		this.mCleanBtn.setOnClickListener(new MyOnClickListener());
	}

	public RegistEditText(Activity act, int editViewId, int cleanBtnId) {
		this.mEditText = (EditText) act.findViewById(editViewId);
		this.mCleanBtn = act.findViewById(cleanBtnId);
		MyTextWatcher2 watcher = new MyTextWatcher2();
		this.mEditText.addTextChangedListener(watcher);
		MyOnFocusChangeListener2 listener = new MyOnFocusChangeListener2();
		this.mEditText.setOnFocusChangeListener(listener);
		this.mCleanBtn.setOnClickListener(new MyOnClickListener());
	}

	public RegistEditText(EditText editText, TextView txtView, View cleanBtn) {
		this.mEditText = editText;
		this.mTextView = txtView;
		this.mCleanBtn = cleanBtn;
		MyTextWatcher watcher = new MyTextWatcher();
		this.mEditText.addTextChangedListener(watcher);
		MyOnFocusChangeListener listener = new MyOnFocusChangeListener();
		this.mEditText.setOnFocusChangeListener(listener);
		this.mCleanBtn.setOnClickListener(new MyOnClickListener());
	}
	
	public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
		mFocusChangeListener = listener;
	}
	
	public void setNotificationText(String text) {
		mTextView.setText(text);
	}
	
	public String getText() {
		return mEditText.getText().toString();
	}
	public void setText(String text) {
		// TextUtils.isEmpty also covers null, so null is written as an empty string.
		if(TextUtils.isEmpty(text)) {
			text = "";
		}
		mEditText.setText(text);
	}
	
	public EditText getEditText() {
		return mEditText;
	}
	public int getEditTextId() {
		return mEditText.getId();
	}

	/**
	 * Empty text fails without showing the tip. matches needs the whole text to fit the pattern:
	 * "\\d{6}" rejects "1234567" even though it contains six digits.
	 */
	public boolean checkRight(String regext, String tip) {
		if ("".equals(getText())) {
			mIsRight = false;
		} else {
			mIsRight = Pattern.compile(regext).matcher(getText()).matches();
			if (!mIsRight) {
				mTextView.setText(tip);
			}
		}
		return mIsRight;
	}

	/**
	 * Empty text shows the min message; non-empty text that fails the pattern shows the max
	 * message.
	 */
	public boolean finishRight(Context context, String regext, String max,
			String min) {
		if ("".equals(getText())) {
			MyToast.showToast(context, min);
			mIsRight = false;
		} else {
			mIsRight = Pattern.compile(regext).matcher(getText()).matches();
			if (!mIsRight) {
				MyToast.showToast(context, max);
			}
		}
		return mIsRight;
	}

	/**
	 * Lets the caller set the result from its own checks; a pass blanks the message.
	 */
	public void setRight(boolean isRight, String text) {
		mIsRight = isRight;
		if (!mIsRight) {
			mTextView.setText(text);
		} else {
			mTextView.setText("");
		}
	}

	private class MyTextWatcher implements TextWatcher {

		public void afterTextChanged(Editable s) {
			if (s.toString().length() > 0) {
				mCleanBtn.setVisibility(View.VISIBLE);
				mTextView.setText("");
			} else {
				mCleanBtn.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

	}

	private class MyTextWatcher2 implements TextWatcher {

		public void afterTextChanged(Editable s) {
			if (s.toString().length() > 0) {
				mCleanBtn.setVisibility(View.VISIBLE);
			} else {
				mCleanBtn.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

	}

	/**
	 * Clearing the text fires the watcher, which hides the button; focus then returns to the
	 * field.
	 */
	private class MyOnClickListener implements View.OnClickListener {

		public void onClick(View v) {
			mEditText.setText("");
			mEditText.requestFocus();
		}
	}

	private class MyOnFocusChangeListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// The external listener runs first, and the message is blanked afterwards on focus
			// gain.
			if (mFocusChangeListener != null) {
				mFocusChangeListener.onFocusChange(v, hasFocus);
			}
			if (hasFocus) {
				mTextView.setText("");
			}
		}

	}

	private class MyOnFocusChangeListener2 implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (mFocusChangeListener != null) {
				mFocusChangeListener.onFocusChange(v, hasFocus);
			}
		}
	}

	/**
	 * The other methods dereference these fields, so the object cannot be used after this call.
	 */
	public void onDestroy() {
		mEditText = null;
		mTextView = null;
		mCleanBtn = null;
		mFocusChangeListener = null;
	}
}
