/*
 * Robolectric tests for the shopkeeper profile screen, the banner web page with its JavaScript
 * bridge, and the price-unit pickers. Each test starts screens through the inherited helpers and
 * then checks toasts, started intents, activity results and the user record that server.user
 * returns. A logged-in user comes first, through login, wherever the screen needs account data.
 * Web-page tests also call selectCommunity before opening the page, so the page address carries a
 * city. Edits only start after openProfile has seen the stored nick appear.
 */
package com.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.android.AppTest;
import com.android.control.user.UserManager;
import com.android.daojia.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import lf.view.tools.ImageGetter;

/** Profile, in-app web pages and price units. */
public class ProfileWebJobsTest extends AppTest {

    /**
     * Logs in as user 10001 before starting the screen, then blocks until the nick field shows the
     * stored nick "测试用户". Every profile test begins from that loaded state.
     */
    private static ShopkeeperInfoActivity openProfile() {
        login("13800000001", "123456");
        ShopkeeperInfoActivity a = start(ShopkeeperInfoActivity.class);
        EditText nick = a.findViewById(R.id.shopkeeper_info_edit_nick);
        // The nick appears only some time after start. Edits made after this point are therefore
        // made on top of the loaded profile, not on an empty form.
        waitFor(() -> "测试用户".contentEquals(nick.getText()));
        return a;
    }

    /**
     * Gender starts as 男. Picking 女 should be stored as "sex":1 together with the new nick. The
     * save is triggered from the shopkeeper_log_out view, and the screen closes after the success
     * toast.
     */
    @Test
    public void editNickAndGender() {
        ShopkeeperInfoActivity a = openProfile();
        assertEquals("男", ((TextView) a.findViewById(R.id.shopkeeper_info_text_gender)).getText().toString());
        ((EditText) a.findViewById(R.id.shopkeeper_info_edit_nick)).setText("新昵称");
        tap(a.findViewById(R.id.shopkeeper_info_layout_gender));
        // Lets the gender dialog appear before clickInDialog searches it for the option.
        idle(100);
        clickInDialog("女");
        tap(a.findViewById(R.id.shopkeeper_log_out));
        waitFor(() -> "保存成功".equals(lastToast()));
        // The whole user record is the failure message, so a mismatch shows what was actually
        // stored.
        assertTrue(server.user("10001"), server.user("10001").contains("\"nick\":\"新昵称\"") && server.user("10001").contains("\"sex\":1"));
        waitFor(a::isFinishing);
    }

    /** The nick must be given and be 2-10 characters; nothing is saved otherwise. */
    @Test
    public void nickIsChecked() {
        // Each rejected attempt has its own toast. The final check shows the stored nick is still
        // "测试用户" after both taps.
        ShopkeeperInfoActivity a = openProfile();
        EditText nick = a.findViewById(R.id.shopkeeper_info_edit_nick);
        nick.setText("");
        tap(a.findViewById(R.id.shopkeeper_log_out));
        assertEquals("请输入昵称!", lastToast());
        nick.setText("ab");
        tap(a.findViewById(R.id.shopkeeper_log_out));
        assertEquals("昵称必须为2-10个字", lastToast());
        assertTrue(server.user("10001").contains("\"nick\":\"测试用户\""));
    }

    /** A new head picture goes album -> crop -> upload, and the profile keeps the uploaded picture. */
    @Test
    public void changeTheHeadPicture() throws Exception {
        // Drives the pick and crop results by hand through the shadow activity, in the order the
        // screen asks for them.
        ShopkeeperInfoActivity a = openProfile();
        tap(a.findViewById(R.id.shopkeeper_info_img_head));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.service_pic_btn_album));
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Returning a content URI for the pick makes the screen start CropImageActivity with
        // request code ImageGetter.CUT_IMAGE.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(ImageGetter.CUT_IMAGE, crop.requestCode);

        // Writes a real 64x64 PNG into the cache directory, so the path handed back under
        // "imgPath" names an actual image file.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "head.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("imgPath", png.getAbsolutePath()));
        // An upload counts as done once the stored user record contains "/uploads/". The screen
        // must stay open afterwards.
        waitFor(() -> server.user("10001").contains("/uploads/"));
        assertFalse(a.isFinishing());
    }

    /** Log out asks first, then signs out and closes the screen. */
    @Test
    public void logOut() {
        // On this screen shopkeeper_info_btn_next is the button that opens the log-out
        // confirmation.
        ShopkeeperInfoActivity a = openProfile();
        tap(a.findViewById(R.id.shopkeeper_info_btn_next));
        assertTrue(dialogText().contains("确定要退出登录吗？"));
        clickInDialog("确定");
        // Advances the main looper clock by 600 ms so delayed main-thread work runs. The checks
        // that follow expect the toast, a finishing screen, RESULT_OK and no current user.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("退出登录成功", lastToast());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertNull(UserManager.getInstance(a).getUser());
    }

    /**
     * Copies the given extras onto an explicit intent for BannerWebviewActivity.
     */
    private static BannerWebviewActivity openWeb(Intent extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BannerWebviewActivity.class).putExtras(extras);
        return start(BannerWebviewActivity.class, i);
    }

    /**
     * The shadow records the last loaded URL, the WebViewClient and the named JavaScript
     * interfaces, without rendering anything.
     */
    private static ShadowWebView web(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.banner_webview));
    }

    @Test
    public void webPageGetsCityAndUserAndOpensAppLinks() {
        login("13800000001", "123456");
        selectCommunity("c1");
        BannerWebviewActivity a = openWeb(new Intent().putExtra("url", server.baseUrl() + "/h5/activity.html?from=banner"));
        // The city and userId parameters are added after the existing query with "&", not a second
        // "?".
        assertEquals(server.baseUrl() + "/h5/activity.html?from=banner&city=%E5%8C%97%E4%BA%AC&userId=10001", web(a).getLastLoadedUrl());
        WebView view = a.findViewById(R.id.banner_webview);
        // Calling shouldOverrideUrlLoading directly stands in for a navigation. A true result
        // means the app handled the address itself.
        assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading(view, "app://service/detail?serviceId=1"));
        assertEquals("1", startedFor(a, ServiceDetailsActivity.class).getStringExtra("service_id"));
        assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading(view, "app://h5/close"));
        assertTrue(a.isFinishing());
    }

    /** The page's user-info call, made from the bridge's own thread, answers the app's own pages and no other site. */
    @Test
    public void userInfoGoesOnlyToTheAppsOwnPages() throws Exception {
        login("13800000001", "123456");
        selectCommunity("c1");
        BannerWebviewActivity own = openWeb(new Intent().putExtra("url", server.baseUrl() + "/h5/activity.html"));
        fromBridge(app(own)::getUserInfo);
        // The injected call must be a javascript:userInfo(...) URL whose text includes '123456',
        // the value given to login.
        assertTrue(web(own).getLastLoadedUrl(), web(own).getLastLoadedUrl().startsWith("javascript:userInfo(") && web(own).getLastLoadedUrl().contains("'123456'"));
        BannerWebviewActivity other = openWeb(new Intent().putExtra("url", "http://www.shop.example/h5/activity.html"));
        // The URL is captured before the bridge call, so any load the call makes shows up as a
        // difference.
        String page = web(other).getLastLoadedUrl();
        fromBridge(app(other)::getUserInfo);
        assertEquals(page, web(other).getLastLoadedUrl());
    }

    /**
     * The bridge is registered under the name "app" and cast to the activity's nested interface
     * class.
     */
    private static BannerWebviewActivity.JavascriptInterface app(BannerWebviewActivity a) {
        return (BannerWebviewActivity.JavascriptInterface) web(a).getJavascriptInterface("app");
    }

    /** Calls the page's bridge as the page does, from the bridge's own thread. */
    private static void fromBridge(Runnable call) throws InterruptedException {
        Thread bridge = new Thread(call);
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An app:// address opens its screen without a page; a phone link with no dialer says so. */
    @Test
    public void appAddressesAndPhoneLinks() {
        login("13800000001", "123456");
        selectCommunity("c1");
        BannerWebviewActivity coupons = openWeb(new Intent().putExtra("url", "app://me/openCoupon"));
        startedFor(coupons, MyCouponsActivity.class);
        assertTrue(coupons.isFinishing());

        BannerWebviewActivity a = openWeb(new Intent().putExtra("url", server.baseUrl() + "/h5/help.html"));
        assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading((WebView) a.findViewById(R.id.banner_webview), "tel:4000000000"));
        // The toast repeats the number after "tel:".
        assertEquals("无法拨号:4000000000", lastToast());
    }

    /** The page's "get coupon" call asks the server; the success page opens and the share card gets its title. */
    @Test
    public void pageCouponGetLoadsTheSuccessPageAndShareTitle() throws Exception {
        login("13800000001", "123456");
        selectCommunity("c1");
        BannerWebviewActivity a = openWeb(new Intent().putExtra("url", server.baseUrl() + "/h5/coupon.html"));
        // The server round trip is asynchronous, so the test waits for the success page, which
        // includes userId=10001.
        fromBridge(app(a)::onCouponGet);
        waitFor(() -> "http://www.shop.example/h5/coupon-ok.html?userId=10001".equals(web(a).getLastLoadedUrl()));
        // shareTitle is private, so reflection reads the value the server reply set.
        Field f = BannerWebviewActivity.class.getDeclaredField("shareTitle");
        f.setAccessible(true);
        assertEquals("新人领券", f.get(a));
    }

    /** Leaving an order's share page unshared says so. */
    @Test
    public void leavingAnOrderSharePageSaysItWasNotShared() {
        // With orderId set, the back button shows the not-shared toast and closes the screen.
        BannerWebviewActivity a = openWeb(new Intent().putExtra("url", server.baseUrl() + "/h5/share.html").putExtra("orderId", "880001")
                .putExtra("hideTitle", true));
        tap(a.findViewById(R.id.banner_webview_btn_back));
        assertEquals("订单未分享", lastToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void pickAPriceUnit() {
        PriceActivity a = start(PriceActivity.class);
        GridView grid = a.findViewById(R.id.price_gridview);
        // The grid lists exactly these four units in this order.
        assertEquals(Arrays.asList("元/小时", "元/分钟", "元/次", "元起"), Arrays.asList(grid.getItemAtPosition(0), grid.getItemAtPosition(1),
                grid.getItemAtPosition(2), grid.getItemAtPosition(3)));
        // Clicking position 2 with a null view returns "元/次" under "unit" and finishes the picker.
        grid.performItemClick(null, 2, grid.getItemIdAtPosition(2));
        assertEquals("元/次", shadowOf(a).getResultIntent().getStringExtra("unit"));
        assertTrue(a.isFinishing());
    }

    /** A typed unit comes back as "元/<text>", an empty one as the hint; the wheel returns the unit picked. */
    @Test
    public void typedAndWheelPriceUnits() {
        PriceActivity typed = start(PriceActivity.class);
        ((EditText) typed.findViewById(R.id.price_et_unit)).setText("天");
        // onConfirm is called directly with a null View instead of tapping the confirm button.
        typed.onConfirm(null);
        assertEquals("元/天", shadowOf(typed).getResultIntent().getStringExtra("unit"));
        PriceActivity empty = start(PriceActivity.class);
        empty.onConfirm(null);
        // With nothing typed, the result is the hint "元/次".
        assertEquals("元/次", shadowOf(empty).getResultIntent().getStringExtra("unit"));

        // The wheel gets the unit list plus the current unit "元/米". Pressing finish without
        // scrolling returns that same unit with RESULT_OK.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PriceWheelActivity.class)
                .putStringArrayListExtra("units", new ArrayList<>(Arrays.asList("元/小时", "元/次", "元/米"))).putExtra("unit", "元/米");
        PriceWheelActivity wheel = start(PriceWheelActivity.class, i);
        tap(wheel.findViewById(R.id.price_btn_finish));
        assertEquals(Activity.RESULT_OK, shadowOf(wheel).getResultCode());
        assertEquals("元/米", shadowOf(wheel).getResultIntent().getStringExtra("unit"));
    }
}
