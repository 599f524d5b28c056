/*
 * The Builder puts titles and the touch-outside flag into the arguments Bundle and the listener
 * into a field, then show() creates the fragment and adds it through the FragmentManager.
 * onCreateDialog reads that Bundle to build a vertical column: one button per other title, then
 * the cancel button set apart by a wider gap, all in a transparent, full-width, bottom-aligned
 * window. isCancel records how the sheet was closed, and onDismiss hands it to the listener; a
 * chosen item gets onOtherButtonClick with its title index before that.
 */
package com.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Bottom sheet of choices with a separate cancel button, shown as a fragment from a Builder. The
 * look is fixed (white rounded buttons on the dimmed screen); the theme the callers switch to
 * beforehand is not read.
 */
public class ActionSheet extends DialogFragment {

    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    /**
     * Held only in this field, not in the arguments Bundle that onCreateDialog reads.
     */
    private ActionSheetListener mListener;
    /**
     * Starts true so closing by back or outside touch reports a cancel; only an other-button click
     * clears it.
     */
    private boolean isCancel = true;

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    public String[] getOtherButtonTitles() {
        // Reads the arguments the Builder set; null when setOtherButtonTitles was never called.
        return getArguments().getStringArray("others");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // requireActivity throws if the fragment is not attached.
        Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        float d = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        // 10 dp of padding, also reused as the gap above the cancel button; at density 2 it is 20
        // px.
        int pad = (int) (10 * d);
        root.setPadding(pad, pad, pad, pad);
        String[] others = getOtherButtonTitles();
        for (int i = 0; others != null && i < others.length; i++) {
            final int index = i;
            // The first button gets no top margin and later ones (int) d, about 1 dp, so the
            // choices stack with hairline gaps; at density 2.625 that is 2 px.
            addButton(root, others[i], d, (int) (i == 0 ? 0 : d)).setOnClickListener(v -> {
                // Cleared before dismiss so the onDismiss callback that follows reports a choice,
                // not a cancel.
                isCancel = false;
                if (mListener != null) mListener.onOtherButtonClick(this, index);
                dismiss();
            });
        }
        // Added even without setCancelButtonTitle, in that case with no text.
        addButton(root, args.getString("cancel"), d, pad).setOnClickListener(v -> {
            isCancel = true;
            dismiss();
        });
        dialog.setContentView(root);
        // getBoolean defaults to false, so outside touches do not close the sheet unless the
        // builder enabled it.
        dialog.setCanceledOnTouchOutside(args.getBoolean("outside"));
        Window window = dialog.getWindow();
        // Transparent so only the rounded white buttons show over the dimmed screen, with the
        // padding as gaps.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /**
     * Appends one full-width, 48 dp high white button with rounded corners and 18 sp blue text,
     * and returns it so the caller can attach the click handler.
     */
    private TextView addButton(LinearLayout root, String text, float d, int topMargin) {
        TextView b = new TextView(getActivity());
        b.setText(text);
        b.setTextSize(18);
        b.setTextColor(0xff007aff);
        b.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(8 * d);
        b.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * d));
        lp.topMargin = topMargin;
        root.addView(b, lp);
        return b;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back press and outside touch land here; the flag is set before super passes on the
        // cancel.
        isCancel = true;
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every way of closing, including the dismiss() calls in the button handlers, so
        // the listener always hears exactly one onDismiss per sheet.
        super.onDismiss(dialog);
        if (mListener != null) mListener.onDismiss(this, isCancel);
    }

    public static class Builder {
        private final FragmentManager mFragmentManager;
        private final Bundle mArgs = new Bundle();
        private ActionSheetListener mListener;

        public Builder(FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            mArgs.putString("cancel", title);
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            mArgs.putStringArray("others", titles);
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            mArgs.putBoolean("outside", cancelable);
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            mListener = listener;
            return this;
        }

        public ActionSheet show() {
            ActionSheet sheet = new ActionSheet();
            sheet.setArguments(mArgs);
            sheet.mListener = mListener;
            sheet.show(mFragmentManager, "actionSheet");
            return sheet;
        }
    }
}
