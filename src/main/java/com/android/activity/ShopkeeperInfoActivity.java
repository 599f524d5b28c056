/*
 * Shows and edits the signed-in user's profile (nickname, gender, phone verification state and
 * head picture) and offers logout. onCreate fills the screen from UserManager through refreshData
 * and registers a receiver for two app broadcasts. Saving runs submitUserInfo into
 * UserManager.modifyUserInfo, and the modify-info broadcast then reloads the user and closes the
 * screen. A new head picture runs through onActivityResult (pick or shoot, crop in
 * CropImageActivity) to showImage, which uploads it. The upload-over broadcast stores the URL and
 * resubmits the profile, with the picHead flag keeping that second save from toasting and closing.
 */
package com.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.bean.Service1;
import com.android.bean.User;
import com.android.control.Path;
import com.android.control.community.CommunityManager;
import com.android.control.tool.BitmapUtil;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.ActionSheet;
import com.android.view.DialogFactory;
import com.android.view.MyAlertDialog;
import com.android.view.MyImageView;
import com.android.view.MyTextWatcher;
import com.android.view.MyToast;
import com.android.view.imageviewtool.CircleBitmapDisplayer;
import com.hyphenate.chat.EMClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;

import lf.view.tools.ImageGetter;

public class ShopkeeperInfoActivity extends MyBaseActivity {
    /**
     * Passed as both width and height to the picture upload calls.
     */
    public static final int USER_ICON_SIZE = 128;

    /**
     * Request code for VerifyPhoneNumActivity; a RESULT_OK reply makes onActivityResult reload the
     * user info.
     */
    private static final int VERIFY_PHONE = 20;

    /**
     * Tags stored in modifyPicAction; the crop result branch uses them to choose between showImage
     * and showImageAndSave. The head-image click sets USER_ICON.
     */
    private static final String USER_ICON = "user_icon";
    private static final String USER_PIC = "user_pic";

    public static final String ME_ACTIVITY = "meActivity";

    /**
     * Profile being edited. onCreate starts it as an empty User, refreshData replaces it with the
     * cached info, and both submitUserInfo and the upload receiver write into it before calling
     * modifyUserInfo.
     */
    private User me;

    private TextView editPhone;
    private View btnPhone;

    private MyImageView imgHead;

    private EditText editNick;

    private Button btnNext;

    private Button logOut;

    /**
     * Logged-in user read once in onCreate; showImageAndSave takes its id for the upload.
     */
    private User user;

    private String modifyPicAction;

    private Service1 mService;
    private View goToVerify;
    private TextView textGender, textVerify;
    /**
     * First the camera target file in the cache dir, then replaced by the cropped image path from
     * CropImageActivity. It is kept across recreation by the saved-state methods.
     */
    private String mCurCutImagePath;

    /**
     * Sex code sent on save: 0 shows "男", 1 shows "女". The gender sheet writes its button index
     * here directly, so the button order must match these codes.
     */
    private int mGender;

    private DisplayImageOptions options;

    /**
     * True while a head upload's follow-up modifyUserInfo is pending, so the receiver skips the
     * save toast and reload. submitUserInfo resets it to false.
     */
    private boolean picHead;

    private void initView() {
        imgHead = (MyImageView) findViewById(R.id.shopkeeper_info_img_head);
        editNick = (EditText) findViewById(R.id.shopkeeper_info_edit_nick);
        editPhone = (TextView) findViewById(R.id.shopkeeper_info_edit_phone);
        textVerify = (TextView) findViewById(R.id.shopkeeper_info_text_verify);
        textGender = (TextView) findViewById(R.id.shopkeeper_info_text_gender);
        logOut = (Button) findViewById(R.id.shopkeeper_log_out);

        View btnBack = findViewById(R.id.shopkeeper_info_btn_back);
        btnNext = (Button) findViewById(R.id.shopkeeper_info_btn_next);

        btnPhone = findViewById(R.id.shopkeeper_info_layout_phone);
        goToVerify = findViewById(R.id.me_btn_go_to_verify);

        editNick.addTextChangedListener(new MyTextWatcher(this, editNick));
        findViewById(R.id.shopkeeper_info_layout_gender).setOnClickListener(this);

        btnBack.setOnClickListener(this);
        btnPhone.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        logOut.setOnClickListener(this);

        imgHead.setOnClickListener(this);
    }

    /**
     * The verify link appears only when editing is shown, a profile is loaded and the phone is not
     * certified.
     */
    private void isShowArrow(boolean isShowEdit) {
        if (isShowEdit && me != null && !me.isPhoneCertified()) {
            goToVerify.setVisibility(View.VISIBLE);
        } else {
            goToVerify.setVisibility(View.GONE);
        }
    }

    private void initBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.daojia.ACTION_USER_MODIFY_INFO");
        filter.addAction("com.android.daojia.ACTION_USER_HEAD_PICTURE_UPLOAD_OVER");
        // From Android 13 the receiver is registered as not exported, so other apps cannot deliver
        // these actions to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, filter);
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.android.daojia.ACTION_USER_HEAD_PICTURE_UPLOAD_OVER".equals(action)) {
                // On success the returned URL becomes the shown image and is saved into the
                // profile. This starts a modify-info broadcast that picHead then silences.
                if (intent.getBooleanExtra("status", false)) {
                    picHead = true;

                    String iconUrl = intent.getStringExtra("iconUrl");
                    me.setIconUrl(iconUrl);
                    ImageLoader.getInstance().displayImage(iconUrl, imgHead, options);
                    UserManager.getInstance(ShopkeeperInfoActivity.this).modifyUserInfo(me.getUserId(), me, null);
                } else {
                    String msg = intent.getStringExtra("msg");
                    showToast(msg);
                }
            } else if ("com.android.daojia.ACTION_USER_MODIFY_INFO".equals(action)) {
                if (intent.getBooleanExtra("status", false)) {
                    try {
                        // Pushes the saved nick to the chat SDK. Any failure is only logged, so
                        // the save result below is still shown.
                        String s = UserManager.getInstance(ShopkeeperInfoActivity.this).getUser().getNick();
                        EMClient.getInstance().updateCurrentUserNick(s);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Only a user-started save toasts, hides the verify link and reloads;
                    // loadUserInfo finishes the activity on success.
                    if (!picHead) {
                        isShowArrow(false);
                        showToast("保存成功");
                        loadUserInfo();
                    }
                } else {
                    String msg = intent.getStringExtra("msg");
                    showToast(msg);
                }
            }
        }
    };

    /**
     * With no logged-in user it opens the splash. If the profile is not cached yet, it loads it
     * and calls itself again on success; a failure leaves the views unchanged.
     */
    public void refreshData(){
        User user = UserManager.getInstance(this).getUser();
        if(user == null){
            openSplash();
            return ;
        }

        User info = UserManager.getInstance(this).getUserInfo(user.getUserId());
        if(info == null){
            UserManager.getInstance(this).loadUserInfo(user.getUserId(), 1, new UserManager.LoginListener() {
                @Override
                public void onSuccess(User u) {
                    refreshData();
                }

                @Override
                public void onFail(String msg) {

                }
            });
            return;
        }
        me = info;

        String nickStr = me.getNick();
        // A literal "null" nick is treated like an empty one so the text box is left blank.
        if (TextUtils.isEmpty(nickStr) || "null".equals(nickStr)) {
            nickStr = "";
        }

        ImageLoader.getInstance().displayImage(me.getIconUrl(), imgHead, options);
        editNick.setText(nickStr);
        editPhone.setText(me.getPhone());

        if (me.isPhoneCertified()) {
            goToVerify.setVisibility(View.GONE);
            textVerify.setText("已验证");
            btnPhone.setEnabled(false);
        }else{
            btnPhone.setEnabled(true);
            textVerify.setText("未验证");
        }

        // Sex 1 shows female, 0 male; any other value leaves the label blank.
        if(me.getSex() == 1){
            textGender.setText("女");
        }else if(me.getSex() == 0){
            textGender.setText("男");
        }else{
            textGender.setText("");
        }

        mGender = me.getSex();

    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.shopkeeper_info_btn_back:
                finish();
                break;
            case R.id.shopkeeper_info_btn_next:
                showLogoutDialog();
                break;
            case R.id.shopkeeper_info_layout_gender:
                // The theme is set before the ActionSheet is built so the sheet takes the iOS7
                // style.
                setTheme(R.style.ActionSheetStyleiOS7);

                ActionSheet.Builder builder = ActionSheet.createBuilder(this,getSupportFragmentManager());
                builder.setCancelButtonTitle("取消");
                builder.setOtherButtonTitles("男", "女");
                builder.setCancelableOnTouchOutside(true).setListener(
                        new ActionSheet.ActionSheetListener() {

                            @Override
                            public void onOtherButtonClick(
                                    ActionSheet actionSheet, int index) {
                                // Index follows the button order "男", "女", so 0 is male and 1 is
                                // female, the same codes refreshData reads.
                                mGender = index;
                                textGender.setText(index == 1 ? "女" : "男");
                            }

                            @Override
                            public void onDismiss(ActionSheet actionSheet,
                                                  boolean isCancel) {
                            }
                        });
                builder.show();
                break;
            case R.id.shopkeeper_info_layout_phone:
                Intent verifyIntent = new Intent(this, VerifyPhoneNumActivity.class);
                verifyIntent.putExtra("phoneNum", me.getPhone());

                startActivityForResult(verifyIntent, VERIFY_PHONE);
                break;
            case R.id.shopkeeper_info_img_head:
                // The photo path is fixed before the picker dialog opens. The dialog gets it as
                // the camera target, and the TYPE_IMAGE result later reads that same file.
                modifyPicAction = USER_ICON;

                String file = ImageGetter.getPhotoFileName();
                mCurCutImagePath = Path.getCachePath(this) + file;
                DialogFactory.showPicSelectDialog(this, mCurCutImagePath);
                break;
            // Button labelled "保存" in onCreate. It shows the verify link again and submits the
            // edited profile.
            case R.id.shopkeeper_log_out:
                logOut.setText("保存");
                isShowArrow(true);
                submitUserInfo();
                break;
            default:
                break;

        }
    }

    @Override
    protected String currentActivityName() {
        return ShopkeeperInfoActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopkeeper_info);
        // A saved state takes priority over the launch intent.
        if (savedInstanceState != null) {
            mService = (Service1) savedInstanceState.getSerializable("mService");
        } else {
            mService = (Service1) getIntent().getSerializableExtra("mService");
        }
        // Ensures mService and its owner are never null, since showImage writes the icon path into
        // the owner.
        if (mService == null) {
            mService = new Service1();
        }
        if (mService.getOwner() == null) {
            User user = new User();
            mService.setOwner(user);
        }

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.img_append_header_defult)
                .showImageForEmptyUri(R.mipmap.img_append_header_defult)
                .showImageOnFail(R.mipmap.img_append_header_defult)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)

                .displayer(new CircleBitmapDisplayer()).build();
        TextView titleView = (TextView) findViewById(R.id.shopkeeper_info_layout_title);
        user = UserManager.getInstance(this).getUser();

        initView();
        // Placeholder so isShowArrow and the click handlers have an object before refreshData
        // loads the real profile.
        me = new User();
        if (user == null) {
            // If no local login can be restored, the user is sent to the splash screen.
            if (!UserManager.getInstance(this).loginFromLocal(null)) {
                openSplash();
            }
        } else {
           refreshData();
        }

        // 注册一个接收消息的BroadcastReceiver
        initBroadcast();

        titleView.setText("个人信息");
        btnNext.setText("退出登录");
        logOut.setText("保存");
        logOut.setVisibility(View.VISIBLE);
        isShowArrow(true);

    }

    private void submitUserInfo() {
        String modifyNick = editNick.getText().toString().trim();

        final int nameLen = Util.length(modifyNick);
        // An empty nick gets its own prompt. Otherwise Util.length must be 4 to 20 inclusive; 3 or
        // 21 is rejected.
        if (nameLen == 0) {
            showToast("请输入昵称!");
            return;
        }
        if (nameLen < 4 || nameLen > 20) {
            showToast("昵称必须为2-10个字");
            return;
        }

        me.setNick(modifyNick);
        me.setSex(mGender);
        UserManager.getInstance(this).modifyUserInfo(me.getUserId(), me, null);

        // Reset after the request so the coming modify-info broadcast is treated as a user save.
        picHead = false;
    }

    private void showLogoutDialog() {

        final MyAlertDialog myAlertDialog = new MyAlertDialog(this);
        myAlertDialog.setTitle("确定要退出登录吗？");

        myAlertDialog.setNegativeButton("取消", null);
        // Logout takes effect at once. The result, dismiss, toast and finish run 500 ms later on a
        // Handler.
        myAlertDialog.setPositiveButton("确定", v -> {
            UserManager.getInstance(this).logout();
            CommunityManager.getInstance(this).setRefreshHomeData(true);
            loginTOF = false;
            new Handler().postDelayed(() -> {
                setResult(RESULT_OK);
                myAlertDialog.dismiss();
                MyToast.showToast(this, "退出登录成功");
                finish();
            }, 500);
        });

        myAlertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A verified phone means the cached profile is stale, so it is reloaded (and the screen
        // closes on success).
        if (VERIFY_PHONE == requestCode && RESULT_OK == resultCode) {
            loadUserInfo();
        } else if (requestCode == ImageGetter.REQUEST_IMAGE) {
            if (data == null) {
                return;
            }
            // The picker's own result intent is reused, retargeted to the crop screen with its
            // data and extras intact.
            data.setClass(this, CropImageActivity.class);
            startActivityForResult(data, ImageGetter.CUT_IMAGE);
        } else if (requestCode == ImageGetter.CUT_IMAGE) {
            // A cancelled crop changes nothing.
            if (data == null || resultCode == RESULT_CANCELED) {
                return;
            }
            mCurCutImagePath = data.getStringExtra("imgPath");
            if (USER_ICON.equals(modifyPicAction)) {
                showImage();
            } else if (USER_PIC.equals(modifyPicAction)) {
                showImageAndSave(mCurCutImagePath);
            }
        } else if (requestCode == ImageGetter.TYPE_IMAGE) {
            // Runs 50 ms later and checks the camera target file. A missing or empty file counts
            // as a cancelled shot; otherwise the file goes to cropping.
            new Handler().postDelayed(() -> {
                try {
                    File imageUri = new File(mCurCutImagePath);
                    if (!imageUri.exists() || imageUri.length() <= 0) {
                        showToast("取消拍照");
                    } else {
                        Intent takePictureIntent = new Intent(this, CropImageActivity.class);
                        takePictureIntent.putExtra("cameraPath", mCurCutImagePath);
                        startActivityForResult(takePictureIntent, ImageGetter.CUT_IMAGE);
                    }
                } catch (Exception e) {
                    showToast("照片处理出错，请重试一下");
                }
            }, 50);
        } else if (100 == requestCode) {
            // A 200 result from request 100 is passed back to this screen's caller, which is then
            // closed.
            if (200 == resultCode) {
                setResult(200, data);
                finish();
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Pairs with initBroadcast in onCreate.
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the in-flight picture state so a crop result that arrives after recreation still
        // finds its path and branch.
        outState.putSerializable("mService", mService);
        outState.putString("mCurCutImagePath", mCurCutImagePath);
        outState.putString("modifyPicAction", modifyPicAction);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request 104 retries the camera once permission is granted; otherwise it explains how to
        // enable it.
        if (requestCode == 104) {
            if (hasAllPermissionsGranted(grantResults)) {
                ImageGetter.takeImage(this, mCurCutImagePath);
            } else {
                showMissingPermissionDialog();
            }
        }
    }

    /**
     * Refetches the profile and closes the screen on success; a failure only shows the message.
     */
    public void loadUserInfo() {
        UserManager.getInstance(this).loadUserInfo(me.getUserId(), 1, new UserManager.LoginListener() {
            @Override
            public void onSuccess(User user) {
                ShopkeeperInfoActivity.this.finish();
            }

            @Override
            public void onFail(String msg) {
                showToast(msg);
            }
        });

    }

    public void showImageAndSave(String path) {
        try {
            File file = new File(path);
            // A zero-length file is deleted and nothing is uploaded.
            if (file.length() == 0) {
                file.delete();
                return;
            }

            // The compressed copy's path, not the crop, is what gets uploaded.
            path = ImageGetter.compressImage(path, 60);

            UserManager.getInstance(this).upLoadUserPicture(user.getUserId(),
                    path, USER_ICON_SIZE, USER_ICON_SIZE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void showToast(String msg) {
        MyToast.showToast(this, msg);
    }

    /**
     * Previews the cropped head image and starts its upload; the result returns as the upload-over
     * broadcast.
     */
    private void showImage() {
        try {
            File file = new File(mCurCutImagePath);
            if (file.length() == 0) {
                file.delete();
                return;
            }

            final String path = ImageGetter.compressImage(mCurCutImagePath, 60);
            mService.getOwner().setIconUrl(path);

            // A round preview shows before the upload ends. If decoding gives null, the old image
            // stays.
            Bitmap bitmap = BitmapUtil.toRoundBitmap(BitmapFactory.decodeFile(path));
            if (bitmap != null) {
                imgHead.setImageBitmap(bitmap);
            }

            // Stores the local path first; the receiver overwrites it with the server URL once the
            // upload reports success.
            me.setIconUrl(path);
            if (!TextUtils.isEmpty(me.getIconUrl())) {
                UserManager.getInstance(this).upLoadUserHeadPicture(me.getUserId(),
                        me.getIconUrl(), USER_ICON_SIZE, USER_ICON_SIZE);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the values saved in onSaveInstanceState before the crop or camera result is
        // handled.
        mCurCutImagePath = savedInstanceState.getString("mCurCutImagePath");
        modifyPicAction = savedInstanceState.getString("modifyPicAction");
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void showMissingPermissionDialog() {
        MyAlertDialog dialog = new MyAlertDialog(this);
        dialog.setTitle("您未开启相机权限");
        dialog.setMessage("点击“去开启” -> 权限管理 -> 允许使用相机");
        dialog.setNegativeButton("稍后再说", null);
        // Sends the user to the app settings screen and closes the dialog.
        dialog.setPositiveButton("去开启", v -> {
            startAppSettings();
            dialog.dismiss();
        });

        dialog.show();
    }
}
