/*
 * Checks the coupon screens and the spreader pages as a signed-in user. Tests open
 * MyCouponsActivity with a fromActivity extra that selects its mode, or MyGetCouponActivity,
 * MyGeneralizeActivity or GeneralizeDetailActivity. They then read rows, tap buttons and popups,
 * and check result intents, started intents and the server's count of the user's coupons. Share
 * content is read from ShareManager's private fields; the share itself ends with a failure toast.
 * Most tests choose community c1 before signing in.
 */
package com.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.android.AppTest;
import com.android.bean.Coupon;
import com.android.control.ShareManager;
import com.android.control.tool.MyDownloadListener;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

/** Coupon, coupon-centre and spreader jobs, on a tall screen so that whole lists show. */
@Config(qualifiers = "h2000dp")
public class CouponJobsTest extends AppTest {

    private int couponCount() {
        // Reads couponCount from the JSON the server holds for user 10001, so claims and deletions
        // are checked on the server side.
        return JsonParser.parseString(server.user("10001")).getAsJsonObject().get("couponCount").getAsInt();
    }

    /** The shown row of the list that holds the text. */
    private static View row(ListView list, String text) {
        // Only rows that are laid out are searched, which is why the tall screen matters; an
        // absent text fails the test.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (screen(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row with " + text);
    }

    private static String shared(String field) throws Exception {
        // Reflection reads a private String field of the ShareManager singleton, where the share
        // title and link sit once a share is set up.
        Field f = ShareManager.class.getDeclaredField(field);
        f.setAccessible(true);
        return (String) f.get(ShareManager.getInstance());
    }

    private static Intent coupons(String from) {
        // fromActivity selects the mode: from MeFragment the page lists the user's coupons, from
        // SelectBuyPaymentActivity it picks one for a payment.
        return new Intent(RuntimeEnvironment.getApplication(), MyCouponsActivity.class).putExtra("fromActivity", from);
    }

    private static Intent paying(double money, boolean ignoreMinBill) {
        // The money is compared with coupon minimums: at 120 the shop's 满100减10 is offered, at 40
        // the coupon is listed as not usable.
        return coupons("SelectBuyPaymentActivity").putExtra("serviceId", "1").putExtra("priceIds", "1001")
                .putExtra("money", money).putExtra("ignoreMinBill", ignoreMinBill);
    }

    @Test
    public void myCouponsAreSharedUsedAndDeleted() throws Exception {
        selectCommunity("c1");
        signIn();
        AtomicBoolean exchanged = new AtomicBoolean();
        // Exchanging the code adds the VIP gift coupon before the page opens; onFail fails the
        // test.
        UserManager.getInstance(RuntimeEnvironment.getApplication()).findUserConversion("VIP2024", new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                exchanged.set(true);
            }

            @Override
            public void onFail(String msg) {
                throw new AssertionError(msg);
            }
        });
        // The exchange answers asynchronously, so the flag is polled.
        waitFor(exchanged::get);
        MyCouponsActivity a = start(MyCouponsActivity.class, coupons("MeFragment"));
        ListView list = a.findViewById(R.id.coupons_listview);
        shows(a, "VIP礼包20元券", "新人5元券");
        assertTrue(screen(a), screen(a).contains("有效期"));

        // the gift coupon can be shared: the panel opens, then the share sheet with the coupon link
        View gift = row(list, "VIP礼包20元券");
        // The share button only opens the row's share panel; the row is looked up again before the
        // panel is checked.
        tap(gift.findViewById(R.id.coupons_share));
        gift = row(list, "VIP礼包20元券");
        assertEquals(View.VISIBLE, gift.findViewById(R.id.coupons_share_layout).getVisibility());
        clickText(gift, "分享给好友");
        // The title carries the 20 amount, and the link carries the coupon id and user 10001.
        assertTrue(shared("title"), shared("title").startsWith("送你一张20"));
        assertTrue(shared("targetUrl"), shared("targetUrl").matches(
                "http://www\\.shop\\.example/activity/20170612/index\\.html\\?couponId=\\d+&userId=10001"));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.share_btn_wx));
        // Tapping the first share target ends in a failure toast in the test.
        waitFor(() -> lastToast() != null && lastToast().startsWith("分享失败"));

        // use: a coupon for every shop opens the shop list for it
        tap(row(list, "新人5元券").findViewById(R.id.coupons_btn_use));
        // The start comes after a delay, so the test waits for it before taking the intent.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent shops = nextStarted(a);
        assertEquals(BessemShopActivity.class.getName(), shops.getComponent().getClassName());
        assertEquals("cp1", shops.getStringExtra("couponId"));

        // swipe "删除" removes the coupon on the server and from the list
        assertEquals(2, couponCount());
        tap(byTextEvenHidden(row(list, "新人5元券"), "删除"));
        waitFor(() -> !screen(a).contains("新人5元券"));
        assertEquals(1, couponCount());
    }

    // Coupon filter popup: shop coupons only -> none of the two platform coupons
    @Test
    public void couponFilterShowsOnlyTheChosenKind() {
        selectCommunity("c1");
        signIn();
        MyCouponsActivity a = start(MyCouponsActivity.class, coupons("MeFragment"));
        waitFor(() -> screen(a).contains("新人5元券"));
        // The title opens a popup of filters: shop coupons only shows the empty search view, and
        // usable brings 新人5元券 back.
        tap(a, R.id.my_coupons_title);
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        tap(pop.findViewById(R.id.my_coupon_shangjia_text));
        assertEquals(View.VISIBLE, a.findViewById(R.id.coupons_on_search).getVisibility());
        tap(a, R.id.my_coupons_title);
        pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        tap(pop.findViewById(R.id.my_coupon_usable_text));
        assertTrue(screen(a), screen(a).contains("新人5元券"));
    }

    @Test
    public void payingPicksAnOwnedCouponOrClaimsAShopCoupon() {
        selectCommunity("c1");
        signIn();
        MyCouponsActivity a = start(MyCouponsActivity.class, paying(120, false));
        shows(a, "可领取的代金券", "新人5元券");
        assertTrue(screen(a), screen(a).contains("洁净家政满100减10"));
        ListView list = a.findViewById(R.id.coupons_listview);
        // After the headers come the claimable coupons and then the owned ones, so headers + 0 is
        // claimable cp2 and headers + 1 is owned cp1; an owned pick returns at once with
        // RESULT_OK.
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 1); // the owned one, after the claimable
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("cp1", ((Coupon) shadowOf(a).getResultIntent().getSerializableExtra("coupon")).getId());

        MyCouponsActivity b = start(MyCouponsActivity.class, paying(120, false));
        waitFor(() -> screen(b).contains("可领取的代金券"));
        ListView list2 = b.findViewById(R.id.coupons_listview);
        // Picking a claimable coupon claims it on the server first, hence the wait; the page then
        // returns cp2, and the user holds 2 coupons.
        list2.performItemClick(null, list2.getHeaderViewsCount(), 0);
        waitFor(b::isFinishing);
        assertEquals("cp2", ((Coupon) shadowOf(b).getResultIntent().getSerializableExtra("coupon")).getId());
        assertEquals(2, couponCount());
    }

    // Coupon rules: below the minimum the coupon is listed as not usable and cannot be picked
    @Test
    public void payingBelowTheMinimumCannotPickTheCoupon() {
        selectCommunity("c1");
        signIn();
        MyCouponsActivity a = start(MyCouponsActivity.class, paying(40, true));
        waitFor(() -> screen(a).contains("暂不可用的代金券"));
        // With ignoreMinBill set, the conversion count button is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.coupons_btn_conversion_num).getVisibility());
        ListView list = a.findViewById(R.id.coupons_listview);
        // At 40 the only row is below its minimum, so clicking it leaves the page open.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        assertFalse(a.isFinishing());
        // The not-use button closes with result code 200 and a count of 0.
        tap(a, R.id.coupons_btn_on_use);
        assertEquals(200, shadowOf(a).getResultCode());
        assertEquals(0, shadowOf(a).getResultIntent().getIntExtra("count", -1));
    }

    @Test
    public void couponCentreClaimsThenUsesACoupon() {
        selectCommunity("c1");
        signIn();
        MyGetCouponActivity a = start(MyGetCouponActivity.class);
        shows(a, "洁净家政满100减10");
        ListView list = a.findViewById(R.id.get_coupons_listview);
        assertTrue(screen(a), screen(a).contains("新人5元券") && screen(a).contains("去使用") && screen(a).contains("立即领取"));

        // Finds the adapter position of shop coupon cp2; at copies it into an effectively final
        // variable for the lambdas.
        int shop = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Coupon && "cp2".equals(((Coupon) list.getAdapter().getItem(i)).getId())) shop = i;
        int at = shop;
        // performItemClick gets the adapter position, and as the id that position less the
        // headers.
        list.performItemClick(null, at, at - list.getHeaderViewsCount());
        waitFor(() -> "领取成功".equals(lastToast()));
        assertEquals(2, couponCount());
        // The claim sets the coupon's isLinqu flag in the adapter once the server answers.
        waitFor(() -> ((Coupon) list.getAdapter().getItem(at)).isLinqu());

        // The same row now leads to the page of the one shop, service 1, that the coupon is for.
        list.performItemClick(null, at, at - list.getHeaderViewsCount()); // now "去使用": the one shop it is for
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent shopPage = nextStarted(a);
        assertEquals(ServiceDetailsActivity.class.getName(), shopPage.getComponent().getClassName());
        assertEquals("1", shopPage.getStringExtra("service_id"));

        // The conversion button opens the VIP exchange page.
        tap(a, R.id.get_coupon_btn_conversion_num);
        assertEquals(ExchangeVIPActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void spreaderPageShowsRebatesSharesAndLeadsOn() throws Exception {
        signIn();
        MyGeneralizeActivity a = start(MyGeneralizeActivity.class);
        androidx.viewpager.widget.ViewPager pages = a.findViewById(R.id.generalize_img_viewpager);
        // The page must show both the invitee count of 2 and its banner pages before the share,
        // which uses the current page.
        waitFor(() -> text(a, R.id.generalize_tv_invite_person_num).equals("2") && pages.getAdapter().getCount() > 0);
        assertEquals("10.00", text(a, R.id.generalize_tv_money));
        assertEquals("0", text(a, R.id.generalize_tv_order_num));

        tap(a, R.id.generalize_btn_share); // the first page is a link
        // The share title and link come from that first page, and the share sheet is shown.
        assertEquals("邀请好友得奖励", shared("title"));
        assertEquals("http://www.shop.example/h5/invite.html", shared("targetUrl"));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.share_btn_wx));

        // The order and invite buttons open the same detail page: the order one with selected_tab
        // 1, the invite one with no tab extra.
        tap(a, R.id.generalize_btn_success_order);
        assertEquals(1, nextStarted(a).getIntExtra("selected_tab", 0));
        tap(a, R.id.generalize_btn_success_invite);
        Intent tab0 = nextStarted(a);
        assertEquals(GeneralizeDetailActivity.class.getName(), tab0.getComponent().getClassName());
        assertFalse(tab0.hasExtra("selected_tab"));
        tap(a, R.id.generalize_btn_tixian);
        assertEquals(MyIncomeActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void rebateDetailListsSignUpsThenOrders() {
        signIn();
        GeneralizeDetailActivity a = start(GeneralizeDetailActivity.class);
        shows(a, "邻居小王");
        String shown = screen(a);
        assertTrue(shown, shown.contains("注册成功(未下单)") && shown.contains("老同事") && shown.contains("注册成功(已下单)"));

        // The second tab lists only orders: the friend with no order drops out, the cancelled
        // order stays, and no rebate text shows.
        tap(a, R.id.generalize_detail_tab_tv_2);
        shows(a, "下单金额:");
        shown = screen(a);
        assertTrue(shown, shown.contains("老同事") && shown.contains("已取消") && !shown.contains("邻居小王"));
        assertFalse(shown, shown.contains("返利"));
    }

    // Empty state of the orders tab, for a user who invited nobody
    @Test
    public void rebateDetailWithNoFriendsSaysSo() {
        // A second account with no invitees opens directly on the orders tab through selected_tab
        // 1.
        login("13800000002", "123456");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GeneralizeDetailActivity.class).putExtra("selected_tab", 1);
        GeneralizeDetailActivity a = start(GeneralizeDetailActivity.class, i);
        waitFor(() -> screen(a).contains("暂无好友下单记录"));
    }
}
