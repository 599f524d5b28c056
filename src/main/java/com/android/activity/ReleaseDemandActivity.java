/*
 * Collects a service request (text, optional recorded voice, up to three photos, address, budget,
 * appointment time and validity window) and posts it to the server as a direct booking. Three
 * bottom-sheet dialogs edit the budget, validity and time; their confirm buttons write into the
 * fields that submitAll later reads. Submission is a chain of asynchronous uploads: a local voice
 * file is uploaded first, then each local picture one at a time, and each success replaces the
 * local path with the returned URL before the next step runs. Only when nothing local remains does
 * submitAll post the JSON, and success opens the finish screen.
 */
package com.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.application.DaowayApplication;
import com.android.bean.Address;
import com.android.bean.Community;
import com.android.bean.ShareData;
import com.android.control.community.CommunityManager;
import com.android.control.tool.DisplayUtil;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyAlertDialog;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.download.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.SelectTimeWheelAdapter;

import lf.view.tools.ImageGetter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布需求
 */

public class ReleaseDemandActivity extends MyBaseActivity implements View.OnLongClickListener {

    //界面控件
    private EditText etInput;//输入框
    private TextView tvAddress;//地址
    //底部控件
    private TextView tvBudget;//预算
    private TextView tvTime;//时间
    private TextView tvValidity;//时效
    //图片
    private ImageView image_1, image_2, image_3;
    private ImageView ivVoiceLaba;
    private View voiceLayout;
    private TextView tvVoiceLength;

    /**
     * Created fresh in playVoice for each playback; released by the completion listener or by
     * stopPlayVoice, and null before the first playback.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Starts as the community default from initDefaultAddress and is replaced by the
     * LocationActivity result; only its city, area and name reach tvAddress, and submitAll sends
     * that label text rather than this object.
     */
    private Address mAddress;
    //预约时间文本
    private String appointTime;
    //预算
    private double budgetValue;
    //时效
    private int validityValue = 24;//默认24小时
    /**
     * Rebuilt each time the time dialog opens; the confirm handler reads dates by wheel index, so
     * these adapters must wrap the same lists the wheels are showing.
     */
    private SelectTimeWheelAdapter dateWheelAdapter;
    private SelectTimeWheelAdapter timeWheelAdapter;
    private WheelView mWheelDate;
    private WheelView mWheelTime;
    /**
     * Shared between refreshDayTimeList, which clears and refills it in place, and
     * timeWheelAdapter, which is recreated around it whenever the list changes.
     */
    private ArrayList<Date> timeList;

    //预算价格按钮
    private TextView tvBudget30;
    private TextView tvBudget50;
    private TextView tvBudget100;
    private TextView tvBudget200;
    private TextView tvBudget300;
    private TextView tvBudget500;
    /**
     * Rebound each time the budget dialog opens, so it is null until that dialog has been shown
     * once; the preset-button case in myOnClick only runs while the dialog is open.
     */
    private EditText etBudgetInput;//输入预算

    /**
     * Holds local file paths from the picker until isNeedUploadPic replaces each one, by index,
     * with the URL the server returns; the picker is capped so the list reaches at most three
     * entries.
     */
    private ArrayList<String> imgs = new ArrayList<>(4);
    /**
     * Local recording path from the intent, overwritten with the server URL once the upload
     * succeeds; submitAll sends it as "audio" only after it starts with "http".
     */
    private String voicePath;//语音路径
    /**
     * Taken from the speaker icon's drawable when playback starts and reset to frame 0 on stop, so
     * the icon returns to its resting image.
     */
    private AnimationDrawable voiceAnimation;
    /**
     * Shown when the user confirms publishing; cancelled on the final success and on any failed
     * upload or post, which leaves the screen editable for a retry.
     */
    private MyProgressBarDialog mProgressBarDialog;
    //时效按钮
    private TextView validityBtn1;
    /**
     * Views of the most recently opened validity dialog; reassigned on every open, so selection
     * state never carries over from an earlier dialog instance.
     */
    private TextView validityBtn2;
    private TextView validityBtn3;
    private TextView validityBtn4;
    private TextView validityBtn5;
    private TextView validityBtn6;
    private TextView validityBtn7;
    private TextView validityBtn8;
    private TextView validityBtn9;
    private TextView validityBtn10;
    private TextView validityBtn11;
    private TextView validityBtn12;

    /**
     * initView must run before the voice layout and text fields are touched below; the intent
     * carries the recognised text, the recording path and its length in seconds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_release_demand);
        String text = getIntent().getStringExtra("result");
        voicePath = getIntent().getStringExtra("voicePath");
        int voiceLength = getIntent().getIntExtra("voiceLength", 0);
        initView();
        // Recognised text is only prefilled when a recording path came with it; without a
        // recording the input starts empty.
        if (voicePath != null) {//显示语音布局
            voiceLayout.setVisibility(View.VISIBLE);
            // A voiceLength of 12 shows as 12" next to the speaker icon.
            tvVoiceLength.setText(String.format(Locale.CHINA, "%d\"", voiceLength));
            if (!TextUtils.isEmpty(text)) {
                etInput.setText(text);
            }
        } else {
            voiceLayout.setVisibility(View.GONE);
        }
        initDefaultAddress();
        setTextAddress();
        // Passing null sets the time label to "尽快" and leaves appointTime null, which is the state
        // submitAll sends when the user never picks a time.
        refreshTimeView(null);
    }

    private void initView() {
        // Clicks go to the base class, which routes them to myOnClick below.
        findViewById(R.id.release_demand_back).setOnClickListener(this);
        findViewById(R.id.release_demand_btn_submit).setOnClickListener(this);
        findViewById(R.id.release_demand_time_layout).setOnClickListener(this);

        voiceLayout = findViewById(R.id.release_demand_voice_layout);
        ivVoiceLaba = findViewById(R.id.release_demand_iv_voice_laba);
        tvVoiceLength = findViewById(R.id.release_demand_tv_voice_length);
        etInput = findViewById(R.id.release_demand_et_input);
        tvAddress = findViewById(R.id.release_demand_tv_address);
        tvBudget = findViewById(R.id.release_demand_tv_budget);
        tvTime = findViewById(R.id.release_demand_tv_time);
        tvValidity = findViewById(R.id.release_demand_tv_validity);
        voiceLayout.setOnClickListener(this);
        tvAddress.setOnClickListener(this);
        tvBudget.setOnClickListener(this);
        tvValidity.setOnClickListener(this);

        image_1 = findViewById(R.id.release_demand_image_1);
        image_2 = findViewById(R.id.release_demand_image_2);
        image_3 = findViewById(R.id.release_demand_image_3);
        // image_4 only receives the shared size; it gets no click or long-click listener here, so
        // the image_4 cases in myOnClick and onLongClick depend on it being wired elsewhere.
        ImageView image_4 = findViewById(R.id.release_demand_image_4);

        image_1.setOnClickListener(this);
        image_2.setOnClickListener(this);
        image_3.setOnClickListener(this);

        image_1.setOnLongClickListener(this);
        image_2.setOnLongClickListener(this);
        image_3.setOnLongClickListener(this);

        //设置图片大小
        int width = (Util.getScreenWidth(this) - DisplayUtil.dip2px(this, 20)) / 4;
        // Four square slots share one row: for a 1080 px screen at density 3, 20 dp is 60 px, so
        // each side is (1080 - 60) / 4 = 255 px. The same LayoutParams object is applied to all
        // four views.
        ViewGroup.LayoutParams parambg = image_1.getLayoutParams();
        parambg.width = width;
        parambg.height = width;
        image_1.setLayoutParams(parambg);
        image_2.setLayoutParams(parambg);
        image_3.setLayoutParams(parambg);
        image_4.setLayoutParams(parambg);

        mProgressBarDialog = new MyProgressBarDialog(this);
    }

    //设置默认地址
    private void initDefaultAddress() {
        // Any exception while reading the current community, such as missing supermarket info,
        // falls back to an empty Address instead of failing onCreate.
        try {
            CommunityManager manager = CommunityManager.getInstance(this);
            Community community = manager.getSupermarketInfo().getCommunity();
            mAddress = new Address();
            mAddress.setCommunityId(community.getId());
            mAddress.setCity(community.getCity());
            mAddress.setAddr(community.getAddr());
            mAddress.setName(community.getName());
            mAddress.setLat(community.getLat());
            mAddress.setLot(community.getLot());
            mAddress.setDoorNum("");
            mAddress.setArea(community.getArea());
        } catch (Exception e) {
            mAddress = new Address();
        }
    }

    //设置文本地址
    private void setTextAddress() {
        // Nothing is shown when no address exists; null parts become empty strings, so a city "A",
        // null area and name "B" give "A B".
        if (mAddress == null) return;
        String cityName = mAddress.getCity();
        String area = mAddress.getArea();
        String name = mAddress.getName();
        String text = (cityName == null ? "" : cityName) + " " +
                (area == null ? "" : area) +
                (name == null ? "" : name);
        tvAddress.setText(text);
    }

    @Override
    protected void myOnClick(View v) {
        // This handler serves both the main layout and the buttons inside the budget and validity
        // dialogs, because those dialogs register the activity itself as their click listener.
        switch (v.getId()) {
            case R.id.release_demand_back://退出
                finish();
                break;
            case R.id.release_demand_btn_submit://提交
                submit();
                break;

            case R.id.release_demand_voice_layout://播放录音
                playVoice();
                break;

            case R.id.release_demand_tv_address://地址
                // Request code 101 is matched in onActivityResult, which replaces mAddress and
                // refreshes the label.
                startActivityForResult(new Intent(this, LocationActivity.class)
                        .putExtra("isFromBuy", true), 101);
                break;
            case R.id.release_demand_tv_budget://预算
                showSelectedBudgetDialog();
                break;

            case R.id.release_demand_tv_validity://时效
                showSelectedValidityDialog();
                break;

            //以下是和预算相关的
            case R.id.dialog_select_budget_btn_30:
            case R.id.dialog_select_budget_btn_50:
            case R.id.dialog_select_budget_btn_100:
            case R.id.dialog_select_budget_btn_200:
            case R.id.dialog_select_budget_btn_300:
            case R.id.dialog_select_budget_btn_500:
                // The typed amount takes priority on confirm, so it is cleared before a preset is
                // marked; clearing to empty does not trigger the watcher's reset of the presets.
                etBudgetInput.setText("");
                setBudgetBtnSelected(v);
                break;

            case R.id.release_demand_time_layout://时间选择
                showSelectedTimeDialog();
                break;

            //以下是和时效相关的
            case R.id.dialog_select_validity_btn_1:
            case R.id.dialog_select_validity_btn_2:
            case R.id.dialog_select_validity_btn_3:
            case R.id.dialog_select_validity_btn_4:
            case R.id.dialog_select_validity_btn_5:
            case R.id.dialog_select_validity_btn_6:
            case R.id.dialog_select_validity_btn_7:
            case R.id.dialog_select_validity_btn_8:
            case R.id.dialog_select_validity_btn_9:
            case R.id.dialog_select_validity_btn_10:
            case R.id.dialog_select_validity_btn_11:
            case R.id.dialog_select_validity_btn_12:
                setValidityBtnSelected(v);
                break;

            case R.id.release_demand_image_1:
                // Slot numbers are 1-based; showPicBig either opens the viewer or, for the first
                // empty slot, the picture picker.
                showPicBig(1);
                break;
            case R.id.release_demand_image_2:
                showPicBig(2);
                break;
            case R.id.release_demand_image_3:
                showPicBig(3);
                break;
            case R.id.release_demand_image_4:
                showPicBig(4);
                break;
            default:
                break;
        }
    }

    //提交
    private void submit() {
        // checkIsLogin comes from the base activity; a user who is not logged in gets no dialog
        // and nothing is sent.
        if (!checkIsLogin()) return;
        String trim = etInput.getText().toString().trim();
        if (TextUtils.isEmpty(trim)) {
            MyToast.showDialog(this, "请输入您想要的服务");
            return;
        }
        //发布前弹出警示窗口
        final MyAlertDialog dialog = new MyAlertDialog(this);
        dialog.setTitle("确定要发布该需求吗？");
        dialog.setMessage("请确认您发布的需求不含有色情违法内容，不含广告推销等垃圾信息，否则将无法通过系统审核。如果多次发布违法垃圾信息，将会被封号处理哦~");
        dialog.setNegativeButton("取消", null);
        dialog.setPositiveButton("确认发布", view -> {
            dialog.dismiss();
            mProgressBarDialog.show();
            //判断是否需要上传语音，如果有就优先上传语音，否则尝试上传图片，全部不需要上传就提交
            if (!isNeedUploadVoice() && !isNeedUploadPic()) {
                submitAll();
            }
        });
    }

    private void submitAll() {
        // Builds the booking body from the current screen state; by this point voicePath and every
        // imgs entry should already hold server URLs.
        JSONObject jsonObj = new JSONObject();
        String id = UserManager.getInstance(this).getUser().getUserId();
        try {
            jsonObj.put("userId", id);
            jsonObj.put("content", etInput.getText().toString().trim());
            jsonObj.put("address", tvAddress.getText().toString());
            // A null appointTime means "as soon as possible"; org.json drops the key when put is
            // given null, so the field is simply absent.
            jsonObj.put("appointTime", appointTime);
            jsonObj.put("bill", budgetValue);
            jsonObj.put("expiryDate", validityValue);
            if (!TextUtils.isEmpty(voicePath)) {
                // A path that is still local is never sent as audio, so a failed voice upload
                // can't leak a device path into the request.
                if (voicePath.startsWith("http")) {
                    jsonObj.put("audio", voicePath);
                }
            }
            if (imgs != null && imgs.size() > 0) {
                JSONArray array = new JSONArray();
                for (String path : imgs) {
                    array.put(path);
                }
                jsonObj.put("imgs", array);
                DaowayApplication.setHttpRequestAppVersion(jsonObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestParams params = new RequestParams();
        params.setQueryString(jsonObj.toString());
        params.setPost(true);
        params.setContentType("application/json");
        // The user id from UserManager appears both in the URL path and as "userId" in the body.
        String mUrl = DaowayApplication.BASE_URL + "/daoway/rest/orders/" + id + "/direct_booking";
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.mUrl = mUrl;
        downloadTask.mIsSimple = true;
        downloadTask.isPost = true;
        downloadTask.mTag = "direct_bookingsubmit";
        downloadTask.mId = "direct_bookingsubmit";
        downloadTask.requestParams = params;
        downloadTask.cookieStatus = 2;
        downloadTask.cookiePath = "linjiacookie";
        DownloadCenter.getInstance(this).start(downloadTask, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject json) {
                if (mProgressBarDialog != null) mProgressBarDialog.cancel();
                // The progress dialog must be cancelled before myFinish closes this activity.
                myFinish();
            }

            @Override
            public void onFail(String exceptionMsg) {
                MyToast.showDialog(ReleaseDemandActivity.this, exceptionMsg);
                if (mProgressBarDialog != null) mProgressBarDialog.cancel();
            }
        });
    }

    protected void myFinish() {
        // RESULT_OK tells the caller a demand was published before this screen hands over to
        // ReleaseDemandFinishActivity with the submitted text.
        setResult(RESULT_OK);
        Intent intent = new Intent(this, ReleaseDemandFinishActivity.class);
        intent.putExtra("text", etInput.getText().toString().trim());
        startActivity(intent);
        finish();
    }

    //是否需要上传语音,返回true表示上传，false表示不需要上传
    private boolean isNeedUploadVoice() {
        // The literal string "null" is treated like no recording. Returns true only when an upload
        // was started; the caller must then wait for the callback rather than submit.
        if (!TextUtils.isEmpty(voicePath) && !"null".equals(voicePath)) {
            //如果语音路径不是url就需要上传获取url
            if (!voicePath.startsWith("http")) {
                RequestParams params = new RequestParams();
                params.setPost(true);
                params.addBodyParameter("file", new File(voicePath));
                String mUrl = DaowayApplication.BASE_URL + "/daoway/rest/orders/direct_booking_audio";
                DownloadTask downloadTask = new DownloadTask();
                downloadTask.mUrl = mUrl;
                downloadTask.mIsSimple = true;
                downloadTask.isPost = true;
                downloadTask.mTag = "direct_bookingVoiceUpload";
                // The local path serves as the task id, so each recording gets its own task entry.
                downloadTask.mId = voicePath;
                downloadTask.requestParams = params;
                downloadTask.cookieStatus = 2;
                downloadTask.cookiePath = "linjiacookie";
                DownloadCenter.getInstance(this).start(downloadTask, new MyDownloadListener() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // The returned URL replaces the local path, which also makes later calls
                        // skip the upload and lets submitAll include it as audio.
                        if (json != null) voicePath = json.optString("data");
                        if (!isNeedUploadPic()) submitAll();
                    }

                    @Override
                    public void onFail(String exceptionMsg) {
                        MyToast.showDialog(ReleaseDemandActivity.this, exceptionMsg);
                        if (mProgressBarDialog != null) mProgressBarDialog.cancel();
                    }
                });
                // True tells submit not to continue; the callback above owns the rest of the
                // chain.
                return true;
            }
        }
        return false;
    }

    //是否需要上传图片,返回true表示上传，false表示不需要上传
    private boolean isNeedUploadPic() {
        // Every picture is sent with a 240 x 240 size parameter.
        int width = 240;
        int height = 240;
        for (int i = 0; i < imgs.size(); i++) {
            final String path = imgs.get(i);
            // Empty, "null" and already uploaded (http) entries are skipped, so repeated calls
            // move on to the next local picture.
            if (TextUtils.isEmpty(path)) continue;
            if ("null".equals(path)) continue;
            if (path.startsWith("http")) continue;
            RequestParams params = new RequestParams();
            params.setPost(true);
            params.addBodyParameter("width", String.valueOf(width));
            params.addBodyParameter("height", String.valueOf(height));
            params.addBodyParameter("file", new File(path));
            String mUrl = DaowayApplication.BASE_URL + "/daoway/rest/orders/direct_booking_img";
            DownloadTask downloadTask = new DownloadTask();
            downloadTask.mUrl = mUrl;
            downloadTask.mIsSimple = true;
            downloadTask.isPost = true;
            downloadTask.mTag = "direct_bookingPictureUpload";
            downloadTask.mId = path;
            downloadTask.requestParams = params;
            downloadTask.cookieStatus = 2;
            downloadTask.cookiePath = "linjiacookie";
            // The loop index is copied into a local so the callback writes the URL back into the
            // same slot it uploaded.
            int index = i;
            DownloadCenter.getInstance(this).start(downloadTask, new MyDownloadListener() {
                @Override
                public void onSuccess(JSONObject json) {
                    if (json != null) {
                        String path = json.optString("data");
                        imgs.set(index, path);
                    }
                    // Each success calls this method again: with three local pictures, three
                    // uploads run one after another and the third callback, finding no local path
                    // left, calls submitAll.
                    if (!isNeedUploadPic()) {//全部上传完毕了，就提交
                        submitAll();
                    }
                }

                @Override
                public void onFail(String exceptionMsg) {
                    MyToast.showDialog(ReleaseDemandActivity.this, exceptionMsg);
                    if (mProgressBarDialog != null) mProgressBarDialog.cancel();
                }
            });
            // Only the first pending picture is started per call; the method returns at once and
            // relies on the callback to continue.
            return true;
        }
        return false;
    }

    //设置时效按钮选中状态
    private void setValidityBtnSelected(View v) {
        // Clears all twelve buttons so exactly one stays selected; validityValue itself changes
        // only when the dialog's confirm button is pressed.
        validityBtn1.setSelected(false);
        validityBtn2.setSelected(false);
        validityBtn3.setSelected(false);
        validityBtn4.setSelected(false);
        validityBtn5.setSelected(false);
        validityBtn6.setSelected(false);
        validityBtn7.setSelected(false);
        validityBtn8.setSelected(false);
        validityBtn9.setSelected(false);
        validityBtn10.setSelected(false);
        validityBtn11.setSelected(false);
        validityBtn12.setSelected(false);
        v.setSelected(true);
    }

    //设置几个预算价格按钮选中情况
    private void setBudgetBtnSelected(View v) {
        // resetBudgetBtn only deselects the six presets; it does not touch the typed amount.
        resetBudgetBtn();
        v.setSelected(true);
    }

    //重置预算数字按钮
    private void resetBudgetBtn() {
        tvBudget30.setSelected(false);
        tvBudget50.setSelected(false);
        tvBudget100.setSelected(false);
        tvBudget200.setSelected(false);
        tvBudget300.setSelected(false);
        tvBudget500.setSelected(false);
    }

    //显示时效的弹窗
    private void showSelectedValidityDialog() {
        // The dialog is pinned to the bottom at full screen width with wrap-content height.
        final Dialog dialog = new Dialog(this, R.style.dialog_no_title);
        dialog.setContentView(R.layout.dialog_select_validity);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            int screenWidth = Util.getScreenWidth(this);
            window.setGravity(Gravity.BOTTOM);
            params.width = screenWidth;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setWindowAnimations(R.style.dialog_select_time_style);
            window.setAttributes(params);
        }

        validityBtn1 = dialog.findViewById(R.id.dialog_select_validity_btn_1);
        validityBtn2 = dialog.findViewById(R.id.dialog_select_validity_btn_2);
        validityBtn3 = dialog.findViewById(R.id.dialog_select_validity_btn_3);
        validityBtn4 = dialog.findViewById(R.id.dialog_select_validity_btn_4);
        validityBtn5 = dialog.findViewById(R.id.dialog_select_validity_btn_5);
        validityBtn6 = dialog.findViewById(R.id.dialog_select_validity_btn_6);
        validityBtn7 = dialog.findViewById(R.id.dialog_select_validity_btn_7);
        validityBtn8 = dialog.findViewById(R.id.dialog_select_validity_btn_8);
        validityBtn9 = dialog.findViewById(R.id.dialog_select_validity_btn_9);
        validityBtn10 = dialog.findViewById(R.id.dialog_select_validity_btn_10);
        validityBtn11 = dialog.findViewById(R.id.dialog_select_validity_btn_11);
        validityBtn12 = dialog.findViewById(R.id.dialog_select_validity_btn_12);
        validityBtn1.setOnClickListener(this);
        validityBtn2.setOnClickListener(this);
        validityBtn3.setOnClickListener(this);
        validityBtn4.setOnClickListener(this);
        validityBtn5.setOnClickListener(this);
        validityBtn6.setOnClickListener(this);
        validityBtn7.setOnClickListener(this);
        validityBtn8.setOnClickListener(this);
        validityBtn9.setOnClickListener(this);
        validityBtn10.setOnClickListener(this);
        validityBtn11.setOnClickListener(this);
        validityBtn12.setOnClickListener(this);
        // Buttons 1 to 12 stand for 1, 2, 3, 4, 8, 24, 48, 72, 120, 168, 360 and 720 hours; the
        // default of 24 preselects button 6.
        if (validityValue == 1) {
            validityBtn1.setSelected(true);
        } else if (validityValue == 2) {
            validityBtn2.setSelected(true);
        } else if (validityValue == 3) {
            validityBtn3.setSelected(true);
        } else if (validityValue == 4) {
            validityBtn4.setSelected(true);
        } else if (validityValue == 8) {
            validityBtn5.setSelected(true);
        } else if (validityValue == 24) {
            validityBtn6.setSelected(true);
        } else if (validityValue == 48) {
            validityBtn7.setSelected(true);
        } else if (validityValue == 72) {
            validityBtn8.setSelected(true);
        } else if (validityValue == 120) {
            validityBtn9.setSelected(true);
        } else if (validityValue == 168) {
            validityBtn10.setSelected(true);
        } else if (validityValue == 360) {
            validityBtn11.setSelected(true);
        } else if (validityValue == 720) {
            validityBtn12.setSelected(true);
        }
        //取消
        dialog.findViewById(R.id.dialog_select_validity_btn_cancle).setOnClickListener(v -> dialog.dismiss());

        //确定
        dialog.findViewById(R.id.dialog_select_validity_btn_ok).setOnClickListener(view -> {
            // If no button is selected, validityValue keeps its previous value.
            if (validityBtn1.isSelected()) {
                validityValue = 1;
            } else if (validityBtn2.isSelected()) {
                validityValue = 2;
            } else if (validityBtn3.isSelected()) {
                validityValue = 3;
            } else if (validityBtn4.isSelected()) {
                validityValue = 4;
            } else if (validityBtn5.isSelected()) {
                validityValue = 8;
            } else if (validityBtn6.isSelected()) {
                validityValue = 24;
            } else if (validityBtn7.isSelected()) {
                validityValue = 48;
            } else if (validityBtn8.isSelected()) {
                validityValue = 72;
            } else if (validityBtn9.isSelected()) {
                validityValue = 120;
            } else if (validityBtn10.isSelected()) {
                validityValue = 168;
            } else if (validityBtn11.isSelected()) {
                validityValue = 360;
            } else if (validityBtn12.isSelected()) {
                validityValue = 720;
            }
            // Up to 24 is shown in hours, longer spans in whole days: 24 shows "24小时", 48 shows
            // "2天" and 720 shows "30天".
            if (validityValue <= 24) {
                tvValidity.setText(String.format(Locale.CHINA, "%d小时", validityValue));
            } else {
                tvValidity.setText(String.format(Locale.CHINA, "%d天", validityValue / 24));
            }
            dialog.dismiss();
        });
        dialog.show();
    }

    //显示预算的弹窗
    private void showSelectedBudgetDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog_no_title);
        dialog.setContentView(R.layout.dialog_select_budget);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            int screenWidth = Util.getScreenWidth(this);
            window.setGravity(Gravity.BOTTOM);
            params.width = screenWidth;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setWindowAnimations(R.style.dialog_select_time_style);
            window.setAttributes(params);
        }
        etBudgetInput = dialog.findViewById(R.id.dialog_select_budget_et_input);
        // Each setText inside this watcher re-enters onTextChanged; the rewritten text already
        // passes the checks, so the second pass changes nothing and the recursion stops.
        etBudgetInput.addTextChangedListener(new TextWatcher() {
            // Maximum number of digits allowed when the amount has no decimal point.
            final int LENGTH = 7;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing any amount deselects the presets, so a typed value and a preset are never
                // both marked.
                if (!TextUtils.isEmpty(s)) {
                    resetBudgetBtn();
                    String text = s.toString();
                    if (text.contains(".")) {
                        // A leading point is completed to "0." so parseDouble on confirm always
                        // sees a number; e.g. ".5" becomes "0.5".
                        if (text.startsWith(".")) {
                            text = "0" + text;
                            etBudgetInput.setText(text);
                            etBudgetInput.setSelection(text.length());
                            return;
                        }
                        //小数点后最多两位
                        int diffLength = text.indexOf(".") + 3;
                        // diffLength is the longest allowed length with two decimals: for "12.345"
                        // the point is at index 2, so the limit is 5, and the last character is
                        // cut to give "12.34".
                        if (text.length() > diffLength) {
                            text = text.substring(0, text.length() - 1);
                            etBudgetInput.setText(text);
                            etBudgetInput.setSelection(text.length());
                            MyToast.showToast(ReleaseDemandActivity.this, "输入的金额超出范围");
                        }
                        // A point at index 8 or later means more than seven digits before it; the
                        // character just typed, at start, is removed and the cursor is put back
                        // there if it still fits.
                        if (diffLength > 10) {//当数字的大于千万时
                            text = text.substring(0, start) + text.substring(start + 1);
                            etBudgetInput.setText(text);
                            if (start <= text.length()) {
                                etBudgetInput.setSelection(start);
                            }
                            MyToast.showToast(ReleaseDemandActivity.this, "输入的金额超出范围");
                        }
                    } else {//不包含点
                        // Longer whole numbers are cut to seven digits, e.g. "12345678" becomes
                        // "1234567".
                        if (text.length() > LENGTH) {
                            text = text.substring(0, LENGTH);
                            etBudgetInput.setText(text);
                            etBudgetInput.setSelection(text.length());
                            MyToast.showToast(ReleaseDemandActivity.this, "输入的金额超出范围");
                        } else if (text.startsWith("0")) {//以0开头
                            // A leading zero is dropped by keeping only the second character: "05"
                            // becomes "5", while a lone "0" is allowed to stay.
                            if (text.length() > 1) {
                                text = text.substring(1, 2);
                                etBudgetInput.setText(text);
                                etBudgetInput.setSelection(text.length());
                            }
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        tvBudget30 = dialog.findViewById(R.id.dialog_select_budget_btn_30);
        tvBudget50 = dialog.findViewById(R.id.dialog_select_budget_btn_50);
        tvBudget100 = dialog.findViewById(R.id.dialog_select_budget_btn_100);
        tvBudget200 = dialog.findViewById(R.id.dialog_select_budget_btn_200);
        tvBudget300 = dialog.findViewById(R.id.dialog_select_budget_btn_300);
        tvBudget500 = dialog.findViewById(R.id.dialog_select_budget_btn_500);
        tvBudget30.setOnClickListener(this);
        tvBudget50.setOnClickListener(this);
        tvBudget100.setOnClickListener(this);
        tvBudget200.setOnClickListener(this);
        tvBudget300.setOnClickListener(this);
        tvBudget500.setOnClickListener(this);
        // Restores the last confirmed budget: an exact preset value reselects its button, any
        // other positive amount is written into the input, and 0 ("不限") leaves everything clear.
        if (budgetValue == 30.0) {
            tvBudget30.setSelected(true);
        } else if (budgetValue == 50.0) {
            tvBudget50.setSelected(true);
        } else if (budgetValue == 100.0) {
            tvBudget100.setSelected(true);
        } else if (budgetValue == 200.0) {
            tvBudget200.setSelected(true);
        } else if (budgetValue == 300.0) {
            tvBudget300.setSelected(true);
        } else if (budgetValue == 500.0) {
            tvBudget500.setSelected(true);
        } else if (budgetValue > 0.009) {
            // Writing the amount here fires the watcher, which clears the preset buttons just set
            // up above.
            etBudgetInput.setText(String.valueOf(budgetValue));
        }
        //取消
        dialog.findViewById(R.id.dialog_select_budget_btn_cancle).setOnClickListener(v -> dialog.dismiss());

        //确定
        dialog.findViewById(R.id.dialog_select_budget_btn_ok).setOnClickListener(view -> {
            // An empty input means a preset or nothing; no selection gives 0, the "unlimited"
            // value.
            if (TextUtils.isEmpty(etBudgetInput.getText())) {
                if (tvBudget30.isSelected()) {
                    budgetValue = 30.0D;
                } else if (tvBudget50.isSelected()) {
                    budgetValue = 50.0D;
                } else if (tvBudget100.isSelected()) {
                    budgetValue = 100.0D;
                } else if (tvBudget200.isSelected()) {
                    budgetValue = 200.0D;
                } else if (tvBudget300.isSelected()) {
                    budgetValue = 300.0D;
                } else if (tvBudget500.isSelected()) {
                    budgetValue = 500.0D;
                } else {
                    budgetValue = 0;
                }
            } else {
                try {
                    // parseDouble failures, e.g. on text the watcher did not normalise, fall back
                    // to 0 and so show "不限".
                    budgetValue = Double.parseDouble(etBudgetInput.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    budgetValue = 0;
                }
            }
            // The exact comparison works because 0 is only ever assigned directly, never computed.
            if (budgetValue == 0) {
                tvBudget.setText("不限");
            } else {
                tvBudget.setText(Util.priceFormat(budgetValue));
            }
            dialog.dismiss();
        });
        dialog.show();
    }

    //显示选择时间段的窗口
    private void showSelectedTimeDialog() {
        // Builds a 30-day date wheel and a half-hour time wheel, preselecting the slot that
        // matches appointTime when one was chosen before.
        final Dialog dialog = new Dialog(this, R.style.dialog_no_title);
        dialog.setContentView(R.layout.dialog_select_time);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            int screenWidth = Util.getScreenWidth(this);
            window.setGravity(Gravity.BOTTOM);
            params.width = screenWidth;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setWindowAnimations(R.style.dialog_select_time_style);
            window.setAttributes(params);
        }
        mWheelDate = dialog.findViewById(R.id.time_wheel_date);
        mWheelTime = dialog.findViewById(R.id.time_wheel_time);
        //取消
        dialog.findViewById(R.id.dialog_select_time_btn_cancle).setOnClickListener(v -> dialog.dismiss());

        //确定
        dialog.findViewById(R.id.dialog_select_time_btn_ok).setOnClickListener(view -> {
            // The day comes from the date wheel and the hour and minute from the time wheel;
            // merging them in one Calendar gives the chosen moment.
            int dateIndex = mWheelDate.getCurrentItem();
            Date date = dateWheelAdapter.getItem(dateIndex);
            int timeIndex = mWheelTime.getCurrentItem();
            Date time = timeWheelAdapter.getItem(timeIndex);
            Calendar calendar = Calendar.getInstance();//日期
            calendar.setTime(date);
            Calendar calendarInput = Calendar.getInstance();//时间
            calendarInput.setTime(time);
            calendar.set(Calendar.HOUR_OF_DAY, calendarInput.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, calendarInput.get(Calendar.MINUTE));
            refreshTimeView(calendar.getTime());
            dialog.dismiss();
        });
        Calendar calendar = Calendar.getInstance();
        int month = 0, dayOfMonth = 0;
        if (!TextUtils.isEmpty(appointTime)) {
            // appointTime is laid out as "yyyy-MM-dd HH:mm:00.000", so characters 5 to 7 hold the
            // month and 8 to 10 the day; with no prior choice both stay 0 and match no day.
            try {
                month = Integer.parseInt(appointTime.substring(5, 7));//月
                dayOfMonth = Integer.parseInt(appointTime.substring(8, 10));//日
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        //初始化日期选择器
        ArrayList<Date> dateList = new ArrayList<>();
        timeList = new ArrayList<>();
        int selectedDate = 0;
        // Lists today plus the next 29 days; the loop checks for a match only while selectedDate
        // is still 0, so the first matching day wins.
        for (int i = 0; i < 30; i++) {
            if (selectedDate == 0) {//判断默认选择日期，找到后不再判断
                // Calendar.MONTH counts from 0, hence the +1 before comparing with the parsed
                // month.
                if (calendar.get(Calendar.MONTH) + 1 == month) {
                    if (calendar.get(Calendar.DAY_OF_MONTH) == dayOfMonth) {
                        selectedDate = i;//当前和传递的日期一样，就记下该位置
                    }
                }
            }
            dateList.add(calendar.getTime());
            calendar.add(Calendar.DATE, 1);
        }
        // selectedDate 0 means today (or no match), whose list starts at the next half hour; any
        // other day lists the full day from 00:00.
        int selectedTime = refreshDayTimeList(selectedDate == 0);

        //初始化时间选择器
        dateWheelAdapter = new SelectTimeWheelAdapter(this, dateList, "MM月dd日");
        timeWheelAdapter = new SelectTimeWheelAdapter(this, timeList, "HH:mm");
        mWheelDate.setViewAdapter(dateWheelAdapter);
        mWheelDate.setCyclic(false);
        // The time list depends on the day: entering index 0 rebuilds today's shortened list, and
        // leaving today for index 1 rebuilds the full list. Other moves keep the full list already
        // present, so each rebuild resets the time wheel to its first slot.
        mWheelDate.addChangingListener((wheel, oldValue, newValue) -> {
            dateWheelAdapter.setCurrSelectedIndex(newValue);
            if (wheel.getCurrentItem() == 0) {//选中了今天
                refreshDayTimeList(true);
                timeWheelAdapter = new SelectTimeWheelAdapter(this, timeList, "HH:mm");
                timeWheelAdapter.setCurrSelectedIndex(0);
                mWheelTime.setViewAdapter(timeWheelAdapter);
                mWheelTime.setCurrentItem(0);
            } else if (oldValue == 0 && newValue == 1) {//选中了明天
                // Moves between later days, e.g. from 3 to 2, keep the full-day list and current
                // time selection unchanged.
                refreshDayTimeList(false);
                timeWheelAdapter = new SelectTimeWheelAdapter(this, timeList, "HH:mm");
                timeWheelAdapter.setCurrSelectedIndex(0);
                mWheelTime.setViewAdapter(timeWheelAdapter);
                mWheelTime.setCurrentItem(0);
            }
        });
        mWheelTime.setViewAdapter(timeWheelAdapter);
        mWheelTime.setCyclic(false);
        mWheelTime.addChangingListener((wheel, oldValue, newValue) -> timeWheelAdapter.setCurrSelectedIndex(newValue));
        mWheelDate.setVisibleItems(5);
        mWheelTime.setVisibleItems(5);
        // Both wheels start on the remembered slot; without a previous choice this is today and
        // the first available half hour.
        mWheelDate.setCurrentItem(selectedDate);
        mWheelTime.setCurrentItem(selectedTime);
        dialog.show();
    }

    /**
     * 刷新时间集合
     *
     * @param isToday 是否是今天，如果是就从当前时间开始
     * @return 与预约时间相同的时间位置
     */
    private int refreshDayTimeList(boolean isToday) {
        // Rebuilt in place so the list object held by the adapter stays the same; a null list is
        // only created on first use.
        if (timeList == null) {
            timeList = new ArrayList<>();
        } else {
            timeList.clear();
        }
        Calendar calendar = Calendar.getInstance();
        // Days other than today start at 00:00.
        if (!isToday) {//如果不选择今天就从0点开始
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
        } else {
            // Today's list starts at the next half-hour slot after the current time. For example,
            // 14:10 starts at 14:30 and 14:40 starts at 15:00.
            if (calendar.get(Calendar.MINUTE) >= 30) {
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                calendar.set(Calendar.MINUTE, 0);
            } else {
                calendar.set(Calendar.MINUTE, 30);
            }
        }
        // Zeroing seconds keeps generated slots on exact half hours.
        calendar.set(Calendar.SECOND, 0);
        int hour = 0, minute = 0;
        if (!TextUtils.isEmpty(appointTime)) {
            // Characters 11 to 13 hold the hour and 14 to 16 the minute; without appointTime both
            // stay 0, so only a 00:00 slot could match, and only at index 0.
            try {
                hour = Integer.parseInt(appointTime.substring(11, 13));//小时
                minute = Integer.parseInt(appointTime.substring(14, 16));//分钟
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        int selectedTime = 0;
        // Steps in 30-minute increments until the clock wraps to 00:00: a full day yields 48
        // entries, and today at 14:10 yields 19, from 14:30 to 23:30.
        for (int i = 0; ; i++) {
            if (i == -1) break;
            if (selectedTime == 0) {
                if (calendar.get(Calendar.HOUR_OF_DAY) == hour) {
                    if (calendar.get(Calendar.MINUTE) == minute) {
                        selectedTime = i;//当前和传递的时间一样，就记下该位置
                    }
                }
            }
            timeList.add(calendar.getTime());
            calendar.add(Calendar.MINUTE, 30);
            //到了第二天0点就结束
            if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0) {
                // Setting -2 lets the loop's i++ make it -1, which the check at the top of the
                // loop turns into a break after the last slot is added.
                i = -2;
            }
        }
        // 0 doubles as "no match", so a match at index 0 and no match look the same to the caller.
        return selectedTime;
    }

    /**
     * 用于显示确定后日期时间
     */
    private void refreshTimeView(Date date) {
        // null means "as soon as possible". Otherwise appointTime gets the server format with
        // seconds forced to ":00.000", and the label shows a short day plus a "今天", "明天" or
        // weekday tag.
        if (date == null) {
            tvTime.setText("尽快");
            appointTime = null;
        } else {
            //发到服务器
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:00.000", Locale.CHINA);
            // The tag is spliced into the label pattern before formatting, so its text becomes
            // part of the SimpleDateFormat pattern.
            String xq = getxq(date);
            //日期显示
            SimpleDateFormat formatTv = new SimpleDateFormat("M月d日(" + xq + ") HH:mm", Locale.CHINA);
            appointTime = format.format(date);
            tvTime.setText(formatTv.format(date));
        }
    }

    //判断是否是今天明天
    private String getxq(Date date) {
        // Compares only month and day, which is enough because the date wheel never spans more
        // than 30 days.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd", Locale.CHINA);
        Calendar calendar = Calendar.getInstance();
        String toDayStr = format.format(calendar.getTime());
        String mStr = format.format(date);
        String xq;
        if (TextUtils.equals(toDayStr, mStr)) {
            xq = "今天";
        } else {
            calendar.add(Calendar.DATE, 1);
            String tomorrowStr = format.format(calendar.getTime());
            if (TextUtils.equals(tomorrowStr, mStr)) {
                xq = "明天";
            } else {
                // "E" is the SimpleDateFormat letter for the weekday name, so for dates beyond
                // tomorrow the label shows the day of the week inside the brackets.
                xq = "E";
            }
        }
        return xq;
    }

    // ==================播放语音=======================
    //播放语音
    private void playVoice() {
        // Plays only a local file; once voicePath holds the uploaded URL the exists check fails
        // and nothing plays.
        if (TextUtils.isEmpty(voicePath)) return;
        File file = new File(voicePath);
        if (!file.exists()) return;
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Any earlier playback and its animation are stopped before a new player is created.
        stopPlayVoice();
        mediaPlayer = new MediaPlayer();
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }
        // The player is set to the ring stream with the speakerphone turned on.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        try {
            mediaPlayer.setDataSource(voicePath);
            mediaPlayer.prepare();
            // On completion the player is released and nulled here, so the following stopPlayVoice
            // only resets the animation.
            mediaPlayer.setOnCompletionListener(mp -> {
                mediaPlayer.release();
                mediaPlayer = null;
                stopPlayVoice();
            });
            mediaPlayer.start();
            showAnimation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAnimation() {
        // Assumes the speaker icon's drawable is an AnimationDrawable; the cast fails otherwise.
        voiceAnimation = (AnimationDrawable) ivVoiceLaba.getDrawable();
        voiceAnimation.start();
    }

    /**
     * Also called from onStop; an IllegalStateException from a player in the wrong state is caught
     * and logged.
     */
    public void stopPlayVoice() {
        try {
            if (voiceAnimation != null) {
                voiceAnimation.stop();
                voiceAnimation.selectDrawable(0);
            }
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    //显示大图或者添加图片
    private void showPicBig(int indexPic) {
        // A slot number within imgs.size() shows that picture in the viewer, starting at index
        // indexPic - 1; the next slot opens the picker.
        if (imgs.size() >= indexPic) {
            ArrayList<ShareData> datas = new ArrayList<>();
            for (String path : imgs) {
                ShareData shareData = new ShareData();
                shareData.setImgUrl(path);
                shareData.setType("0");
                datas.add(shareData);
            }
            Intent intent = new Intent(ReleaseDemandActivity.this, TouchImageActivity.class);
            intent.putExtra("imageData", datas);
            intent.putExtra("position", indexPic - 1);
            startActivity(intent);
        } else {
            Intent intent = new Intent(ReleaseDemandActivity.this, SelectPictureActivity.class);
            // The picker limit keeps the total at three: with one picture already chosen, at most
            // 2 more can be picked.
            intent.putExtra("maxSelectNum", 3 - imgs.size());
            startActivityForResult(intent, ImageGetter.REQUEST_IMAGE);//上传图片
        }
    }

    private void setImageViewGone() {
        // Resets slots 2 and 3 to invisible so refreshPicStatus only has to show the filled slots
        // and one "add" slot.
        image_1.setVisibility(View.VISIBLE);
        image_2.setVisibility(View.INVISIBLE);
        image_3.setVisibility(View.INVISIBLE);
    }

    //刷新图片选中状态
    private void refreshPicStatus() {
        // With n pictures, slots 1 to n show them and slot n+1 shows the add icon; with three the
        // add slot disappears.
        setImageViewGone();
        switch (imgs.size()) {
            case 0:
                image_1.setVisibility(View.VISIBLE);
                image_1.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.img_add_pic));
                break;
            case 1:
                image_1.setVisibility(View.VISIBLE);
                image_2.setVisibility(View.VISIBLE);
                image_2.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.img_add_pic));
                setImageViewPic(imgs.get(0), image_1);
                break;
            case 2:
                image_2.setVisibility(View.VISIBLE);
                image_1.setVisibility(View.VISIBLE);
                image_3.setVisibility(View.VISIBLE);
                image_3.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.img_add_pic));
                setImageViewPic(imgs.get(0), image_1);
                setImageViewPic(imgs.get(1), image_2);
                break;
            case 3:
                image_1.setVisibility(View.VISIBLE);
                image_2.setVisibility(View.VISIBLE);
                image_3.setVisibility(View.VISIBLE);
                setImageViewPic(imgs.get(0), image_1);
                setImageViewPic(imgs.get(1), image_2);
                setImageViewPic(imgs.get(2), image_3);
                break;
            // Four entries only show the first three pictures, since just three image slots are
            // managed here.
            case 4:
                image_1.setVisibility(View.VISIBLE);
                image_2.setVisibility(View.VISIBLE);
                image_3.setVisibility(View.VISIBLE);
                setImageViewPic(imgs.get(0), image_1);
                setImageViewPic(imgs.get(1), image_2);
                setImageViewPic(imgs.get(2), image_3);
                break;
            default:
                break;
        }
    }

    //设置图片
    private void setImageViewPic(String picPath, ImageView imageView) {
        // Uploaded entries (http) load through ImageLoader; local paths are decoded straight from
        // the file.
        if (picPath.startsWith("http")) {
            ImageLoader.getInstance().displayImage(picPath, imageView);
        } else {
            imageView.setImageBitmap(BitmapFactory.decodeFile(picPath));
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only a slot that holds a picture can be deleted; the index passed to delPic is 1-based
        // like the slots.
        switch (v.getId()) {
            case R.id.release_demand_image_1://删除图片
                if (imgs.size() >= 1) {
                    delPic(1);
                    return true;
                }
                break;
            case R.id.release_demand_image_2:
                if (imgs.size() >= 2) {
                    delPic(2);
                    return true;
                }
                break;
            case R.id.release_demand_image_3:
                if (imgs.size() >= 3) {
                    delPic(3);
                    return true;
                }
                break;
            case R.id.release_demand_image_4:
                if (imgs.size() >= 4) {
                    delPic(4);
                    return true;
                }
                break;
            default:
                break;
        }
        // Only a long press that deletes a picture is consumed; on an empty slot the click
        // follows and opens the picker.
        return false;
    }

    //删除图片
    private void delPic(int id) {
        // Removes the picture only after the user confirms; cancel leaves imgs untouched.
        final MyAlertDialog dialog = new MyAlertDialog(this);
        dialog.setTitle("是否要删除此图片？");
        dialog.setNegativeButton("取消", null);
        dialog.setPositiveButton("确定", view -> {
            // Removing shifts later pictures down one place, and refreshPicStatus redraws all
            // slots to match.
            imgs.remove(id - 1);
            refreshPicStatus();
            dialog.dismiss();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picker results are added without checking resultCode; a null intent or missing list
        // changes nothing.
        if (requestCode == ImageGetter.REQUEST_IMAGE) {//获取图片
            if (null == data) return;
            ArrayList<String> imageList = data.getStringArrayListExtra("imageList");
            if (imageList != null) {
                for (String url : imageList) {
                    try {
                        // Each picture is compressed with quality 100; if compression throws
                        // FileNotFoundException, the original path is added instead.
                        url = ImageGetter.compressImage(url, 100);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    imgs.add(url);
                }
                refreshPicStatus();
            }
        } else if (requestCode == 101) {//地址
            // The address is only replaced when LocationActivity returns OK with data; otherwise
            // the current one stays.
            if (resultCode == RESULT_OK) {
                if (null == data) return;
                mAddress = (Address) data.getSerializableExtra("address");
                setTextAddress();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen stops any recording still playing and its animation.
        stopPlayVoice();
    }

    @Override
    protected String currentActivityName() {
        // The simple class name is the identifier this screen reports to the base activity.
        return ReleaseDemandActivity.class.getSimpleName();
    }
}
