/*
 * Shows the about screen: onCreate fills the version label from the package manager and makes the
 * activity the click listener for three buttons, which myOnClick then tells apart by view id. The
 * back button finishes the activity. Each phone button opens an action sheet whose only other
 * button is titled with its number. Tapping that title strips the dashes and opens the dialer. No
 * sheet is shown when no activity on the device resolves a dial intent.
 */
package com.android.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.daojia.R;
import com.android.view.ActionSheet;

public class AboutActivity extends MyBaseActivity {
    @Override
    protected String currentActivityName() {
        return AboutActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // The activity itself is the listener here; myOnClick below switches on these same ids.
        findViewById(R.id.about_back).setOnClickListener(this);
        findViewById(R.id.about_btn_tel).setOnClickListener(this);
        findViewById(R.id.about_btn_service_line).setOnClickListener(this);
        TextView tv_version_number = (TextView) findViewById(R.id.tv_version_number);
        String version = getVersion();
        // getVersion returns "" on lookup failure, and isEmpty also covers a null versionName, so
        // in either case the label keeps its layout text.
        if (!TextUtils.isEmpty(version)) {
            // The app name comes from another module's resources. For example, a name "N" and
            // versionName "1.2" give "N  v1.2", with two spaces before the v.
            tv_version_number.setText(getString(com.mic.etoast2.R.string.app_name) + "  v" + version);
        }
    }

    /**
     * 获取当前版本号
     */
    private String getVersion() {
        PackageManager pm = getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only after NameNotFoundException has been logged.
        return "";
    }

    @Override
    protected void myOnClick(View v) {
        switch (v.getId()) {
            case R.id.about_back:
                finish();
                //返回
                break;
            case R.id.about_btn_tel:
                showCallView("010-00000000");
                break;
            case R.id.about_btn_service_line:
                showCallView("4000-000-000");
                //服务专线
                break;
        }
    }

    private void showCallView(String phoneNumber) {
        // 设备无法拨号时不显示
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "123456"));
        // resolveActivity returns null when nothing can handle the dial intent, and the method
        // then returns before any sheet is built.
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, 0);
        boolean isIntent = resolveInfo == null ? false : true;
        if (!isIntent) return;
        setTheme(R.style.ActionSheetStyleiOS7);
        ActionSheet.Builder builder = ActionSheet.createBuilder(this, getSupportFragmentManager());
        builder.setCancelButtonTitle("取消");
        builder.setOtherButtonTitles(phoneNumber);
        builder.setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

            }

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                // The number is read back from the sheet's button title rather than from
                // phoneNumber. Index is ignored because the sheet has exactly one other button.
                String[] otherButtonTitles = actionSheet.getOtherButtonTitles();
                if (otherButtonTitles != null && otherButtonTitles.length > 0) {
                    String phoneStr = otherButtonTitles[0];
                    if (phoneStr.contains("-")) {
                        // replaceAll takes a regex, but "-" is literal there, so "12-34" becomes
                        // "1234".
                        phoneStr = phoneStr.replaceAll("-", "");
                    }
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneStr));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });
        builder.show();
    }
}
