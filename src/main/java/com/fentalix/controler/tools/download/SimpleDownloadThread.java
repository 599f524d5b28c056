/*
 * Runs one HTTP download on its own thread and reports the outcome as a negative status code,
 * retrying failed attempts up to the task's limit. Each loop pass may create the target file, then
 * opens a connection, checks the response code and hands the stream to save. The finally block
 * runs after every pass, including retries and early returns, and reports the status to both
 * listeners.
 */
package com.fentalix.controler.tools.download;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;

class SimpleDownloadThread extends AbsDownload {
    /**
     * Counts failed attempts across loop passes. It starts at 0 and is compared with the task's
     * retryTime.
     */
    private int curRetryTime;

    public SimpleDownloadThread(Context context, DownloadTask downloadTask, DownloadListener downloadListener, RunOverListener runOverListener) {
        super(context, downloadTask, downloadListener, runOverListener);
        curRetryTime = 0;
    }

    @Override
    public void run() {
        Exception exception = null;
        File file = null;
        // The status stays -3 only when save returns without throwing, and -3 is the one status
        // for which the finally block keeps the file.
        int status = -3;
        while (true) {
            InputStream save = null;
            try {
                if (!(this.downloadPath == null || "".equals(this.downloadPath.trim()))) {
                    // Locking on the DownloadFile class object serializes file creation among all
                    // threads that lock the same object.
                    synchronized (DownloadFile.class) {
                        file = DownloadFile.create(this.downloadPath);
                    }
                }
                HttpURLConnection conn = getConn();
                if (conn == null) {
                    status = -5;
                    this.runOverListener.onRunOver(this);
                    return;
                }
                int errorCode = conn.getResponseCode();
                // Server errors (500 and up) give -4 and client errors (400 to 499) give -5,
                // neither with a retry. Any lower code falls through to reading the body.
                if (errorCode >= 500) {
                    status = -4;
                    this.runOverListener.onRunOver(this);
                    return;
                }
                if (errorCode >= 400) {
                    status = -5;
                    this.runOverListener.onRunOver(this);
                    return;
                }
                InputStream is = conn.getInputStream();
                this.downloadListener.onDownloadStart(this.downloadTask);
                save = save(is, file, true, false);
                break;
            } catch (InterruptedException e) {
                exception = e;
                // An interruption stops the loop at once with -7 and is never retried.
                status = -7;
                e.printStackTrace();
                break;
            } catch (Exception e) {
                exception = e;
                // retry after a short pause until the task's retry limit is reached
                this.curRetryTime++;
                // With retryTime 3, the first two failures each sleep 500 ms and retry with status
                // -6, and the third failure ends with -5.
                if (this.curRetryTime < this.downloadTask.retryTime) {
                    status = -6;
                    SystemClock.sleep(500);
                    continue;
                }
                status = -5;
                exception.printStackTrace();
                break;
            } finally {
                // an empty file counts as a failed download
                if (file != null && file.length() == 0) {
                    status = -5;
                }
                if (status != -3 && file != null) {
                    file.delete();
                }
                runOver(status);
                this.downloadTask.throwable = exception;
                this.downloadListener.onDownloadOver(status, this.downloadTask, save);
            }
        }
        this.isRunning = false;
        this.runOverListener.onRunOver(this);
    }
}
