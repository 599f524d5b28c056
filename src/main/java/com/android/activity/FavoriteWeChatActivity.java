/*
 * Shows a QR code image bundled in the app's assets and lets the user save it to the photo
 * gallery. A long press opens an action sheet. Its save button first checks the write-storage
 * permission and, when it is missing, only requests it under code 104. When it is already held,
 * the asset is copied into a DCIM subfolder on external storage, and a media-scan broadcast is
 * sent so the gallery lists the file.
 */
package com.android.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.android.control.tool.MD5Util;
import com.android.control.tool.PermissionsChecker;
import com.android.daojia.R;
import com.android.view.ActionSheet;
import com.android.view.MyToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 微信公众号
 */
public class FavoriteWeChatActivity extends MyBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_wechat);
        findViewById(R.id.favorite_wx_iv_back).setOnClickListener(this);

        ImageView ivQrCode = (ImageView) findViewById(R.id.favorite_wx_iv_qr_code);
        ImageLoader.getInstance().displayImage("assets://img_wx_qr_code.png", ivQrCode);
        // Returning false leaves the long-click event unconsumed after the dialog is shown.
        ivQrCode.setOnLongClickListener(v -> {
            showSavePicDialog();
            return false;
        });

    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.favorite_wx_iv_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 显示保存图片弹窗
     */
    private void showSavePicDialog() {
        // The theme is set before the builder is created so the action sheet takes this style.
        setTheme(R.style.ActionSheetStyleiOS7);
        ActionSheet.Builder builder = ActionSheet.createBuilder(this, getSupportFragmentManager());
        builder.setCancelButtonTitle("取消");
        builder.setOtherButtonTitles("保存图片到相册");
        builder.setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
            }

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // When the permission is missing, this branch only requests it and does not save,
                // so the user has to tap save again once it is granted.
                if (new PermissionsChecker(FavoriteWeChatActivity.this).lacksPermissions(PERMISSIONS)) {// 判断是否已经有权限 无权限
                    // 申请权限。
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From API 23 the activity's own requestPermissions is used; older
                        // versions go through ActivityCompat.
                        requestPermissions(PERMISSIONS, 104);
                    } else {
                        ActivityCompat.requestPermissions(FavoriteWeChatActivity.this, PERMISSIONS, 104);
                    }
                } else {

                    save2StorageCard();
                }
            }
        });
        builder.show();
    }

    /**
     * 保存到SD卡
     */
    public void save2StorageCard() {

        try {
            InputStream in = getAssets().open("img_wx_qr_code.png");
            // The file name is computed from a fixed string, so the existence check below finds
            // the file written by an earlier save.
            String fileName = MD5Util.MD5("img_wx_qr_code") + ".png";
            String parentFile = Environment.getExternalStorageDirectory() + "/DCIM/daoway/";
            File parenFile = new File(parentFile);
            // Creates the whole folder chain on the first save.
            if (!parenFile.exists()) {
                parenFile.mkdirs();
            }
            String saveThisFile = parentFile + fileName;
            File file = new File(saveThisFile);
            // An existing file is never overwritten; the user is told it already exists.
            if (file.exists()) {
                MyToast.showToast(this, "图片已存在");
                return;
            }
            file.createNewFile();
            copyFile(in, saveThisFile);
            // The media-scanner broadcast makes the new file appear in gallery apps without
            // waiting for a rescan.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(new File(saveThisFile));
            intent.setData(uri);
            sendBroadcast(intent);
            MyToast.showToast(this, "保存成功");
        } catch (Exception e) {
            MyToast.showToast(this, "保存失败");
            e.printStackTrace();
        }
    }

    /**
     * copy from inputStream to file
     */
    private boolean copyFile(InputStream in, String newPath) {
        // Copies in 1444-byte chunks, writing only as many bytes as each read returned, until read
        // gives -1. For example, a 3000-byte asset is written as 1444, 1444 and then 112 bytes.
        // Both streams are closed after a full copy, and the method returns false if any exception
        // occurs.
        boolean success = true;
        FileOutputStream fout = null;
        byte[] readData = new byte[1444];
        int redCount = 0;
        try {
            fout = new FileOutputStream(newPath);
            while ((redCount = in.read(readData)) != -1) {
                fout.write(readData, 0, redCount);
            }
            fout.close();
            in.close();
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }
        return success;
    }

    @Override
    protected String currentActivityName() {
        return FavoriteWeChatActivity.class.getSimpleName();
    }
}
