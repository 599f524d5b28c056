/*
 * Converts a finished download into an Intent built for the action given at construction, with a
 * boolean "status" extra and, on failure, a "msg" text, then hands it to onParseOver. It calls
 * back directly on the thread that delivered the download result, with no Handler.
 */
package com.android.control.tool;

import android.content.Intent;

import com.fentalix.controler.tools.download.DownloadListener;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.extend.InputStream2String;

import java.io.InputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class MyDownloadListener1 implements DownloadListener {

    private String mAction;

    public MyDownloadListener1(String action) {
        mAction = action;
    }

    public abstract void onParseOver(Intent intent);

    public abstract void onReturnOk(JSONObject obj, Intent intent) throws Exception;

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
        // One Intent per result; each branch fills it and onParseOver receives it at the end.
        Intent intent = new Intent(mAction);
        if (-3 == resultCode) {
            try {
                String jsonStr = new InputStream2String(is).convert();
                JSONTokener jsonTokener = new JSONTokener(jsonStr);
                JSONObject obj = (JSONObject) jsonTokener.nextValue();
                // getString throws if "status" is absent, which lands in the catch with the
                // generic message.
                String status = obj.getString("status");

                if ("ok".equals(status)) {
                    intent.putExtra("status", true);
                    // onReturnOk can add its own extras; an exception it throws is caught below
                    // and flips "status" to false.
                    onReturnOk(obj, intent);
                } else if ("error".equals(status)) {
                    // getString throws when "msg" is missing, giving the generic message instead;
                    // a status other than "ok" or "error" leaves the intent without extras.
                    String msg = obj.getString("msg");
                    intent.putExtra("status", false);
                    intent.putExtra("msg", msg);
                }
            } catch (final Exception e) {
                intent.putExtra("status", false);
                intent.putExtra("msg", "~o~ 出错了");
                e.printStackTrace();
            }
        } else if (-5 == resultCode) {
            intent.putExtra("status", false);
            intent.putExtra("msg", "请检查网络连接！");
            // Only the network failure also carries the raw result code, -5, under "flag".
            intent.putExtra("flag", resultCode);
        } else if (-4 == resultCode) {
            intent.putExtra("status", false);
            intent.putExtra("msg", "服务器更新中，请稍候重试~");
        }
        // Reached after every branch, including unknown result codes, which deliver an Intent with
        // no extras.
        onParseOver(intent);
    }
}
