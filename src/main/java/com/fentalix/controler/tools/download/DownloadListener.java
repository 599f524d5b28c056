/*
 * Implemented by whoever starts a task; because the callbacks come on the download thread,
 * implementations must pass any UI work to the main thread.
 */
package com.fentalix.controler.tools.download;

import java.io.InputStream;

/**
 * Callbacks of a DownloadTask, called on its download thread. onDownloadOver gets -3 with the body on
 * success, -4 for HTTP 5xx, -5 for HTTP 4xx or no connection, -6 before a retry, -7 when cancelled.
 */
public interface DownloadListener {
    void onDownloadStart(DownloadTask task);

    void onDownloadRefresh(DownloadTask task, int progress);

    void onDownloadPause(DownloadTask task);

    void onDownloadOver(int status, DownloadTask task, InputStream is);
}
