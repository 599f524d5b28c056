/*
 * Confirms that an appointment order was placed and offers a way back to the home tab or on to the
 * order details. An "isBaomu" extra relabels the second progress step with its own icon and the
 * text "确定需求".
 */
package com.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.daojia.R;

public class OrderAppointFinishActivity extends MyBaseActivity {
    private String orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        orderId = intent.getStringExtra("orderId");
        // Defaults to false, so the standard step label stays unless the caller sets the flag.
        boolean isBaomu = intent.getBooleanExtra("isBaomu", false);
        setContentView(R.layout.activity_order_appoint_finish);
        findViewById(R.id.appoint_back).setOnClickListener(this);
        findViewById(R.id.appoint_btn_main).setOnClickListener(this);
        findViewById(R.id.appoint_btn_to_order).setOnClickListener(this);

        if (isBaomu) {
            ImageView img = findViewById(R.id.appoint_2_iv);
            TextView tv = findViewById(R.id.appoint_2_tv);
            img.setImageResource(R.mipmap.img_qvedingxuqiu);
            tv.setText("确定需求");
        }
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.appoint_back:
                finish();
                break;
            case R.id.appoint_btn_main:
                // The screen stays open; the splash screen and the broadcast with id 0 handle the
                // move to the home tab.
                openSplash();
                Intent changeIntent = new Intent("com.android.daojia.broadcast.change_activity");
                changeIntent.putExtra("changeActivityId", 0);//进入首页
                sendBroadcast(changeIntent);
                break;
            case R.id.appoint_btn_to_order:
                Intent intent = new Intent();
                intent.setClass(this, GuestOrderActivity.class);
                intent.putExtra("myOrderId", orderId);
                // The order screen gets the order id under "myOrderId", and this screen closes so
                // that back does not return here.
                intent.putExtra("isBuyOrder", true);
                startActivity(intent);
                finish();
                break;

        }
    }

    @Override
    protected String currentActivityName() {
        return OrderAppointFinishActivity.class.getSimpleName();
    }
}
