/*
 * Turns a finished download into a callback. A JSON reply is judged by its numeric "status", and
 * transport result codes map to fixed messages. Every callback is posted to the main looper
 * through the application context, so subclasses handle onSuccess and onFail on the UI thread.
 * Start, refresh and pause events are ignored.
 */
package com.android.control.tool;

import android.os.Handler;

import com.android.application.DaowayApplication;
import com.fentalix.controler.tools.download.DownloadListener;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.extend.InputStream2String;

import java.io.InputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class MyBaiduApiDownloadListener implements DownloadListener {

    public abstract void onSuccess(JSONObject obj);

    public abstract void onFail(String msg);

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
        // Only -3 carries a body to parse; -5 and -4 get fixed messages, and any other code
        // produces no callback at all.
        if (-3 == resultCode) {
            try {
                String jsonStr = new InputStream2String(is).convert();
                JSONTokener jsonTokener = new JSONTokener(jsonStr);
                // A reply whose top level isn't a JSON object fails this cast and ends in the
                // catch branch.
                final JSONObject obj = (JSONObject) jsonTokener.nextValue();

                // optInt yields 0 when "status" is missing or not numeric, so such a reply also
                // counts as success.
                if (obj.optInt("status") == 0) {
                    new Handler(DaowayApplication.getContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            onSuccess(obj);
                        }
                    });
                } else {
                    new Handler(DaowayApplication.getContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // A non-zero status reports failure with an empty message.
                            onFail("");
                        }
                    });
                }
            } catch (final Exception e) {
                new Handler(DaowayApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Stream, parse and cast errors all surface as this one generic message.
                        onFail("~o~ 出错了");
                    }
                });
                e.printStackTrace();
            }
        } else if (-5 == resultCode) {
            new Handler(DaowayApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onFail("请检查网络连接！");
                }
            });
        } else if (-4 == resultCode) {
            new Handler(DaowayApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onFail("服务器更新中，请稍候重试~");
                }
            });
        }
    }
}
