/*
 * Robolectric tests drive the settings, about, QR-code, upgrade and Me screens against the
 * inherited test server, checking views, toasts, dialogs and the intents each screen starts. Each
 * test sets up server state or sign-in through inherited helpers such as login, selectCommunity,
 * start, tap and waitFor, then acts on the screen and reads the outcome back through Robolectric
 * shadows. Static application flags are shared by every test, so the foreground flag and the
 * show-upgrade flag are put in a known state before each test, and show-upgrade is restored again
 * after. The upgrade tests restart the server with an edited copy of its data file and point all
 * three application base URLs at the new server.
 */
package com.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.AppTest;
import com.android.activity.fragment.MeFragment;
import com.android.application.DaowayApplication;
import com.android.bean.User;
import com.android.control.Path;
import com.android.control.service.ServiceManager;
import com.android.control.tool.MyDownloadListener;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.service.EMChatLoginService;
import com.android.service.UpdataService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hyphenate.chat.EMClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import stub.server.StubServer;

/** Settings and "Me" jobs: cache and links, about/hotline, QR code, staying signed in, upgrades, the Me page. */
public class SettingsMeJobsTest extends AppTest {
    /**
     * The Robolectric application, used for cache paths, the package name, permission and service
     * shadows, and UserManager lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Earlier tests can leave isAppOnForeground false, as the launch tests here do on purpose, and
     * showing the upgrade dialog clears the show-upgrade flag, so both are reset before every
     * test.
     */
    @Before
    public void foreground() {
        DaowayApplication.isAppOnForeground = true;
        DaowayApplication.setShowUpgrade(true);
    }

    /**
     * The upgrade tests end with the show-upgrade flag cleared; restoring it keeps that static
     * value from carrying over into whatever runs next.
     */
    @After
    public void leaveUpgradeAsFound() {
        DaowayApplication.setShowUpgrade(true);
    }


    /** Settings shows the cache size and clearing it (after confirming) empties the app cache. */
    @Test
    public void settingsShowAndClearTheCache() throws IOException {
        // Two files are written into two different cache folders; the label is expected to read
        // "2K", and the 100-byte file in the general cache is the one whose deletion proves that
        // clearing ran.
        write(new File(Path.getImageLoaderCachePath(app), "img1"), 2048);
        File cached = new File(Path.getCachePath(app), "tmp.dat");
        write(cached, 100);
        SettingActivity s = start(SettingActivity.class);
        // The size label is polled rather than read straight after start, because it can be filled
        // in after start returns.
        waitFor(() -> "2K".equals(text(s, R.id.setting_layout_clear_tv)));
        tap(s, R.id.setting_layout_clear);
        // Tapping the clear row only opens a confirmation dialog; nothing is deleted until its
        // confirm button is clicked, and a success toast follows.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(screen(confirm).contains("确认清除缓存图片?"));
        clickText(confirm, "确定");
        waitFor(() -> "清除成功".equals(lastToast()));
        assertFalse(cached.exists());
    }

    /** Settings links: notices, feedback, help, privacy, WeChat QR, about; rating only with a market app; profile behind sign-in. */
    @Test
    public void settingsLinksOpenTheirScreens() {
        SettingActivity s = start(SettingActivity.class);
        tap(s, R.id.setting_layout_set_notice);
        // Each tap is followed by exactly one nextStarted read; the notice row opens the system
        // app-details settings for this package.
        Intent notice = nextStarted(s);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, notice.getAction());
        assertEquals("package:" + app.getPackageName(), notice.getDataString());
        // The feedback, help and privacy rows all open the same web screen and differ only in the
        // url extra, which must be an http(s) address.
        for (int id : new int[]{R.id.setting_layout_feedback, R.id.setting_layout_help, R.id.setting_layout_privacy_policy}) {
            tap(s, id);
            Intent web = nextStarted(s);
            assertEquals(BannerWebviewActivity.class.getName(), web.getComponent().getClassName());
            assertTrue(web.getStringExtra("url").startsWith("http"));
        }
        tap(s, R.id.setting_layout_wx);
        assertEquals(FavoriteWeChatActivity.class.getName(), nextStarted(s).getComponent().getClassName());
        tap(s, R.id.setting_layout_about);
        assertEquals(AboutActivity.class.getName(), nextStarted(s).getComponent().getClassName());
        // No market app is registered with the Robolectric package manager, so the rating row
        // starts nothing and nextStarted gives null.
        tap(s, R.id.setting_layout_comment_we);
        assertNull(nextStarted(s));
        // As a guest, both the profile row and the address row send the user to sign-in instead of
        // their own screens.
        tap(s, R.id.setting_layout_me_info);
        assertEquals(ThirdpartyLoginActivity.class.getName(), nextStarted(s).getComponent().getClassName());
        tap(s, R.id.setting_layout_address_common);
        assertEquals(ThirdpartyLoginActivity.class.getName(), nextStarted(s).getComponent().getClassName());

        // After login the same two rows reach their real screens; the profile screen is started
        // for result, so its intent comes from the for-result queue rather than nextStarted.
        login("13800000001", "123456");
        tap(s, R.id.setting_layout_me_info);
        assertEquals(ShopkeeperInfoActivity.class.getName(), shadowOf(s).getNextStartedActivityForResult().intent.getComponent().getClassName());
        tap(s, R.id.setting_layout_address_common);
        assertEquals(AddressListActivity.class.getName(), nextStarted(s).getComponent().getClassName());
    }


    /** About shows name and version; the hotline sheet dials the number without dashes. */
    @Test
    public void aboutShowsVersionAndDialsHotline() {
        // Registers a dialer so the hotline sheet has something to resolve ACTION_DIAL to;
        // aboutWithoutDialerDoesNothing covers the opposite case.
        addDialer();
        AboutActivity a = start(AboutActivity.class);
        // The version line is the app name, two spaces, then "v" and the version name, expected
        // here as 1.0.
        assertEquals(a.getString(com.mic.etoast2.R.string.app_name) + "  v1.0", text(a, R.id.tv_version_number));
        tap(a, R.id.about_btn_service_line);
        // The sheet appears after the tap is processed, so the looper is idled before the latest
        // dialog is read.
        idle(100);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(screen(sheet).contains("4000-000-000"));
        clickText(sheet, "4000-000-000");
        Intent dial = nextStarted(a);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The sheet shows 4000-000-000 but dials tel:4000000000, so the dashes are dropped before
        // the intent is built.
        assertEquals("tel:4000000000", dial.getDataString());
    }

    /** With no dialer on the device the phone rows do nothing. */
    @Test
    public void aboutWithoutDialerDoesNothing() {
        // No addDialer call here, so nothing on the device answers ACTION_DIAL.
        AboutActivity a = start(AboutActivity.class);
        tap(a, R.id.about_btn_tel);
        idle(100);
        // An empty fragment list shows that no sheet was added, and a null next intent shows that
        // nothing was started either.
        assertTrue(a.getSupportFragmentManager().getFragments().isEmpty());
        assertNull(nextStarted(a));
    }


    /** Long-pressing the QR code offers saving; without storage permission it asks for it (request 104) first. */
    @Test
    public void saveQrCodeAsksPermissionThenSaves() {
        FavoriteWeChatActivity a = start(FavoriteWeChatActivity.class);
        // The long press opens a dialog with a save option; on this first pass
        // WRITE_EXTERNAL_STORAGE is not granted, so choosing save should only request it.
        a.findViewById(R.id.favorite_wx_iv_qr_code).performLongClick();
        idle(100);
        clickText(ShadowDialog.getLatestDialog(), "保存图片到相册");
        // 104 is the request code the screen passes with its storage permission request.
        assertEquals(104, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        // Once the permission is granted on the application shadow, the second pass skips the
        // request and goes straight to saving, ending with the success toast.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(R.id.favorite_wx_iv_qr_code).performLongClick();
        idle(100);
        clickText(ShadowDialog.getLatestDialog(), "保存图片到相册");
        assertEquals("保存成功", lastToast());
    }


    /** On the next launch the stored account signs in again by itself, and the chat service signs in to chat. */
    @Test
    public void storedAccountSignsInOnLaunch() throws Exception {
        // Signing in first leaves the account stored in preferences for the simulated relaunch.
        login("13800000001", "123456");
        // mInstance holds the UserManager singleton; nulling it by reflection makes the next
        // getInstance build a new manager with no user loaded.
        Field instance = UserManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null); // a new process: nobody in memory, the account in the preferences
        // Starting from a background state lets the test see the activity start set the flag back
        // to true.
        DaowayApplication.isAppOnForeground = false;
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
        // Right after setup no user is loaded yet; the repeat sign-in finishes later against the
        // server, hence the idle and the poll.
        assertNull(UserManager.getInstance(app).getUser());
        idle(300);
        waitFor(() -> UserManager.getInstance(app).getUser() != null);
        assertEquals("10001", UserManager.getInstance(app).getUser().getUserId());
        assertTrue(DaowayApplication.isAppOnForeground);

        // The chat login service is created and started by hand; it signs in to chat as the same
        // user id, which EMClient then reports.
        Robolectric.buildService(EMChatLoginService.class).create().startCommand(0, 1);
        waitFor(() -> "10001".equals(EMClient.getInstance().getCurrentUser()));

        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>()); // nothing of the app in front
        // With an empty process list, stopping the activity flips the foreground flag to false,
        // and starting and resuming again flips it back to true.
        c.pause().stop();
        idle(300);
        assertFalse(DaowayApplication.isAppOnForeground);
        c.start().resume();
        idle(300);
        assertTrue(DaowayApplication.isAppOnForeground);
    }

    /** With an account stored but no password (signed out), a launch stays a guest. */
    @Test
    public void signedOutAccountStaysGuestOnLaunch() {
        login("13800000001", "123456");
        // logout leaves the account stored but signed out, so the next launch must not sign it in
        // again.
        UserManager.getInstance(app).logout();
        DaowayApplication.isAppOnForeground = false;
        SettingActivity s = start(SettingActivity.class);
        idle(300);
        assertTrue(DaowayApplication.isAppOnForeground);
        assertNull(UserManager.getInstance(app).getUser());
        // With no user signed in, the logout button stays hidden.
        assertEquals(View.GONE, s.findViewById(R.id.setting_btn_logout).getVisibility());
    }


    /** A forced upgrade shows a dialog that cannot be dismissed; "现在升级" downloads the package and opens the installer. */
    @Test
    public void forcedUpgradeDownloadsTheNewVersion() throws IOException {
        // Restarts the server so its config reports version 2.0 with forceUpgrade set.
        newVersion(true);
        Dialog d = upgradeDialog();
        String shown = screen(d);
        // The forced dialog shows the new version, the upgrade notes and the upgrade button, but
        // no put-off button, and it cannot be cancelled.
        assertTrue(shown, shown.contains("发现新版本2.0") && shown.contains("修复了若干问题") && shown.contains("现在升级"));
        assertFalse(shown.contains("以后再说"));
        assertFalse(shadowOf(d).isCancelable());
        // After the upgrade click the dialog stays up, and the only effect is a startService call
        // for UpdataService.
        clickText(d, "现在升级");
        assertTrue(d.isShowing());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UpdataService.class.getName(), service.getComponent().getClassName());

        // Path fixed its folders in the external storage of the test that first loaded it
        ShadowEnvironment.setExternalStorageDirectory(new File(Path.MAIN_PATH).getParentFile().getParentFile().toPath());
        // Robolectric records startService calls without running the service, so it is built and
        // started here with the captured intent.
        Robolectric.buildService(UpdataService.class, service).create().startCommand(0, 1);
        assertEquals("正在下载新版本", lastToast());
        Intent[] install = new Intent[1];
        // The one-element array lets the polling lambda keep the intent it found; the installer
        // activity is started once the download ends.
        waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        Uri apk = install[0].getData(); // the installer reads the download through the FileProvider
        assertEquals("content", apk.getScheme());
        // The read grant flag lets the installer, another package, open the content URI.
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the URI through the app's own resolver confirms it points at the finished
        // download: 22 bytes named app.apk.
        try (Cursor c = app.getContentResolver().query(apk, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(22, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
            assertEquals("app.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
    }

    /** An optional upgrade can be put off ("以后再说"), and it is offered once per run. */
    @Test
    public void optionalUpgradeCanBePutOff() {
        // Same setup as the forced case, but with forceUpgrade false, so a put-off button is
        // offered.
        newVersion(false);
        Dialog d = upgradeDialog();
        assertTrue(screen(d).contains("以后再说"));
        clickText(d, "以后再说");
        // Putting it off closes the dialog and starts no download service.
        assertFalse(d.isShowing());
        assertNull(shadowOf(app).getNextStartedService());
        // A further screen start shows no new dialog; the latest one is still the dismissed
        // dialog, because its first showing cleared the show-upgrade flag.
        start(AboutActivity.class);
        assertTrue(ShadowDialog.getLatestDialog() == d);
    }


    /** The Me tab shows the signed-in user's profile, level, wallet, coupons, favourites, history and recommendations. */
    @Test
    public void meTabShowsTheProfileSummary() {
        // Community, sign-in, a wallet of 88.5 and one browsed item together feed the Me tab's
        // summary sections.
        selectCommunity("c1");
        login("13800000001", "123456");
        server.giveWallet("10001", 88.5);
        browse("1001");
        MainActivity main = start(MainActivity.class);
        // The config must be loaded before switching; fragment index 4 is the Me tab.
        waitFor(() -> UserManager.getInstance(main).getConfig() != null);
        main.change2Fragment(4);
        // The wait covers three separate loads: the browsing history item, the wallet shown with
        // two decimals (88.5 becomes 88.50) and the more-services grid adapter.
        waitFor(() -> screen(main).contains("日常保洁2小时") && screen(main).contains("88.50")
                && ((GridView) main.findViewById(R.id.me_more_service_gridview)).getAdapter() != null);
        String shown = screen(main);
        assertTrue(shown, shown.contains("测试用户") && shown.contains("男") && shown.contains("青铜会员"));
        // One coupon and no favourites are the counts the server holds for this user.
        assertEquals("1", text(main, R.id.me_text_my_coupons));
        assertEquals("0", text(main, R.id.me_tv_collection_item));
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.me_browsing_history_recyclerview)).getAdapter().getItemCount());
        assertTrue(((GridView) main.findViewById(R.id.me_more_service_gridview)).getAdapter().getCount() > 0);

        tap(main, R.id.me_layout_my_wallet);
        // The wallet row is started for result, so its intent comes from the for-result queue.
        assertEquals(MeWalletActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        tap(main, R.id.me_image_setting);
        // The settings icon starts the settings screen for result with request code 300.
        assertEquals(300, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    /** Me-tab gates: a guest sees "请点击登录" and zeros, and the entries send them to sign in; an uncertified user is signed out. */
    @Test
    public void meTabForGuestsAndUncertifiedUsers() {
        selectCommunity("c1");
        MainActivity main = start(MainActivity.class);
        main.change2Fragment(4);
        // A guest sees the sign-in prompt as the nickname and a wallet of 0.00.
        assertEquals("请点击登录", text(main, R.id.me_text_me_nick));
        assertEquals("0.00", text(main, R.id.me_text_my_wallet));
        tap(main, R.id.me_layout_my_wallet);
        assertEquals(ThirdpartyLoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        // This account has no certified phone; reloading the profile must sign it out, which
        // brings back the guest prompt.
        User user = login("未绑定手机用户", "123456");
        assertFalse(user.isPhoneCertified());
        meFragment(main).reloadUserInfo();
        waitFor(() -> UserManager.getInstance(app).getUser() == null);
        assertEquals("请点击登录", text(main, R.id.me_text_me_nick));
    }

    // ------------------------------------------------------------------ helpers

    /** The backend announces version 2.0 (forced or not): the server restarts with that config. */
    private void newVersion(boolean force) {
        // Reads the server's data file, edits its config object, writes the result to a temp file
        // deleted on exit, and restarts the server on that file.
        try {
            // The data file path is relative to the directory the tests run from.
            JsonObject data = JsonParser.parseString(Files.readString(new File("stubs/server/data.json").toPath())).getAsJsonObject();
            JsonObject config = data.getAsJsonObject("config");
            config.addProperty("isLatestVersion", false);
            config.addProperty("latestVersion", "2.0");
            config.addProperty("forceUpgrade", force);
            config.addProperty("upgradeContent", "修复了若干问题");
            File file = File.createTempFile("data", ".json");
            file.deleteOnExit();
            Files.writeString(file.toPath(), data.toString());
            // The restarted server may answer at a different address, so all three base URLs the
            // app uses are pointed at its baseUrl.
            server.stop();
            server = StubServer.start(0, file.getPath());
            DaowayApplication.BASE_URL = server.baseUrl();
            DaowayApplication.MAP_API_URL = server.baseUrl();
            DaowayApplication.IM_API_URL = server.baseUrl();
        } catch (IOException e) {
            // IO failures become an AssertionError so callers need not declare them.
            throw new AssertionError(e);
        }
    }

    /** The first screen fetches the config; the next screen started shows the upgrade dialog. */
    private Dialog upgradeDialog() {
        // The first screen loads the config; the next screen start shows the upgrade dialog, and
        // showing it clears the show-upgrade flag, which is asserted before returning.
        selectCommunity("c1");
        start(AboutActivity.class);
        waitFor(() -> UserManager.getInstance(app).getConfig() != null);
        start(SettingActivity.class);
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertFalse(DaowayApplication.isShowUpgrade());
        return d;
    }

    /** Opens an item's details through the app's call, which the backend records as browsing history. */
    private static void browse(String priceId) {
        // The atomic flag carries the success callback into the waitFor poll; onFail throws an
        // AssertionError with the server's message instead.
        AtomicBoolean done = new AtomicBoolean();
        ServiceManager.getInstance(RuntimeEnvironment.getApplication()).loadServicePriceInfo(priceId, null, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                done.set(true);
            }

            @Override
            public void onFail(String msg) {
                throw new AssertionError(msg);
            }
        });
        waitFor(done::get);
    }

    /**
     * Finds the Me fragment among the activity's fragments so a test can call reloadUserInfo on it
     * directly; throws when no such fragment is attached.
     */
    private static MeFragment meFragment(MainActivity main) {
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MeFragment) return (MeFragment) f;
        }
        throw new AssertionError("no Me tab");
    }

    /** A device dialer: an activity that answers ACTION_DIAL. */
    private void addDialer() {
        // Gives the package manager a resolve entry, with just enough ActivityInfo, to return for
        // an ACTION_DIAL tel intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.dialer";
        info.activityInfo.name = "Dialer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123456")), info);
    }

    /**
     * Creates any missing parent folders, then writes size zero bytes, replacing whatever file was
     * there.
     */
    private static void write(File f, int size) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
    }
}
