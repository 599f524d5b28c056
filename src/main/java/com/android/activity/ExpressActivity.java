/*
 * Shows how many parcels are waiting to be claimed and how many are being delivered for the
 * logged-in user, and lets the user pick and submit a delivery time. Counts are reloaded on every
 * onStart through loadExpressNum. That method needs the user's phone, so when cached user info is
 * missing it fetches it first and then calls itself again. The newNum field is shared by the
 * loader and the click handler; both buttons refuse to act while it is zero. A time picked in
 * SelectBuyTimeActivity comes back under request code 1011, is written into tvTime, and is then
 * read by submit.
 */
package com.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.bean.SupermarketInfo;
import com.android.bean.User;
import com.android.control.ExpressManager;
import com.android.control.community.CommunityManager;
import com.android.control.tool.MyDownloadListener;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ExpressActivity extends MyBaseActivity {

    private TextView tvNewNum,tvSendingNum,tvTime;
    /**
     * Holds the new-parcel count from the latest load so myOnClick can check it. It stays 0 until
     * a load succeeds and is reset to 0 when a load fails.
     */
    private int newNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_express);

        tvNewNum = (TextView) findViewById(R.id.express_tv_new_num);
        tvSendingNum = (TextView) findViewById(R.id.express_tv_sending_num);
        tvTime = (TextView) findViewById(R.id.express_tv_time);

        findViewById(R.id.express_back).setOnClickListener(this);
        findViewById(R.id.express_btn_select_time).setOnClickListener(this);
        findViewById(R.id.express_btn_submit).setOnClickListener(this);
    }

    /**
     * Loading here rather than in onCreate refreshes the counts each time the screen becomes
     * visible again, for example after returning from the time picker.
     */
    @Override
    protected void onStart() {
        super.onStart();
        loadExpressNum();
    }

    /**
     * 加载各类快递数量
     */
    private void loadExpressNum() {
        // With no logged-in user there is nothing to show, so the screen closes.
        final User user = UserManager.getInstance(this).getUser();
        if (user == null) {
            finish();
            return;
        }


        String userId = user.getUserId();
        // The phone number comes from cached user info. If that info is absent it is loaded, and a
        // successful load re-enters this method; a failed load leaves the counts as they were.
        User userInfo = UserManager.getInstance(this).getUserInfo(userId);
        if (userInfo == null) {
            UserManager.getInstance(this).loadUserInfo(userId, 1, new UserManager.LoginListener() {
                @Override
                public void onSuccess(User user) {
                    loadExpressNum();
                }

                @Override
                public void onFail(String failInfo) {

                }
            });

            return;
        }
        String phone = userInfo.getPhone();
        String status = "NEW";
        // Page and size are both sent as 0, and only the summary counts in "data" are read from
        // the response.
        int page = 0, size = 0;

        ExpressManager.getInstance(this).loadMyExpress(phone, status, page, size, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                JSONObject data = obj.optJSONObject("data");
                if (data != null) {

                    // This assigns the field, not a local, so the button checks see the new count.
                    // Missing keys default to 0, and a response without "data" changes nothing.
                    newNum = data.optInt("newNum", 0);
                    int sendingNum = data.optInt("sendingNum", 0);
                    setData(newNum, sendingNum);
                }
            }

            @Override
            public void onFail(String error) {
                MyToast.showToast(ExpressActivity.this, error);
                // Resetting the count on failure makes both buttons refuse until a later load
                // succeeds.
                newNum = 0;
                setData(0, 0);
            }
        });
    }

    private void setData(int newNum, int sendingNum) {

        // Formatting with a fixed locale keeps the digits stable; a count of 3 is shown as the
        // label followed by 3.
        tvNewNum.setText(String.format(Locale.CHINA, "待认领：%d件", newNum));
        tvSendingNum.setText(String.format(Locale.CHINA, "待派送：%d件", sendingNum));
    }

    /**
     * 提交配送时间
     *
     * @param sendTime
     */
    private void submit(String sendTime) {

        // On success the chosen time is cleared and the counts are reloaded, so newNum matches
        // what the server now reports.
        ExpressManager.getInstance(this).submitSendTime(sendTime, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                MyToast.showToast(ExpressActivity.this,"提交成功");
                if (tvTime != null) {
                    tvTime.setText("");
                }
                loadExpressNum();
            }

            @Override
            public void onFail(String error) {
                MyToast.showToast(ExpressActivity.this,error);
            }
        });

    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.express_back:
                finish();
                break;
            case R.id.express_btn_select_time:

                if (newNum <= 0) {
                    MyToast.showToast(this,"当前没有可配送的快递");
                    return;
                }

                // The supermarket's booking rules (service id, lead hours, opening hours, vacation
                // range, available days) are passed to the picker. Without them the picker cannot
                // be opened.
                SupermarketInfo supermarketInfo = CommunityManager.getInstance(this).getSupermarketInfo();
                if(supermarketInfo == null){
                    MyToast.showToast(this,"请从新进入小区后重试");
                    return;
                }
                Intent intent = new Intent(this, SelectBuyTimeActivity.class);
                intent.putExtra("service_id", supermarketInfo.getId()); // 超市的可约时间

                intent.putExtra("aheadHours",supermarketInfo.getAheadHours());
                // Opening hours are parsed as HH:mm into Date values that carry only the time of
                // day. If either fails to parse, both time extras are skipped and the other extras
                // are still sent.
                try {

                    SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.CHINA);
                    Date startTime = format.parse(supermarketInfo.getStartTime());
                    Date endTime = format.parse(supermarketInfo.getEndTime());
                    intent.putExtra("startTime",startTime);
                    intent.putExtra("endTime",endTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                intent.putExtra("startVacationTime",supermarketInfo.getStartVacationTime());
                intent.putExtra("endVacationTime",supermarketInfo.getEndVacationTime());
                intent.putExtra("availableDays",supermarketInfo.getAvailableDays());
                // Request code 1011 is the one onActivityResult checks.
                startActivityForResult(intent, 1011);
                break;
            case R.id.express_btn_submit:
                if (newNum <= 0) {
                    MyToast.showToast(this,"当前没有可配送的快递");
                    return;
                }
                // The time is taken from the text view, so it must have been filled by the picker
                // result first.
                String sendTime = tvTime.getText().toString().trim();
                if(TextUtils.isEmpty(sendTime)){
                    MyToast.showToast(this,"请选择配送时间");
                    return;
                }

                submit(sendTime);

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for request 1011 is handled. The chosen Date is shown as yyyy-MM-dd
        // HH:mm, and submit sends that text unchanged.
        if (1011 == requestCode && RESULT_OK == resultCode) {

            Date selectTime = (Date) data.getSerializableExtra("selectTime");
            if(selectTime != null){
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
                String timeStr = dateFormat.format(selectTime);
                tvTime.setText(timeStr);
            }
        }
    }

    @Override
    protected String currentActivityName() {
        return ExpressActivity.class.getSimpleName();
    }
}
