package com.android.control.tool;

import android.os.Handler;

import com.android.application.DaowayApplication;
import com.fentalix.controler.tools.download.DownloadListener;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.extend.InputStream2String;

import java.io.InputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Base callback for responses whose "status" field is the string "ok", "success" or "error";
 * results are posted to the main thread.
 */
public abstract class MyDownloadListener implements DownloadListener {

    /**
     * 需要继承，做自己的处理
     *
     * @param obj
     */
    public abstract void onSuccess(JSONObject obj);

    /**
     * Called for a server "error" status, given as the second argument; the default ignores it.
     */
    public void onFail(String msg, String response) {
        onFail(msg);
    }

    /**
     * 需要继承，做自己的处理
     *
     * @param msg
     */
    public abstract void onFail(String msg);

    /**
     * Default ignores reconnectServer; the parser passes false for network or parse failures.
     */
    public void onFail(String msg, boolean reconnectServer) {
        onFail(msg);
    }


    @Override
    public void onDownloadStart(DownloadTask task) {

    }

    @Override
    public void onDownloadRefresh(DownloadTask task, int step) {

    }

    @Override
    public void onDownloadOver(int resultCode, DownloadTask task, InputStream is) {
        parse(resultCode, is);
    }

    @Override
    public void onDownloadPause(DownloadTask task) {

    }

    /**
     * 解析数据
     *
     * @param resultCode
     * @param is
     */
    private void parse(int resultCode, InputStream is) {
        if (-3 == resultCode) {
            try {
                String jsonStr = new InputStream2String(is).convert();
                JSONTokener jsonTokener = new JSONTokener(jsonStr);
                final JSONObject obj = (JSONObject) jsonTokener.nextValue();

                String status = obj.optString("status");
                // Any other status value, including a missing one, gives no callback at all.
                if ("ok".equals(status) || "success".equals(status)) {
                    new Handler(DaowayApplication.getContext().getMainLooper()).post(() -> onSuccess(obj));
                } else if ("error".equals(status)) {
                    // Server "error" passes the server's "msg" field (empty if absent) and the
                    // status "error" to the two-string overload.
                    new Handler(DaowayApplication.getContext().getMainLooper()).post(() -> onFail(obj.optString("msg"), status));
                }
            } catch (final Exception e) {
                // Parse failures, including a non-object body, are reported like a network
                // problem.
                new Handler(DaowayApplication.getContext().getMainLooper()).post(() -> onFail("请检查网络连接", false));
                e.printStackTrace();
            }
        } else if (-5 == resultCode) {
            new Handler(DaowayApplication.getContext().getMainLooper()).post(() -> onFail("请检查网络连接！", false));
        } else if (-4 == resultCode) {
            new Handler(DaowayApplication.getContext().getMainLooper()).post(() -> onFail("服务器更新中，请稍候重试~", false));
        }
    }
}
