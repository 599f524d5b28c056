/*
 * Lets DownloadCenter drop a thread from its running list when it ends.
 */
package com.fentalix.controler.tools.download;

/**
 * Told when a download thread has finished.
 */
public interface RunOverListener {
    void onRunOver(AbsDownload download);
}
