/*
 * Keeps one DownloadTask for an APK and receives that task's callbacks itself. The task's id is
 * the URL, and its path is the download folder plus the URL's file name. On a successful run,
 * start() is called twice: first by the caller, which queues the task with DownloadCenter, and
 * then by onDownloadOver after status -3 sets downloadFinish, when it opens the installer if
 * autoInstall is set.
 */
package com.fentalix.controler.tools.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.fentalix.controler.tools.protocol_rw.RootFolderSelector;

import java.io.File;
import java.io.InputStream;

/**
 * Downloads an apk from url into the download folder; start() installs it once it is there and
 * auto install is on.
 */
public class MultiFunDownload implements DownloadListener {
    private Context context;
    private DownloadTask task = new DownloadTask();
    private boolean autoInstall;
    private boolean downloadFinish;

    public MultiFunDownload(Context context, String url) {
        // The application context is kept so this object does not hold an Activity; the installer
        // Intent therefore needs NEW_TASK.
        this.context = context.getApplicationContext();
        task.mUrl = url;
        task.mId = url;
        task.mPath = new RootFolderSelector().getDownloadFolder(context) + url.substring(url.lastIndexOf('/'));
    }

    public void start() {
        // Until a download has finished, every call hands the task to DownloadCenter again.
        if (!downloadFinish) {
            DownloadCenter.getInstance(context).start(task, this);
        } else if (autoInstall) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // From Android 7 the installer gets the file through the app's FileProvider.
            File file = new File(task.mPath);
            intent.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider", file) : Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        }
    }

    public boolean isDownloadFinish() {
        return downloadFinish;
    }

    public boolean isAutoInstall() {
        return autoInstall;
    }

    public void setAutoInstall(boolean autoInstall) {
        this.autoInstall = autoInstall;
    }

    @Override
    public void onDownloadOver(int status, DownloadTask task, InputStream is) {
        // Any other status leaves downloadFinish false, so a later start() downloads again.
        if (status == -3) {
            downloadFinish = true;
            start();
        }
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
}
