/*
 * A settings screen that routes taps to account, address, password, notification, web-page,
 * store-rating, about and logout actions, and that shows and clears cached file sizes. Cache
 * handling uses two AsyncTasks. MyReadCacheTask sums the bytes under the ImageLoader cache
 * directory and Path.MAIN_PATH + "cache" with the recursive getFileSize, then shows the total
 * through FormetFileSize. MyClearCacheTask clears the ImageLoader disk cache and deletes the
 * top-level entries of Path.getCachePath, then starts a fresh read. Both tasks update the
 * activity's views from onPostExecute on the UI thread, and a RESULT_OK from the profile screen
 * (request code 300) is passed back to this activity's caller.
 */
package com.android.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.control.Path;
import com.android.control.community.CommunityManager;
import com.android.control.tool.Util;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyAlertDialog;
import com.android.view.MyProgressBarDialog;
import com.android.view.MyToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.DecimalFormat;

public class SettingActivity extends MyBaseActivity {

    /**
     * Shown by clearDiscCache before the clear task starts; the task cancels it when it finishes
     * or is cancelled.
     */
    private MyProgressBarDialog mProgressBarDialog;
    private TextView tvCache;
    /**
     * Spinner next to the cache size, visible only while MyReadCacheTask runs.
     */
    private ProgressBar mClearPb;

    private void readCacheSize() {
        // The "" argument is ignored by doInBackground; a new task is needed for each read because
        // an AsyncTask executes only once.
        new MyReadCacheTask(this).execute("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 300 comes only from the profile row. A RESULT_OK there also closes this screen with
        // RESULT_OK.
        if (requestCode == 300 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void myOnClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.setting_back:
                finish();
                break;
            case R.id.setting_layout_me_info:
                // Rows that need an account return early when checkIsLogin fails, so nothing is
                // started.
                if (!checkIsLogin()) {
                    return;
                }
                intent = new Intent(this, ShopkeeperInfoActivity.class);
                startActivityForResult(intent, 300);
                break;
            case R.id.setting_layout_address_common:
                if (!checkIsLogin()) {
                    return;
                }
                intent = new Intent();
                intent.setClass(SettingActivity.this, AddressListActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_layout_modify_psw:
                if (!checkIsLogin()) {
                    return;
                }
                intent = new Intent(this, ModifyPasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_layout_set_notice:
                SettingActivity.this.startAppSettings();
                break;
            case R.id.setting_layout_clear:
                final MyAlertDialog dialog = new MyAlertDialog(this);
                dialog.setTitle("确认清除缓存图片?");
                dialog.setNegativeButton("取消", null);
                // Confirming dismisses the dialog first and then starts the clear task.
                dialog.setPositiveButton("确定", view1 -> {
                    dialog.dismiss();
                    clearDiscCache();
                });
                break;
            case R.id.setting_layout_feedback:
                intent = new Intent(this, BannerWebviewActivity.class);
                intent.putExtra("url", "http://www.app-host.example/app/complaints/feedback.html");
                startActivity(intent);
                break;
            case R.id.setting_layout_help:
                intent = new Intent(this, BannerWebviewActivity.class);
                intent.putExtra("url", "http://www.app-host.example/app/help/index.html");
                startActivity(intent);
                break;
            case R.id.setting_layout_wx:
                intent = new Intent(this, FavoriteWeChatActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_layout_comment_we:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                // The store intent is started only when checkHasApp accepts it, so a device
                // without a handler for the market URI ignores the tap.
                if (checkHasApp(intent)) {
                    startActivity(intent);
                }
                break;
            case R.id.setting_layout_privacy_policy:
                intent = new Intent();
                intent.setClass(this, BannerWebviewActivity.class);
                intent.putExtra("url", "https://www.app-host.example/app/privacy_policy.html");
                startActivity(intent);
                break;
            case R.id.setting_layout_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.setting_btn_logout:
                showLogoutDialog();
                break;
        }
    }

    @Override
    protected String currentActivityName() {
        return SettingActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        findViewById(R.id.setting_back).setOnClickListener(this);
        findViewById(R.id.setting_layout_me_info).setOnClickListener(this);
        findViewById(R.id.setting_layout_address_common).setOnClickListener(this);
        findViewById(R.id.setting_layout_modify_psw).setOnClickListener(this);
        findViewById(R.id.setting_layout_clear).setOnClickListener(this);
        findViewById(R.id.setting_layout_set_notice).setOnClickListener(this);
        findViewById(R.id.setting_layout_feedback).setOnClickListener(this);
        findViewById(R.id.setting_layout_help).setOnClickListener(this);
        findViewById(R.id.setting_layout_comment_we).setOnClickListener(this);
        findViewById(R.id.setting_layout_wx).setOnClickListener(this);
        findViewById(R.id.setting_layout_privacy_policy).setOnClickListener(this);
        findViewById(R.id.setting_layout_about).setOnClickListener(this);
        Button logoutButton = (Button) findViewById(R.id.setting_btn_logout);

        // The logout button gets a listener and becomes visible only when this check passes;
        // otherwise it is removed from the layout.
        if (checkIsLogin(false)) {
            logoutButton.setOnClickListener(this);
            logoutButton.setVisibility(View.VISIBLE);
        } else {
            logoutButton.setVisibility(View.GONE);
        }

        tvCache = (TextView) findViewById(R.id.setting_layout_clear_tv);
        mClearPb = (ProgressBar) findViewById(R.id.setting_clear_progressBar);
        // The dialog must exist before any clear task runs, and the cache size is read again each
        // time the activity is created.
        mProgressBarDialog = new MyProgressBarDialog(this);
        readCacheSize();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void clearDiscCache() {
        // The dialog is shown before execute so the task's onPostExecute or onCancelled has
        // something to cancel.
        mProgressBarDialog.show();
        new MyClearCacheTask(this).execute("");
    }

    private void showLogoutDialog() {
        final MyAlertDialog dialog = new MyAlertDialog(this);
        dialog.setTitle("确定要退出登录吗？");
        dialog.setNegativeButton("取消", null);
        dialog.setPositiveButton("确定", view -> {
            // Logs out, marks the home data for refresh and clears loginTOF. The result, toast and
            // finish then follow 500 ms later on the main thread.
            UserManager.getInstance(this).logout();
            CommunityManager.getInstance(this).setRefreshHomeData(true);
            loginTOF = false;
            new Handler().postDelayed(() -> {
                setResult(RESULT_OK);
                dialog.dismiss();
                MyToast.showToast(this, "退出登录成功");
                finish();
            }, 500);
        });
    }

    /**
     * Non-static inner class, so onPostExecute can reach mProgressBarDialog and readCacheSize on
     * the activity.
     */
    private class MyClearCacheTask extends AsyncTask<String, Integer, Boolean> {
        private Context context;

        private MyClearCacheTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                ImageLoader.getInstance().clearDiskCache();
                File cache = new File(Path.getCachePath(context));
                File[] files = cache.listFiles();
                // listFiles returns null when the path is not a readable directory, in which case
                // nothing is deleted. Only direct entries are passed to File.delete, which removes
                // plain files and empty directories, and its boolean result is not checked.
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            } catch (Exception e) {
                // Any exception from either clearing step makes the task report failure.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (mProgressBarDialog != null) {
                mProgressBarDialog.cancel();
            }

            if (success) {
                MyToast.showToast(SettingActivity.this, "清除成功");
                // After a successful clear the size is read again so the label reflects what
                // remains.
                readCacheSize();
            } else {
                MyToast.showToast(SettingActivity.this, "清除失败");
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mProgressBarDialog != null) {
                mProgressBarDialog.cancel();
            }
        }
    }

    /**
     * Sums file lengths depth-first. A null argument, a plain file or an unlistable directory
     * contributes 0; for example, a directory holding a 100-byte file and a subdirectory with a
     * 50-byte file yields 150.
     */
    public long getFileSize(File f) {
        long size = 0;
        if (f != null) {
            File flist[] = f.listFiles();
            if (flist != null) {
                for (File fi : flist) {
                    if (fi.isDirectory()) {
                        size = size + getFileSize(fi);
                    } else {
                        size = size + fi.length();
                    }
                }
            }
        }
        return size;
    }

    /**
     * Thresholds are powers of 1024: 1024, 1048576 (1024²) and 1073741824 (1024³). For example,
     * 1536 bytes falls in the second branch and becomes df's rendering of 1.5 followed by "K",
     * while 500 bytes stays in bytes with a "B" suffix.
     */
    public String FormetFileSize(long fileS) {
        DecimalFormat df = Util.getDecimalFormat();
        String fileSizeString = "";
        if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) fileS / 1024) + "K";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format((double) fileS / 1048576) + "M";
        } else {
            fileSizeString = df.format((double) fileS / 1073741824) + "G";
        }
        return fileSizeString;
    }

    private class MyReadCacheTask extends AsyncTask<String, Integer, Long> {
        private Context context;

        private MyReadCacheTask(Context context) {
            this.context = context;
        }

        @Override
        protected Long doInBackground(String... strings) {
            try {
                // The two directories are measured separately and added together.
                File f = new File(Path.getImageLoaderCachePath(context));
                long fileSize = getFileSize(f);
                File f2 = new File(Path.MAIN_PATH + "cache");
                long size2 = getFileSize(f2);
                return fileSize + size2;
            } catch (Exception e) {
                // On any exception the stack trace is printed and the fall-through returns 0, so
                // the label shows a zero size.
                e.printStackTrace();
            }
            return 0L;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mClearPb != null) {
                mClearPb.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(Long aLong) {
            super.onPostExecute(aLong);
            // The null checks cover a task finishing before the views are assigned.
            if (mClearPb != null) {
                mClearPb.setVisibility(View.GONE);
            }
            if (tvCache != null) {
                tvCache.setText(FormetFileSize(aLong));
            }
        }
    }
}
