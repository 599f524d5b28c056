package com.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.application.DaowayApplication;
import com.android.bean.SupermarketInfo;
import com.android.bean.User;
import com.android.control.community.CommunityManager;
import com.android.control.tool.MyDownloadListener;
import com.android.control.user.UserManager;
import com.android.data.DB;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stub.server.StubServer;

/**
 * Base of the job tests: the stand-in server on a free port with the BASE_URL and map settings pointed at it,
 * the app's singletons emptied between tests (Robolectric makes a new Application for each test), and helpers that
 * wait for replies, sign in and pick a community through the app's own calls.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** Singletons that keep a Context or a user: emptied so that each test starts as a fresh process. */
    private static final String[] SINGLETONS = {
            "com.android.control.user.UserManager", "com.android.control.order.OrderManager",
            "com.android.control.service.ServiceManager", "com.android.control.category.CategoryManager",
            "com.android.control.community.CommunityManager", "com.android.control.comment.Comment2Manager",
            "com.android.control.verify.VerifyManager", "com.android.control.ExpressManager",
            "com.android.control.CartManager", "com.android.control.ShareManager",
            "com.android.control.tool.LocationWrapper", "com.fentalix.controler.tools.download.DownloadCenter",
            "com.easemob.chatuidemo.EaseUI"};

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> c = Class.forName(name);
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()
                        && (f.getType() == c || f.getType() == SupermarketInfo.class)) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        server = StubServer.start(0, "stubs/server/data.json");
        DaowayApplication.BASE_URL = server.baseUrl();
        DaowayApplication.MAP_API_URL = server.baseUrl();
        DaowayApplication.IM_API_URL = server.baseUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper (replies arrive from download threads) until cond holds; fails after 10 s. */
    protected static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 10 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending requests and delayed posts run for ms milliseconds. */
    protected static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> c) {
        return start(c, new Intent(RuntimeEnvironment.getApplication(), c));
    }

    /** Signs in through UserManager.login, as the login screen does, and waits for the user. */
    protected static User login(String userName, String password) {
        AtomicReference<Object> result = new AtomicReference<>();
        UserManager.getInstance(RuntimeEnvironment.getApplication()).login(userName, password, new UserManager.LoginListener() {
            @Override
            public void onSuccess(User user) {
                result.set(user);
            }

            @Override
            public void onFail(String message) {
                result.set(message);
            }
        });
        waitFor(() -> result.get() != null);
        if (!(result.get() instanceof User)) throw new AssertionError("login failed: " + result.get());
        return (User) result.get();
    }

    /** Enters a community through community/{id}/get_into and stores it, as the location screens do. */
    protected static void selectCommunity(String communityId) {
        AtomicReference<JSONObject> data = new AtomicReference<>();
        CommunityManager cm = CommunityManager.getInstance(RuntimeEnvironment.getApplication());
        cm.loadCommunityInto(communityId, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                data.set(obj.optJSONObject("data"));
            }

            @Override
            public void onFail(String msg) {
                throw new AssertionError("get_into failed: " + msg);
            }
        });
        waitFor(() -> data.get() != null);
        SupermarketInfo info = new Gson().fromJson(data.get().toString(), SupermarketInfo.class);
        cm.setSupermarketInfo(info);
        DB.saveSelectedCommunity(RuntimeEnvironment.getApplication(), new Gson().toJson(info));
    }

    /** The visible texts of an activity's window, joined by " | ". */
    protected static String screen(Activity a) {
        StringBuilder sb = new StringBuilder();
        texts(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append(" | ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** The next activity the given one started (null when none). */
    protected static Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
