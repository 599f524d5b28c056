/*
 * Runs one download of the app's new APK each time the service is started. onStartCommand builds
 * the URL, derives the local file and passes both to UserManager.downloadFile. The download
 * listener's completion callback is moved to the main thread through handler, where it either
 * opens the package installer on the file or shows a failure toast, and then stops the service for
 * that start id.
 */
package com.android.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.android.application.DaowayApplication;
import com.android.control.Path;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.view.MyToast;
import com.fentalix.controler.tools.download.DownloadListener;
import com.fentalix.controler.tools.download.DownloadTask;

import java.io.File;
import java.io.InputStream;

/**
 * Downloads the new version's APK (BASE_URL + the upgrade_apk_path setting) into the download
 * folder with UserManager.downloadFile, opens the installer on it and stops.
 */
public class UpdataService extends Service {
    /**
     * Bound to the main looper so that the toast and startActivity always run on the UI thread,
     * whatever thread delivers the download callback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String url = DaowayApplication.BASE_URL + getString(R.string.upgrade_apk_path);
        // The file name is the text after the URL's last '/': "…/apk/app.apk" gives "app.apk". A
        // URL without '/' gives -1 + 1 = 0, so the whole URL becomes the name.
        final File file = new File(Path.getDownloadFile(), url.substring(url.lastIndexOf('/') + 1));
        MyToast.showToast(this, "正在下载新版本");
        UserManager.getInstance(this).downloadFile(file.getPath(), url, new DownloadListener() {
            @Override
            public void onDownloadOver(final int status, DownloadTask task, InputStream is) {
                // -6: a retry follows
                if (status == -6) {
                    // The service is not stopped here, so it stays alive for the callback that
                    // follows.
                    return;
                }
                handler.post(() -> {
                    // Only -3 leads to the installer; any other status except -6 ends in the
                    // failure toast.
                    if (status == -3) {
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        // From Android 7 the installer gets the file through the app's FileProvider.
                        install.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(UpdataService.this,
                                getPackageName() + ".fileprovider", file) : Uri.fromFile(file), "application/vnd.android.package-archive");
                        // NEW_TASK is needed because a Service, not an Activity, starts the
                        // installer; the read grant lets the installer open the content URI.
                        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(install);
                    } else {
                        MyToast.showToast(UpdataService.this, "新版本下载失败");
                    }
                    // stopSelf(startId) only stops the service if no later start command has
                    // arrived, so a newer download keeps it running.
                    stopSelf(startId);
                });
            }

            @Override
            public void onDownloadStart(DownloadTask task) {
            }

            @Override
            public void onDownloadRefresh(DownloadTask task, int progress) {
            }

            @Override
            public void onDownloadPause(DownloadTask task) {
            }
        });
        // If the process is killed, the system does not restart the service, and the download is
        // not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
