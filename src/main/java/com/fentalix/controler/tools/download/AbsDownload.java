/*
 * Base thread for one HTTP exchange: getConn() opens the connection, writes any body and reads the
 * status, and save() moves the response body into a file or memory. The connection is kept in a
 * field that save() reads for the content length and runOver() disconnects, so getConn() must run
 * before either of them. Cancellation is by Thread.interrupt, which is checked before connecting
 * and after each read.
 */
package com.fentalix.controler.tools.download;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * A thread that runs one DownloadTask: getConn() sends the request, save() takes the body.
 */
public abstract class AbsDownload extends Thread {
    protected Context context;
    protected DownloadTask downloadTask;
    protected DownloadListener downloadListener;
    protected RunOverListener runOverListener;
    /** file the body is saved to, null for a simple task */
    protected String downloadPath;
    protected boolean isRunning;
    private HttpURLConnection conn;

    public AbsDownload(Context context, DownloadTask downloadTask, DownloadListener downloadListener, RunOverListener runOverListener) {
        this.context = context;
        this.downloadTask = downloadTask;
        this.downloadListener = downloadListener;
        this.runOverListener = runOverListener;
        // A simple task gets no path, so its body stays in memory.
        this.downloadPath = downloadTask.mIsSimple ? null : downloadTask.mPath;
        this.isRunning = true;
    }

    /**
     * Sends the task's request and reads the response head; null when the task has no URL. The verb is
     * task.requestMethod, else requestParams' one, else POST when either post flag is set or a file is
     * added, else GET.
     */
    protected HttpURLConnection getConn() throws Exception {
        // The interrupt flag is only read here, not cleared, so later checks still see it.
        if (isInterrupted()) {
            throw new InterruptedException();
        }
        if (TextUtils.isEmpty(downloadTask.mUrl)) {
            return null;
        }
        RequestParams params = downloadTask.requestParams;
        String method = downloadTask.requestMethod;
        // Example: with no task method and a params method of "PUT", the verb is PUT; with both
        // null and a file added, it is POST.
        if (method == null && params != null) {
            method = params.requestMethod;
        }
        if (method == null) {
            method = downloadTask.isPost || (params != null && (params.post || params.hasFile)) ? "POST" : "GET";
        }
        conn = (HttpURLConnection) new URL(downloadTask.mUrl).openConnection();
        // 15 s to connect and 30 s between reads; a stall past either throws
        // SocketTimeoutException out of getConn or save.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod(method);
        DownloadCenter center = DownloadCenter.getInstance(context);
        // A task's own cookie store wins over the center's default.
        String cookiePath = downloadTask.cookiePath != null ? downloadTask.cookiePath : center.cookiePath;
        // Status 2 sends the stored cookie only if one exists.
        if (downloadTask.cookieStatus == 2 && cookiePath != null && center.getCookie(cookiePath) != null) {
            conn.setRequestProperty("Cookie", center.getCookie(cookiePath));
        }
        // GET and DELETE never carry a body, even when params are set.
        if (params != null && !"GET".equals(method) && !"DELETE".equals(method)) {
            writeBody(params);
        }
        // Reading the status makes the request happen and fills the header fields used below; the
        // code itself is not checked here.
        conn.getResponseCode();
        if (downloadTask.cookieStatus == 1 && cookiePath != null) {
            // keeps the name=value part of every Set-Cookie, joined by "; "
            StringBuilder cookie = new StringBuilder();
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    for (String value : header.getValue()) {
                        // Example: "a=1; Path=/" and "b=2; HttpOnly" are stored as "a=1; b=2",
                        // replacing whatever value was stored before.
                        cookie.append(cookie.length() > 0 ? "; " : "").append(value.split(";", 2)[0].trim());
                    }
                }
            }
            // A response with no Set-Cookie leaves the old stored cookie in place.
            if (cookie.length() > 0) {
                center.saveCookie(cookiePath, cookie.toString());
            }
        }
        return conn;
    }

    /** queryString as the raw body, multipart/form-data when a file is added, else a url-encoded form */
    private void writeBody(RequestParams params) throws IOException {
        // The body is built in memory first so its exact length is known for fixed-length
        // streaming; an added file is held whole in memory.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (params.queryString != null) {
            // Without a contentType, no Content-Type header is set for the raw body.
            if (params.contentType != null) {
                conn.setRequestProperty("Content-Type", params.contentType);
            }
            body.write(params.queryString.getBytes("UTF-8"));
        } else if (params.hasFile) {
            String boundary = "----" + System.currentTimeMillis();
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Each part is a boundary line, its Content-Disposition, a blank line, the value and a
            // closing CRLF; file parts also add a filename and an octet-stream type.
            for (Object[] param : params.bodyParams) {
                String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param[0] + "\"";
                if (param[1] instanceof File) {
                    File file = (File) param[1];
                    body.write((head + "; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                    InputStream in = new FileInputStream(file);
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        body.write(buffer, 0, length);
                    }
                    in.close();
                } else {
                    // A null value becomes an empty part.
                    body.write((head + "\r\n\r\n" + (param[1] == null ? "" : param[1])).getBytes("UTF-8"));
                }
                body.write("\r\n".getBytes("UTF-8"));
            }
            body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        } else {
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            StringBuilder form = new StringBuilder();
            for (Object[] param : params.bodyParams) {
                // Names and values are cast to String; a File cannot reach this branch because
                // adding one sets hasFile.
                form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode((String) param[0], "UTF-8"))
                        .append('=').append(param[1] == null ? "" : URLEncoder.encode((String) param[1], "UTF-8"));
            }
            body.write(form.toString().getBytes("UTF-8"));
        }
        conn.setDoOutput(true);
        // Must come before getOutputStream; it sends a Content-Length instead of using chunked
        // mode.
        conn.setFixedLengthStreamingMode(body.size());
        OutputStream out = conn.getOutputStream();
        body.writeTo(out);
        out.close();
    }

    /**
     * Copies the body into file (reporting progress in percent) and returns null, or, without a file,
     * returns the whole body as a stream. Throws InterruptedException once the thread is cancelled.
     */
    protected InputStream save(InputStream is, File file, boolean closeInput, boolean append) throws Exception {
        OutputStream out = file != null ? new FileOutputStream(file, append) : new ByteArrayOutputStream();
        try {
            // This is -1 when the server sends no length, which turns progress reporting off.
            int total = conn.getContentLength();
            long done = 0;
            byte[] buffer = new byte[8192];
            while (true) {
                int length = is.read(buffer);
                // Checked after every read, so a cancel takes effect once the current read
                // returns.
                if (isInterrupted()) {
                    throw new InterruptedException();
                }
                if (length == -1) {
                    break;
                }
                out.write(buffer, 0, length);
                done += length;
                // Example: 4096 of 16384 bytes gives 25; the long arithmetic keeps done * 100 from
                // overflowing an int.
                if (file != null && total > 0) {
                    downloadListener.onDownloadRefresh(downloadTask, (int) (done * 100 / total));
                }
            }
        } finally {
            // Closing in finally also runs on a cancel or an error, which leaves a partial file
            // behind.
            out.close();
            if (closeInput) {
                is.close();
            }
        }
        // Without a file, the whole body is copied out of memory and handed back as a new stream.
        return file != null ? null : new ByteArrayInputStream(((ByteArrayOutputStream) out).toByteArray());
    }

    /**
     * Ends one attempt (status as given to the listener): frees the connection; only -6 (a retry
     * follows) keeps the thread running.
     */
    protected void runOver(int status) {
        // Any status other than -6 marks the thread as stopped.
        isRunning = status == -6;
        if (conn != null) {
            conn.disconnect();
        }
    }
}
