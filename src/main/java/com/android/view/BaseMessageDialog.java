/*
 * The constructor builds the whole card in code and ends by calling show(), so anything a subclass
 * constructor sets up happens while the dialog is already on screen. Title and message start
 * hidden and appear only once given non-empty text. body is a FrameLayout holding the message,
 * into which a subclass can put its own view. Subclasses create buttons with addButton; each stays
 * hidden until setButton gives it text, and the visible ones share the row width equally.
 */
package com.android.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Look shared by MyAlertDialog, MyConfirmDialog and MyMultiButtonDialog: a white card with a title,
 * a message (or the caller's own view) and a row of buttons, built in code. These dialogs show
 * themselves when constructed; callers only fill them in. A button set with a null listener just
 * closes the dialog; a button with a listener leaves closing to that listener.
 */
abstract class BaseMessageDialog extends Dialog {
    private final TextView tvTitle;
    /**
     * Package-visible so subclasses can restyle the message or swap body's content for their own
     * view.
     */
    final TextView tvMessage;
    final FrameLayout body;
    private final LinearLayout buttonBar;

    BaseMessageDialog(Context context) {
        super(context);
        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(8));
        root.setBackground(bg);
        tvTitle = newText(17, 0xff333333);
        tvTitle.getPaint().setFakeBoldText(true);
        tvTitle.setPadding(dp(20), dp(20), dp(20), 0);
        tvTitle.setVisibility(View.GONE);
        tvMessage = newText(15, 0xff666666);
        // Makes links in a spanned message clickable.
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        tvMessage.setVisibility(View.GONE);
        body = new FrameLayout(context);
        body.setPadding(dp(20), dp(16), dp(20), dp(20));
        body.addView(tvMessage);
        View line = new View(context);
        line.setBackgroundColor(0xffdddddd);
        buttonBar = new LinearLayout(context);
        root.addView(tvTitle);
        root.addView(body);
        // A 1-pixel divider between the body and the button row.
        root.addView(line, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        root.addView(buttonBar, ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        // The card is fixed at 280 dp wide; its height follows the content.
        setContentView(root, new ViewGroup.LayoutParams(dp(280), ViewGroup.LayoutParams.WRAP_CONTENT));
        // Transparent so the card's rounded corners show instead of the default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        show();
    }

    int dp(float v) {
        // Rounds to the nearest pixel: dp(20) at density 1.5 is 30 + 0.5, giving 30.
        return (int) (v * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    private TextView newText(int sp, int color) {
        TextView tv = new TextView(getContext());
        tv.setTextSize(sp);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    /** Adds a hidden button to the right end of the button row. */
    TextView addButton(int color) {
        TextView b = newText(16, color);
        b.setVisibility(View.GONE);
        // Zero width with weight 1 splits the row equally among visible buttons; GONE buttons take
        // no space, so a single visible button fills the row.
        buttonBar.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return b;
    }

    void setButton(TextView button, String text, View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        // Without a listener the button just dismisses; with one, the listener must dismiss the
        // dialog itself.
        button.setOnClickListener(listener != null ? listener : v -> dismiss());
    }

    @Override
    public void setTitle(CharSequence title) {
        tvTitle.setText(title);
        // Null or empty text hides the title so the body sits at the top of the card.
        tvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    public void setMessage(CharSequence message) {
        tvMessage.setText(message);
        tvMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    public void setMessage(int resId) {
        setMessage(getContext().getText(resId));
    }
}
