/*
 * A download that does not install on completion unless install() asks for it.
 */
package com.fentalix.controler.tools.download;

import android.content.Context;

public class WifiUpdateDownload extends MultiFunDownload {
    public WifiUpdateDownload(Context context, String url) {
        super(context, url);
        setAutoInstall(false);
    }

    public void install() {
        if (isDownloadFinish()) {
            boolean isAutoInstall = isAutoInstall();
            // Auto-install is forced on only for this start call, and the previous setting is
            // restored right after.
            setAutoInstall(true);
            start();
            setAutoInstall(isAutoInstall);
        }
    }

    public void setActivate(boolean autoInstall) {
        setAutoInstall(autoInstall);
    }
}
