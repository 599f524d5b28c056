/*
 * Exercises DownloadCenter end to end against a real HTTP server on a loopback port, started fresh
 * for each test. The server records each request's method, raw query, URL-decoded body and Cookie
 * header in seen, and picks its status and reply from the path. Each step therefore sends one
 * DownloadTask, then checks both the listener outcome that run returns and what the server
 * received. run blocks the test thread by polling for a result while draining the Robolectric main
 * looper, so callbacks posted there get a chance to run. Steps within a test depend on order: the
 * cookie captured from /login is what the following request must send.
 */
package com.fentalix.controler.tools.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.control.tool.MyDownloadListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** DownloadCenter against a loopback server, with MyDownloadListener turning outcomes into callbacks. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCenterTest {
    private HttpServer server;
    private String base;
    /** what the server saw last: "METHOD query body cookie" */
    private volatile String seen;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, so repeated runs don't clash; base is then built
        // from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context serves every path; handle branches on the path itself.
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Delay 0 closes at once without waiting for open exchanges, freeing the port before the
        // next test.
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The whole body is read before replying; a GET gives an empty body, which shows as an
        // empty field between two spaces in seen.
        for (int b; (b = in.read()) != -1; ) body.write(b);
        // Example: a GET to /echo?a=1&b=x with no cookie gives "GET a=1&b=x  null": empty body,
        // and getFirst returns null when no Cookie header arrived; a request with no query
        // likewise shows "null" there.
        seen = ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
                + URLDecoder.decode(body.toString("UTF-8"), "UTF-8") + " " + ex.getRequestHeaders().getFirst("Cookie");
        String path = ex.getRequestURI().getPath();
        // /e404 and /e500 answer with those statuses; every other path answers 200.
        int code = path.equals("/e404") ? 404 : path.equals("/e500") ? 500 : 200;
        // /text sends a body that is not JSON and /error a JSON error whose msg is "bad"; all else
        // gets {"status":"ok"}.
        String reply = path.equals("/text") ? "not json" : path.equals("/error") ? "{\"status\":\"error\",\"msg\":\"bad\"}" : "{\"status\":\"ok\"}";
        if (path.equals("/login")) {
            // Two Set-Cookie headers carrying attributes, so the test can check that both
            // name=value pairs are captured.
            ex.getResponseHeaders().put("Set-Cookie", Arrays.asList("JSESSIONID=s1; Path=/", "token=t1; HttpOnly"));
        }
        byte[] bytes = reply.getBytes("UTF-8");
        // The length is the byte count, not the string length, because UTF-8 can take several
        // bytes per character.
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Runs the task and returns what reached the listener. */
    private String run(DownloadTask task) throws InterruptedException {
        // An AtomicReference, because the callback may set the result on a thread other than the
        // polling one.
        final AtomicReference<String> result = new AtomicReference<>();
        task.mIsSimple = true;
        DownloadCenter.getInstance(RuntimeEnvironment.getApplication()).start(task, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                result.set("ok " + obj.optString("status"));
            }

            @Override
            public void onFail(String msg) {
                result.set("fail " + msg);
            }

            @Override
            public void onFail(String msg, String type) {
                result.set(type + " " + msg);
            }
        });
        // Waits at most 500 × 10 ms = 5 s; each pass drains the paused main looper so posted
        // callbacks run. If no callback arrives in time, the method returns null.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    private DownloadTask task(String path) {
        DownloadTask task = new DownloadTask();
        task.mUrl = base + path;
        return task;
    }

    @Test
    public void requestsCarryParametersAndSessionCookie() throws Exception {
        assertEquals("ok ok", run(task("/echo?a=1&b=x")));
        assertEquals("GET a=1&b=x  null", seen);

        DownloadTask post = task("/echo");
        post.isPost = true;
        post.requestParams = new RequestParams();
        // The value has a space and non-ASCII text; the server URL-decodes the body, so the
        // expected line matches only if the encoding round-trips as UTF-8.
        post.requestParams.addBodyParameter("name", "张 三");
        post.requestParams.addBodyParameter("n", "2");
        assertEquals("ok ok", run(post));
        assertEquals("POST null name=张 三&n=2 null", seen);

        DownloadTask login = task("/login");
        login.cookieStatus = 1;
        DownloadCenter.getInstance(RuntimeEnvironment.getApplication()).setCookiePath("testcookie");
        run(login);
        String cookie = DownloadCenter.getCookie();
        // Checked as a set of "; "-separated parts, so the order of the two cookies doesn't
        // matter; on failure the message shows the whole string.
        assertTrue(cookie, Arrays.asList(cookie.split("; ")).containsAll(Arrays.asList("JSESSIONID=s1", "token=t1")));
        DownloadTask next = task("/echo");
        // With cookieStatus 2 the stored cookie must be sent; seen has to end with exactly that
        // string.
        next.cookieStatus = 2;
        run(next);
        assertEquals("GET null  " + cookie, seen);
    }

    @Test
    public void failuresReachListener() throws Exception {
        // 404 and 500 must yield different onFail texts, and a 200 reply that is not JSON yields a
        // third.
        assertEquals("fail 请检查网络连接！", run(task("/e404")));
        assertEquals("fail 服务器更新中，请稍候重试~", run(task("/e500")));
        assertEquals("fail 请检查网络连接", run(task("/text")));
        // "error bad" can only come from onFail(msg, type) with type "error" and msg "bad"; the
        // one-argument onFail would prefix "fail".
        assertEquals("error bad", run(task("/error")));
    }
}
