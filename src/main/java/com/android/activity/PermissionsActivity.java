/*
 * Runs runtime permission requests for a caller and reports the outcome through the activity
 * result: PERMISSIONS_GRANTED when every permission is held, PERMISSIONS_DENIED otherwise. Callers
 * launch it only through the static startActivityForResult, which stores the permission list and
 * optional dialog texts in the intent; onCreate rejects any other launch and presets the denied
 * result. onResume checks the permissions and either finishes at once or requests them.
 * onRequestPermissionsResult then either finishes with success or shows a dialog that closes with
 * a denial or sends the user to the app's system settings, and isRequireCheck keeps onResume from
 * re-requesting right after a denial.
 */
package com.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.android.control.tool.PermissionsChecker;
import com.android.daojia.R;
import com.android.view.MyAlertDialog;

/**
 * 请求动态权限并在请求结果中返回结果/启动的Activity
 */
public class PermissionsActivity extends Activity {
    // 帮助dialog标题,type:string
    public static final String EXTRA_TITLE          = "title";
    // 帮助dialog提示文本,type:string
    public static final String EXTRA_MESSAGE        = "message";
    // 否定按钮文本,type:string
    public static final String EXTRA_NO_BUTTON      = "negative_button";
    // 肯定按钮文本,type:string
    public static final String EXTRA_YES_BUTTON     = "positive_button";
    // 动态权限请求列表
    private static final String EXTRA_PERMISSIONS   = "daoway.permission.extra_permission";

    // 授权成功返回值
    public static final int PERMISSIONS_GRANTED     = 0;
    // 授权失败返回值
    public static final int PERMISSIONS_DENIED      = 1;

    /**
     * Request code matched in onRequestPermissionsResult; a result carrying any other code is
     * handled like a denial.
     */
    private static final int PERMISSION_REQUEST_CODE    = 104;      // 权限请求码
    private static final String PACKAGE_URL_SCHEME      = "package:";   // 方案

    private PermissionsChecker  mChecker;       // 权限检测器
    /**
     * Cleared after a denial so that the onResume following the system prompt skips one check; the
     * next onResume, such as on returning from settings, checks again.
     */
    private boolean             isRequireCheck; // 是否需要系统权限检测
    /**
     * Built once on first use; later calls only refresh its texts.
     */
    private MyAlertDialog pBuilder;        //  帮助Dialog

    // 启动当前权限请求Activity(帮助对话框使用默认文字)
    public static void startActivityForResult(Activity activity, int requestCode, String... permissions) {
        startActivityForResult(activity, null, requestCode, permissions);
    }

    /**
     * 启动当前权限请求Activity
     * @param activity          上下文
     * @param texts             帮助对话框文字描述(若为null则使用默认文字):[0]:对话框标题,[1]:提示文本,[2]否定文本,[3]:肯定文本
     * @param requestCode       请求码
     * @param permissions       请求权限列表
     */
    public static void startActivityForResult(Activity activity, String[] texts, int requestCode, String... permissions) {
        Intent i = new Intent(activity, PermissionsActivity.class);
        i.putExtra(EXTRA_PERMISSIONS, permissions);
        if (texts != null) {
            // The array must hold exactly four entries; a null or empty entry is skipped, so the
            // dialog uses its default text for that slot.
            if (texts.length != 4) {
                throw new RuntimeException("对话框参数数组长度为4!");
            }
            if (!TextUtils.isEmpty(texts[0])) {
                i.putExtra(EXTRA_TITLE, texts[0]);
            }
            if (!TextUtils.isEmpty(texts[1])) {
                i.putExtra(EXTRA_MESSAGE, texts[1]);
            }
            if (!TextUtils.isEmpty(texts[2])) {
                i.putExtra(EXTRA_NO_BUTTON, texts[2]);
            }
            if (!TextUtils.isEmpty(texts[3])) {
                i.putExtra(EXTRA_YES_BUTTON, texts[3]);
            }
        }
        ActivityCompat.startActivityForResult(activity, i, requestCode, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any launch without the permission extra throws, so the static starters are the only
        // working entry point.
        if (getIntent() == null || !getIntent().hasExtra(EXTRA_PERMISSIONS)) {
            throw new RuntimeException("PermissionsActivity需要使用静态startActivityForResult方法启动!");
        }
        setContentView(R.layout.activity_permissions);
        // 初始化
        mChecker = new PermissionsChecker(this);
        isRequireCheck = true;
        // Preset so that leaving by back or by any path other than allPermissionsGranted reports a
        // denial.
        setResult(PERMISSIONS_DENIED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: a denial clears the flag, and the onResume after the prompt only sets it back.
        // Returning from settings then re-checks and finishes with success if the user granted
        // everything there.
        if (isRequireCheck) {
            String[] permissions = getPermissions();   // 获取权限列表
            // 缺少权限时, 请求权限
            if (mChecker.lacksPermissions(permissions)) {
                requestPermissions(permissions);
            } else { // 全部权限都已获取
                allPermissionsGranted();
            }
        } else {
            isRequireCheck = true;
        }
    }

    // 获取请求的权限列表
    private String[] getPermissions() {
        return getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
    }

    // 请求权限兼容低版本
    private void requestPermissions(String... permissions) {
        // Activity.requestPermissions exists only from API 23; older versions go through
        // ActivityCompat, and both paths deliver to onRequestPermissionsResult with code 104.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, PERMISSION_REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
        }
    }

    // 全部权限均已获取
    private void allPermissionsGranted() {
        setResult(PERMISSIONS_GRANTED);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE && hasAllPermissionsGranted(grantResults)) {
            isRequireCheck = true;
            allPermissionsGranted();
        } else {
            // A denial leaves the activity open until the user picks a dialog button; the denied
            // result set in onCreate stands unless the permissions are granted later.
            isRequireCheck = false;
            showMissingPermissionDialog();
        }
    }

    // 含有全部的权限
    private boolean hasAllPermissionsGranted(int[] grantResults) {
        // An empty array returns true, since no entry in it is PERMISSION_DENIED.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    // 显示缺失权限提示
    private void showMissingPermissionDialog() {
        Intent intent = getIntent();
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (TextUtils.isEmpty(title)) {
            title = "提示";
        }
        String message = intent.getStringExtra(EXTRA_MESSAGE);
        if (TextUtils.isEmpty(message)) {
            message = "当前应用缺少权限";
        }
        String negative_button = intent.getStringExtra(EXTRA_NO_BUTTON);
        if (TextUtils.isEmpty(negative_button)) {
            negative_button = "返回";
        }
        String positive_button = intent.getStringExtra(EXTRA_YES_BUTTON);
        if (TextUtils.isEmpty(positive_button)) {
            positive_button = "去设置";
        }

        // The button handlers are bound only once; later calls just replace the texts, so a second
        // denial reuses the same dialog.
        if (pBuilder == null) {
            pBuilder = new MyAlertDialog(this);
            pBuilder.setNegativeButton(negative_button, v -> {
                setResult(PERMISSIONS_DENIED);
                finish();
            });
            // Opening settings dismisses the dialog but keeps the activity, and the result stays
            // denied until a later onResume finds every permission granted.
            pBuilder.setPositiveButton(positive_button, v -> {
                startAppSettings();
                pBuilder.dismiss();
            });
        }
        pBuilder.setTitle(title);
        pBuilder.setMessage(message);
        pBuilder.setNegativeButtonText(negative_button);
        pBuilder.setPositiveButtonText(positive_button);

        pBuilder.show();
    }

    //  启动应用的设置
    private void startAppSettings() {
        // The package: URI selects this app's own details page in system settings.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse(PACKAGE_URL_SCHEME + getPackageName()));
        startActivity(intent);
    }
}
