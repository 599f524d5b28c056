/*
 * Shows a draggable floating promotion button over other apps while no user is logged in, and
 * stops itself when one is. onStartCommand builds the window only when mFloatLayout is null, so
 * repeated starts do not add a second view. The touch listener moves the window, saves its
 * position on release to preferences that initDestopText reads back next time, and sets isMove.
 * The click listener checks isMove so that a drag is not treated as a click. A click opens the
 * first start-screen entry of the stored config as a web page or a service detail screen, or
 * removes the button when the config has no entries.
 */
package com.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.android.activity.BannerWebviewActivity;
import com.android.activity.ServiceDetailsActivity;
import com.android.bean.Config;
import com.android.bean.User;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;

import java.util.List;

/**
 * 可拖动的促销悬浮按钮服务
 */
public class PromotionService extends Service {
    /**
     * Holds the last window position under the keys lastx and lasty.
     */
    private SharedPreferences sp;
    private WindowManager.LayoutParams wmParams;
    private WindowManager mWindowManager;
    private LinearLayout mFloatLayout;
    private ImageButton mFloatView;
    /**
     * Written on ACTION_UP by the touch listener and read in onClick. The touch listener runs
     * first and does not consume the event, so the value is already set when the click fires for
     * the same release.
     */
    private boolean isMove;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        User user = UserManager.getInstance(PromotionService.this).getUser();
        if(user != null){
            stopSelf();
        }else{
            if(mFloatLayout == null){
                initDestopText();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /*
    *
    * 创建浮动的促销按钮
    *
    */
    private void initDestopText(){
        //读取上次保存的悬浮窗坐标
        sp = getSharedPreferences("redbagLocation", Context.MODE_PRIVATE);
        wmParams = new WindowManager.LayoutParams();
        mWindowManager = (WindowManager)getApplicationContext().getSystemService(WINDOW_SERVICE);
        wmParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        wmParams.format = PixelFormat.TRANSLUCENT;   //背景设置为透明
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE//不能获取焦点
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON; //保持屏幕常亮
        // With LEFT|TOP gravity, x and y are offsets from the screen's top-left corner, which the
        // drag and clamping code relies on.
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        // On a 1080x1920 screen the first placement is x = 1080/2-40 = 500 and y = 1920*3/5 =
        // 1152; once a position is saved, the saved values are used instead.
        int x = sp.getInt("lastx", Util.getScreenWidth(PromotionService.this)/2-40);
        int y = sp.getInt("lasty", Util.getScreenHeight(PromotionService.this)*3/5);
        wmParams.x = x;
        wmParams.y = y;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        mFloatLayout = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.float_layout, null);
        mWindowManager.addView(mFloatLayout, wmParams);
        mFloatView = (ImageButton) mFloatLayout.findViewById(R.id.float_id);
        mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        //拖动悬浮窗；抬起时xy变化范围在10之内，则视为点击
        mFloatView.setOnTouchListener(new View.OnTouchListener() {
            // rawX/rawY keep the down position for the whole gesture to detect taps. startX/startY
            // are reset after each move, so each move adds only the distance since the previous
            // event.
            private int rawX;
            private int rawY;
            private int startX;
            private int startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN: {
                        //计算手指按下时候的xy坐标值
                        startX = (int) event.getRawX();
                        startY = (int) event.getRawY();
                        rawX = startX;
                        rawY = startY;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        //计算手指移动的xy坐标值
                        int nowX = (int) event.getRawX();
                        int nowY = (int) event.getRawY();
                        //计算移动的距离；
                        int movedX = nowX - startX;
                        int movedY = nowY - startY;
                        //更新view的xy坐标；
                        wmParams.x += movedX;
                        wmParams.y += movedY;
                        //控制悬浮窗的范围；
                        if(wmParams.x < 0){
                            wmParams.x = 0;
                        }
                        if(wmParams.y < 0){
                            wmParams.y = 0;
                        }
                        if(wmParams.x > mWindowManager.getDefaultDisplay().getWidth()){
                            wmParams.x = mWindowManager.getDefaultDisplay().getWidth()-50;
                        }
                        if(wmParams.y > mWindowManager.getDefaultDisplay().getHeight()){
                            wmParams.y = mWindowManager.getDefaultDisplay().getHeight()-80;
                        }
                        //更新整个视图的显示状态
                        mWindowManager.updateViewLayout(mFloatLayout, wmParams);
                        //当前滑动坐标变为起始坐标
                        startX = (int) event.getRawX();
                        startY = (int) event.getRawY();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        int nowX = (int) event.getRawX();
                        int nowY = (int) event.getRawY();
                        int movedX = nowX - rawX;
                        int movedY = nowY - rawY;
                        // Example: a press at (100,200) released at (105,215) gives movedY = 15 >
                        // 10, so isMove is true and the click is ignored.
                        if(Math.abs(movedX) > 10 || Math.abs(movedY) > 10){ // 此处为了区分点击事件和移动事件
                            isMove = true;
                        }else{
                            isMove = false;
                        }

                        //保存窗口坐标值
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("lastx",wmParams.x);
                        editor.putInt("lasty",wmParams.y);
                        editor.commit();
                        break;
                    }
                }
                // Returning false leaves the event unconsumed, so the ImageButton's own handling
                // still produces onClick.
                return false;
            }
        });
        //拖动后不响应点击
        mFloatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isMove) {
                    if (Util.isFastDoubleClick()) {
                        return;
                    }
                    // With no config the button removes itself. mFloatLayout is set to null so
                    // that onDestroy skips the removal and a later start command builds the button
                    // again.
                    Config config = UserManager.getInstance(PromotionService.this).getConfig();
                    if (config == null) {
                        if (mWindowManager != null && mFloatLayout != null) {
                            mWindowManager.removeView(mFloatLayout);
                            mFloatLayout = null;
                        }
                        return;
                    }
                    List<Config.Start_screensEntity> start_screens = config.getStart_screens();
                    if (start_screens != null && start_screens.size() > 0) {
                        // Only the first start-screen entry is used; its target is either a URL or
                        // a service id, depending on its type.
                        Config.Start_screensEntity start_screensEntity = start_screens.get(0);
                        String url = start_screensEntity.getTarget();
                        if (!TextUtils.isEmpty(url)) {
                            //跳到网页
                            if ("webpage".equals(start_screensEntity.getType())) {
                                User user = UserManager.getInstance(PromotionService.this).getUser();
                                // A logged-in user's id is appended as a query string; with no
                                // user the URL is passed unchanged.
                                String userStr = user != null ? ("?userId=" + user.getUserId()) : "";
                                Intent intent = new Intent(PromotionService.this, BannerWebviewActivity.class);
                                // The activity is started from a Service context, which has no
                                // task of its own, so FLAG_ACTIVITY_NEW_TASK is required.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("url", url + userStr);
                                PromotionService.this.startActivity(intent);
                            }
                            //跳到服务项目详情
                            else if ("service".equals(start_screensEntity.getType())) {
                                Intent intent = new Intent();
                                intent.setClass(PromotionService.this, ServiceDetailsActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("service_id", url);
                                PromotionService.this.startActivity(intent);
                            }
                        }
                    } else {
                        // An empty or missing start-screen list removes the button just as a
                        // missing config does.
                        if (mWindowManager != null && mFloatLayout != null) {
                            mWindowManager.removeView(mFloatLayout);
                            mFloatLayout = null;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // The view is removed only if it is still attached; it is null when a click has already
        // removed it.
        if(mFloatLayout != null){
            mWindowManager.removeView(mFloatLayout);
            mFloatLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
