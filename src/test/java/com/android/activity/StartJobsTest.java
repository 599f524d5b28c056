/*
 * Exercises the app's entry paths on Robolectric: the start screen's alert, the first-run guide
 * with its privacy dialog, location and next screen, the floating promotion bubble shown to
 * guests, and the link router MyUriParseUtil. Each test selects a community or signs in, starts a
 * screen or service, acts through dialogs and views found by their text, then checks the next
 * started intent, stored preferences and the chosen community. Robolectric only records started
 * services, so the tests build and start them with the captured intent.
 */
package com.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.android.AppTest;
import com.android.bean.ShopPathFrom;
import com.android.daojia.R;
import com.android.data.DB;
import com.android.service.PromotionService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Start screen, first-run guide, guest promotion bubble, in-app links. */
public class StartJobsTest extends AppTest {
    @Test
    public void startScreenStopsAtTheSignatureAlert() {
        // With community c1 chosen, the start screen shows the app_alert dialog and, even past the
        // splash delay, opens nothing else.
        selectCommunity("c1");
        WelcomeActivity welcome = start(WelcomeActivity.class);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertNotNull(byText(alert.getWindow().getDecorView(), welcome.getString(R.string.app_alert)));
        idle(2500); // past the splash's minimum time: nothing else opens behind the alert
        assertNull(nextStarted(welcome));
        assertFalse(welcome.isFinishing());
    }

    @Test
    public void firstRunAgreesLocatesAndGoesHome() {
        // The stub location is fed through these system properties; the test expects these
        // coordinates to resolve to the community 阳光花园.
        System.setProperty("stub.location.lat", "39.915");
        System.setProperty("stub.location.lng", "116.455");
        // Permissions are granted before the guide starts so none of its permission requests holds
        // up the flow.
        grantAll();
        GuideActivity1 guide = start(GuideActivity1.class);
        tap(byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "同意"));
        // Agreeing records in the config preferences that the privacy dialog is not to be shown
        // again.
        assertFalse(guide.getSharedPreferences("config", 0).getBoolean("is_show_privacy_dialog", true));
        tap(byText(guide.getWindow().getDecorView(), "随便逛逛"));
        waitFor(() -> shadowOf(guide).peekNextStartedActivity() != null);
        Intent next = nextStarted(guide);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isFromWelcome", false));
        assertEquals("阳光花园", DB.getSelectedCommunity(guide).getCommunity().getName());
        // The firstRun entry holds some non-empty value once the guide is done.
        assertFalse(guide.getSharedPreferences("config", 0).getString("firstRun", "").isEmpty());
    }

    /** Refusing the terms asks again; with no location fix the city of the IP is used; login leads to the login screen. */
    @Test
    public void refusedTermsAskAgainAndLoginWithoutFixGoesToLogin() {
        grantAll();
        GuideActivity1 guide = start(GuideActivity1.class);
        Dialog privacy = ShadowDialog.getLatestDialog();
        // Refusing does not end the flow: a second dialog says the terms are needed, and agreeing
        // there closes both.
        tap(byText(privacy.getWindow().getDecorView(), "拒绝"));
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(screen(again.getWindow().getDecorView()).contains("才能继续使用我们的服务"));
        tap(byText(again.getWindow().getDecorView(), "同意"));
        assertFalse(privacy.isShowing() || again.isShowing());
        // The login button opens the login screen tagged as coming from GuideActivity.
        tap(byText(guide.getWindow().getDecorView(), "登录"));
        waitFor(() -> shadowOf(guide).peekNextStartedActivity() != null);
        Intent next = nextStarted(guide);
        assertEquals(ThirdpartyLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("GuideActivity", next.getStringExtra("from"));
        assertEquals("北京", DB.getSelectedCommunity(guide).getCommunity().getCity()); // user/city default position
    }

    @Test
    public void guestBubbleOpensTheFirstStartScreenTarget() {
        selectCommunity("c1");
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = start(MainActivity.class);
        // The test waits until the config is stored before looking for the started promotion
        // service.
        waitFor(() -> DB.getConfig(main) != null && !DB.getConfig(main).isEmpty());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PromotionService.class.getName(), service.getComponent().getClassName());
        // The start was only recorded, so the service is built with the same intent and started by
        // hand.
        Robolectric.buildService(PromotionService.class, service).create().startCommand(0, 1);
        View bubble = null;
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The bubble lives in its own window, so every window the window manager holds is searched
        // for the float_id view; the last match wins.
        for (View v : wm.getViews()) if (v.findViewById(R.id.float_id) != null) bubble = v.findViewById(R.id.float_id);
        assertNotNull("bubble shown", bubble);
        tap(bubble);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ServiceDetailsActivity.class.getName(), next.getComponent().getClassName());
        // Tapping the bubble opens the first start-screen target, here the shop with service id 1.
        assertEquals("1", next.getStringExtra("service_id"));
    }

    /** A signed-in user gets no bubble. */
    @Test
    public void signedInUserGetsNoBubble() {
        login("13800000001", "123456");
        Application app = RuntimeEnvironment.getApplication();
        // For a signed-in user the started service adds no window that holds the bubble.
        Robolectric.buildService(PromotionService.class).create().startCommand(0, 1);
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) assertNull(v.findViewById(R.id.float_id));
    }

    @Test
    public void pushLinkOpensTheShop() {
        selectCommunity("c1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // A push link arrives in the url extra and is opened as soon as MainActivity starts; the
        // shop is marked as reached from its home page.
        intent.putExtra("url", "daoway://detail/openService/1");
        MainActivity main = start(MainActivity.class, intent);
        Intent next = nextStarted(main);
        assertEquals(ServiceDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("service_id"));
        assertEquals(ShopPathFrom.SHOP_HOME, next.getSerializableExtra("shopFromPath"));
    }

    /** A supermarket link in a community without a supermarket switches to the market tab instead of an empty shelf. */
    @Test
    public void supermarketLinkWithoutASupermarketOpensTheMarketTab() throws Exception {
        selectCommunity("c3");
        MainActivity main = start(MainActivity.class);
        // Community c3 has no supermarket, so the link starts nothing and the market tab is shown
        // instead.
        new MyUriParseUtil(main).parserUri("daoway://supermarket/openCategory/g1");
        assertNull(nextStarted(main));
        assertTrue(main.findViewById(R.id.main_market_layout).isShown());
    }

    /** The router's routes inside MainActivity and from other screens, its login gate and decoding. */
    @Test
    public void routerRoutesLinks() throws Exception {
        selectCommunity("c1");
        MainActivity main = start(MainActivity.class);
        // The second constructor argument becomes the referer extra, and the %2B in sub_name must
        // come out as a literal plus.
        new MyUriParseUtil(main, "banner").parserUri("daoway://entrance/openService/1?sub_name=%E6%97%A5%E5%B8%B8%2B%E4%BF%9D%E6%B4%81");
        Intent next = nextStarted(main);
        assertEquals(CategoryDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("category_id"));
        assertEquals("日常+保洁", next.getStringExtra("sub_name")); // decoded once
        assertEquals("banner", next.getStringExtra("referer"));

        new MyUriParseUtil(main).parserUri("daoway://category/openService/2");
        waitFor(() -> screen(main).contains("消息 | 热门 | 家庭保洁 | 家电维修")); // the category tab with the server's categories

        new MyUriParseUtil(main).parserUri("app://detail/item/1001");
        next = nextStarted(main);
        assertEquals(ServicePriceDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1001", next.getStringExtra("id"));

        // The search keyword is percent-decoded before it reaches the search screen.
        new MyUriParseUtil(main).parserUri("daoway://search/openService/%E4%BF%9D%E6%B4%81");
        next = nextStarted(main);
        assertEquals(SearchHotHistoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("保洁", next.getStringExtra("content"));

        // The seckill list needs a signed-in user, so a guest is sent to the login screen.
        new MyUriParseUtil(main).parserUri("daoway://entrance/openSeckillList");
        assertEquals(ThirdpartyLoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        // A plain web link is not routed to any screen.
        new MyUriParseUtil(main).parserUri("http://www.shop.example/");
        assertNull(nextStarted(main));
    }

    private static void grantAll() {
        // Grants location, storage and phone-state permissions to the test application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
    }
}
