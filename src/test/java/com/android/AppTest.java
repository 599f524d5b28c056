/*
 * Shared base for Robolectric tests that drive the real app against an in-process StubServer.
 * Before each test it nulls the static instance fields of the app's singletons and clears the chat
 * SDK and FileProvider state that outlives the Application. It then starts the server and points
 * the app's URLs at it, and after the test it stops the server. The helpers pump the main looper
 * (waitFor, idle, until), and sign in and choose a community through the app's own managers. They
 * also read visible text from windows and dialogs and tap as a user would. The BuyActivity booking
 * steps start each child screen by hand and feed its result back.
 */
package com.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.android.activity.BuyActivity;
import com.android.activity.GuestOrderActivity;
import com.android.activity.SelectBuyTimeActivity;
import com.android.activity.SelectDstLocationActivity;
import com.android.application.DaowayApplication;
import com.android.bean.SupermarketInfo;
import com.android.bean.User;
import com.android.control.community.CommunityManager;
import com.android.control.tool.MyDownloadListener;
import com.android.control.user.UserManager;
import com.android.control.tool.Util;
import com.android.daojia.R;
import com.android.data.DB;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.google.gson.Gson;
import com.hyphenate.chat.EMChatManager;
import com.hyphenate.chat.EMClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stub.server.StubServer;

/**
 * Base of the job tests: the stand-in server on a free port with the BASE_URL and map settings pointed at it,
 * the app's singletons and the stand-ins' state emptied between tests (Robolectric makes a new Application for each
 * test), and helpers that wait for replies, sign in and pick a community through the app's own calls, read and tap
 * what a screen or dialog shows, and place an order through BuyActivity's pickers.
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

    /**
     * Set fresh in startServer and stopped in stopServer; send builds its URLs from it, so it is
     * only usable inside a test.
     */
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // Only static, non-final object fields whose type is the class itself (the cached
        // instance) or SupermarketInfo are reset. The next getInstance therefore builds a new
        // object bound to this test's Application, while constants and other statics stay as they
        // are.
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
        freshStandIns();
        // The URLs are assigned only after the server has started, because baseUrl comes from it;
        // they must be set before any activity is started.
        server = StubServer.start(0, "stubs/server/data.json");
        DaowayApplication.BASE_URL = server.baseUrl();
        DaowayApplication.MAP_API_URL = server.baseUrl();
        DaowayApplication.IM_API_URL = server.baseUrl();
    }

    /**
     * The SDK stand-ins and FileProvider live as long as the JVM: drop the chat user, listeners and conversations
     * and the FileProvider roots of earlier tests (each a fresh process with other directories), and the settings.
     */
    private static void freshStandIns() throws ReflectiveOperationException {
        // Signs out any chat user an earlier test left signed in, since the SDK objects are not
        // rebuilt with the Application.
        EMClient.getInstance().logout(true);
        // Both fields are private and read by reflection; one holds a List and the other a Map,
        // and instanceof picks the right clear.
        for (String name : new String[] {"listeners", "conversationsByUser"}) {
            Field f = EMChatManager.class.getDeclaredField(name);
            f.setAccessible(true);
            Object v = f.get(EMClient.getInstance().chatManager());
            if (v instanceof List) ((List<?>) v).clear(); else ((Map<?, ?>) v).clear();
        }
        // FileProvider keeps its parsed path roots in a static cache keyed by authority. Roots
        // from an earlier test point at that test's directories, so the cache is emptied to make
        // getUriForFile read this test's paths.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Properties a test may set to steer the stubs are cleared, so no location or text leaks
        // into the next test.
        for (String key : new String[] {"stub.location.lat", "stub.location.lng", "stub.iat.text"}) System.clearProperty(key);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper (replies arrive from download threads) until cond holds; fails after 10 s. */
    protected static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idle runs only the tasks already due on the paused main looper and does not move its
            // clock, so delayed posts keep waiting (until does move it).
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 10 s");
            try {
                // The short real sleep lets background download threads deliver their replies
                // between passes.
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
            // idleFor advances the looper clock by 20 ms per step, so postDelayed work due within
            // ms runs, while the sleep gives worker threads the same real time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> c, Intent intent) {
        // setup drives create, start, postCreate, resume and visible, so the returned activity is
        // on screen.
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> c) {
        return start(c, new Intent(RuntimeEnvironment.getApplication(), c));
    }

    /** Signs in through UserManager.login, as the login screen does, and waits for the user. */
    protected static User login(String userName, String password) {
        // Holds either the User or the failure message, whichever callback fires first; waitFor
        // polls until one of them is set.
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

    /** Signs in and caches the profile, as the Me tab does before it opens these screens. */
    protected static void signIn() {
        login("13800000001", "123456");
        AtomicReference<User> info = new AtomicReference<>();
        // onFail throws inside the callback, which runs during a waitFor looper pass, so a failed
        // profile load ends the test at once instead of after the 10 s timeout.
        UserManager.getInstance(RuntimeEnvironment.getApplication()).loadUserInfo("10001", 1, new UserManager.LoginListener() {
            @Override
            public void onSuccess(User user) {
                info.set(user);
            }

            @Override
            public void onFail(String message) {
                throw new AssertionError(message);
            }
        });
        waitFor(() -> info.get() != null);
    }

    /** A request to the stand-in server as another client would send it (the test's own setup); fails unless ok. */
    protected static String http(String method, String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            try (InputStream in = c.getInputStream()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Only checks that the raw body contains the quoted word ok somewhere; send below
                // parses the status field instead.
                if (!body.contains("\"ok\"")) throw new AssertionError(body);
                return body;
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Sends a body to the stand-in server as another client would (the test's own setup); fails unless ok. */
    protected JSONObject send(String path, String type, String body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        // With setDoOutput the connection sends a POST carrying the body written below.
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", type);
        try (OutputStream os = con.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream completes the request; an HTTP error status throws an
        // IOException here, before the status assertion is reached.
        JSONObject answer = new JSONObject(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(answer.toString(), "ok", answer.getString("status"));
        return answer;
    }

    /** Enters a community through community/{id}/get_into and stores it, as the location screens do. */
    protected static void selectCommunity(String communityId) {
        AtomicReference<JSONObject> data = new AtomicReference<>();
        CommunityManager cm = CommunityManager.getInstance(RuntimeEnvironment.getApplication());
        cm.loadCommunityInto(communityId, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                // Only the data member of the reply is kept; a reply without it leaves null, and
                // waitFor then times out.
                data.set(obj.optJSONObject("data"));
            }

            @Override
            public void onFail(String msg) {
                throw new AssertionError("get_into failed: " + msg);
            }
        });
        waitFor(() -> data.get() != null);
        // The same SupermarketInfo is given to CommunityManager in memory and saved as JSON
        // through DB, so both copies agree.
        SupermarketInfo info = new Gson().fromJson(data.get().toString(), SupermarketInfo.class);
        cm.setSupermarketInfo(info);
        DB.saveSelectedCommunity(RuntimeEnvironment.getApplication(), new Gson().toJson(info));
    }

    /** The visible texts of an activity's window, joined by " | ". */
    protected static String screen(Activity a) {
        return screen(a.getWindow().getDecorView());
    }

    private static void texts(View v, StringBuilder sb) {
        // Invisible and gone views are skipped together with all their children, so text on a
        // hidden page never appears.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty TextViews add nothing, so there are no empty separators; each kept text is
        // followed by " | ", including the last one.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append(" | ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** The next activity the given one started (null when none). */
    protected static Intent nextStarted(Activity a) {
        // getNextStartedActivity removes the intent it returns, so a second call gives the
        // following one, or null.
        return shadowOf(a).getNextStartedActivity();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the main looper, moving its clock on (delayed posts run too), until cond holds; fails after 10 s. */
    protected static void until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        // Unlike waitFor, the looper clock moves forward 40 ms per pass, so conditions reached
        // only through postDelayed or timers can come true.
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 10 s");
            idle(40);
        }
    }

    /** Waits until the activity shows all the texts; the failure names what it shows instead. */
    protected static void shows(Activity a, String... texts) {
        try {
            // screen(a) is built once per check, and every text must be found in that single
            // reading.
            waitFor(() -> Arrays.stream(texts).allMatch(screen(a)::contains));
        } catch (AssertionError e) {
            throw new AssertionError("not shown: " + String.join(", ", texts) + " in " + screen(a) + " / toast " + lastToast());
        }
    }

    /** Lays the window out (so list rows exist) and returns its visible texts. */
    protected static String see(Activity a) {
        View d = a.getWindow().getDecorView();
        // Measures at a fixed 1080x1920 with EXACTLY specs and lays out, so adapters create the
        // rows that an unmeasured window would not have.
        d.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        d.layout(0, 0, 1080, 1920);
        return screen(a);
    }

    /** Waits until the (laid out) screen shows the text; the failure tells what it shows. */
    protected static void waitSee(Activity a, String text) {
        try {
            // see lays out again on every check, so rows that arrive with later data are counted.
            waitFor(() -> see(a).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("\"" + text + "\" not in: " + see(a) + " / toast " + lastToast());
        }
    }

    /** The visible texts under a view, joined by " | ". */
    protected static String screen(View root) {
        StringBuilder sb = new StringBuilder();
        texts(root, sb);
        return sb.toString();
    }

    /** The visible texts of a dialog, joined by " | ". */
    protected static String screen(Dialog d) {
        return screen(d.getWindow().getDecorView());
    }

    /** The visible texts of the dialog showing last ("" when none shows). */
    protected static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : screen(d);
    }

    /** The first visible TextView under root whose text is the given one (null when none). */
    protected static View byText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares the whole text, so a partial match is not found here; containing
        // below handles that case.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = byText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first TextView under root whose text is the given one, shown or not (a swipe menu's button; null when none). */
    protected static View byTextEvenHidden(View root, String text) {
        // Has no visibility check, so a button behind a closed swipe menu can still be found and
        // tapped.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = byTextEvenHidden(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the visible text under root (its nearest clickable parent or list row). */
    protected static void clickText(View root, String text) {
        View v = byText(root, text);
        assertNotNull(text + " not shown", v);
        tap(v);
    }

    /** Taps the text in the dialog. */
    protected static void clickText(Dialog d, String text) {
        clickText(d.getWindow().getDecorView(), text);
    }

    /** Taps the text in the dialog showing last. */
    protected static void clickInDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("no dialog showing", d != null && d.isShowing());
        clickText(d, text);
    }

    /** The newest shown dialog that has the text (null when none). */
    protected static Dialog dialogWith(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            // Walks from newest to oldest so that the dialog on top wins; dismissed dialogs still
            // in the list are passed over.
            if (d.isShowing() && byText(d.getWindow().getDecorView(), text) != null) return d;
        }
        return null;
    }

    /** Taps the button in the newest shown dialog that has the title (null title: that has the button). */
    protected static void dialogClick(String title, String button) {
        Dialog d = dialogWith(title == null ? button : title);
        assertNotNull("no dialog with " + title, d);
        clickText(d, button);
    }

    /**
     * Taps v, or its nearest clickable parent or list row, as a user does: past the app's double-click guard
     * (Util.isFastDoubleClick drops a second click within 500 ms), then lets replies and short delays run.
     */
    protected static void tap(View v) {
        assertNotNull("view to tap", v);
        // Climbs from the found view to the first clickable ancestor, but stops at a direct child
        // of an AdapterView, because list rows take item clicks. Example: a text inside a ListView
        // row climbs to the row view, whose parent is the ListView.
        while (!v.isClickable() && !(v.getParent() instanceof AdapterView) && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        try {
            Field f = Util.class.getDeclaredField("lastClickTime");
            f.setAccessible(true);
            // Setting the stored last click time to 0 makes every tap count as the first, so taps
            // closer than 500 ms apart are not dropped.
            f.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // A clickable view, or one that climbed to the top without finding a clickable ancestor,
        // gets performClick, which fails the assertion when nothing handles it. A non-clickable
        // list row goes through performItemClick with its position and id, so the list's item
        // listener runs.
        if (v.isClickable() || !(v.getParent() instanceof AdapterView)) {
            assertTrue("nothing handles a tap on " + v, v.performClick());
        } else {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        }
        // The short idle lets the click's posts and quick replies run before the caller looks at
        // the screen.
        idle(100);
    }

    /** Taps v once the app's requests are all answered (the page's data is in), as a user who waits for the page. */
    protected static void tapLoaded(View v) {
        waitFor(() -> {
            try {
                Field f = DownloadCenter.class.getDeclaredField("running");
                f.setAccessible(true);
                DownloadCenter dc = DownloadCenter.getInstance(RuntimeEnvironment.getApplication());
                // The running list is read while holding the DownloadCenter instance's monitor;
                // waitFor keeps polling until it is empty.
                synchronized (dc) {
                    return ((List<?>) f.get(dc)).isEmpty();
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        tap(v);
    }

    /** Taps the view with the id. */
    protected static void tap(Activity a, int id) {
        tap(a.findViewById(id));
    }

    /** The text of the TextView with the id. */
    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Types into the EditText with the id. */
    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The class name of the activity an intent starts. */
    protected static String className(Intent i) {
        return i.getComponent().getClassName();
    }

    /** Opens the page of an order, as the orders list does. */
    protected static GuestOrderActivity orderPage(String orderId) {
        return start(GuestOrderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GuestOrderActivity.class).putExtra("myOrderId", orderId));
    }

    /** The next activity the given one started, checked to be of class c. */
    protected static Intent startedFor(Activity a, Class<?> c) {
        Intent next = nextStarted(a);
        assertNotNull("nothing started", next);
        assertEquals(c.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Waits for the next activity the given one starts. */
    protected static Intent started(Activity a) {
        try {
            // Peeking leaves the intent in place, so nextStarted can still take it after the wait.
            waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        } catch (AssertionError e) {
            throw new AssertionError("nothing started; shows " + screen(a) + " / toast " + lastToast());
        }
        return nextStarted(a);
    }

    /** Booking: picks the saved address through the address screen BuyActivity opens, and hands its answer back. */
    protected static void pickAddress(BuyActivity buy) {
        tap(buy.findViewById(R.id.buy_layout_address));
        Intent asked = nextStarted(buy);
        // Robolectric only records the start, so the address screen is built by hand from the
        // intent BuyActivity asked with.
        SelectDstLocationActivity dst = start(SelectDstLocationActivity.class, asked);
        waitFor(() -> screen(dst).contains("3号楼2单元501"));
        clickContaining(dst, "3号楼2单元501");
        assertTrue(dst.isFinishing());
        // receiveResult delivers the picker's result intent to BuyActivity's onActivityResult
        // under the same request intent, as the system would once the picker finishes.
        shadowOf(buy).receiveResult(asked, Activity.RESULT_OK, shadowOf(dst).getResultIntent());
    }

    /** Picks the first free time (and the technician shown) in the time screen BuyActivity opens. */
    protected static SelectBuyTimeActivity pickTime(BuyActivity buy) {
        tap(buy.findViewById(R.id.buy_layout_time));
        Intent asked = nextStarted(buy);
        assertEquals(SelectBuyTimeActivity.class.getName(), asked.getComponent().getClassName());
        SelectBuyTimeActivity time = start(SelectBuyTimeActivity.class, asked);
        // Any of the three texts means the time page has loaded; the idle then gives its delayed
        // posts half a second before the save tap.
        waitFor(() -> screen(time).contains("服务人员可选") || screen(time).contains("今天") || screen(time).contains("明天"));
        idle(500);
        tap(time.findViewById(R.id.select_buy_time_btn_save));
        assertEquals(Activity.RESULT_OK, shadowOf(time).getResultCode());
        shadowOf(buy).receiveResult(asked, Activity.RESULT_OK, shadowOf(time).getResultIntent());
        return time;
    }

    /**
     * Submits the order once the page's requests are answered (a submit is not sent while the fee quote, which
     * shares its task id, is still out: the user waits for the total) and waits for the page to close.
     */
    protected static void submit(BuyActivity buy) {
        // tapLoaded waits until DownloadCenter has no request running, so the submit is not sent
        // while the fee quote is still out.
        tapLoaded(buy.findViewById(R.id.buy_btn_submit));
        waitFor(buy::isFinishing);
    }

    /** The first shown text view whose text contains t. */
    private static View containing(View root, String t) {
        // Unlike byText, this matches part of the text and checks isShown, which also takes hidden
        // ancestors into account.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(t) && root.isShown()) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = containing(((ViewGroup) root).getChildAt(i), t);
            if (v != null) return v;
        }
        return null;
    }

    /** Clicks the nearest clickable view around the text. */
    private static void clickContaining(Activity a, String t) {
        View v = containing(a.getWindow().getDecorView(), t);
        assertNotNull(t + " not shown", v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        tap(v);
    }
}
