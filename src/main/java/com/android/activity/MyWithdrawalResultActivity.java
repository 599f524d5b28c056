/*
 * Shows the outcome of a withdrawal: the text passed in the 'tag' extra and the current device
 * time as yyyy-MM-dd HH:mm, with a back button that closes the screen.
 */
package com.android.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.daojia.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyWithdrawalResultActivity extends MyBaseActivity {

    @Override
    protected String currentActivityName() {
        return MyWithdrawalResultActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdrawal_result);

        String tag = getIntent().getStringExtra("tag");
        TextView tvTag = (TextView) findViewById(R.id.withdrawal_result_tv_tag);
        TextView tvTime = (TextView) findViewById(R.id.withdrawal_result_tv_time);
        // Without that text, which MyWithdrawalActivity builds on success, the screen closes at
        // once and no listener is set.
        if (TextUtils.isEmpty(tag)) {
            finish();
            return;
        } else {
            tvTag.setText(tag);
            // The time shown is taken when the screen is created, not from the server reply.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            Date date = new Date();
            tvTime.setText(format.format(date));
        }

        findViewById(R.id.withdrawal_result_back).setOnClickListener(this);
    }

    @Override
    protected void myOnClick(View v) {
        if (v.getId() == R.id.withdrawal_result_back) {
            finish();
        }
    }

}
