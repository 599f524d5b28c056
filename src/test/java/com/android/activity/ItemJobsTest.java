/*
 * Robolectric tests for what the service item page shows and for how its cart, coupon and variant
 * dialogs behave. The item helper starts the page by price id and waits for more than the name: it
 * also waits for the provider line and the variant selector's label, which arrive in separate
 * answers. Tests then read the screen text, tap the shop, comment, menu and coupon entries, and
 * drive the add-to-cart dialog's spec chips and quantity button. Results are checked in
 * CartManager, in the started intents and on the test server.
 */
package com.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.AppTest;
import com.android.control.CartManager;
import com.android.daojia.R;
import com.android.view.MultipleTextViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ItemJobsTest extends AppTest {

    /** Opens an item page and waits until the item and its extra data (times, variants) are shown. */
    static ServicePriceDetailsActivity item(String id, String name) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ServicePriceDetailsActivity.class).putExtra("id", id);
        ServicePriceDetailsActivity a = start(ServicePriceDetailsActivity.class, i);
        // the variants' answer fills the selector row's label
        until(() -> screen(a).contains(name) && screen(a).contains("提供")
                && text(a.getWindow().getDecorView(), R.id.f_sp_details_service_similar_name_text).length() > 0);
        // The extra idle after the wait gives remaining posted work time to finish before the
        // assertions read the screen.
        idle(300);
        return a;
    }

    @Test
    public void itemPageShowsTheItemAndLeadsToItsShopCommentsAndSimilarItems() {
        selectCommunity("c1");
        login("13800000001", "123456");
        ServicePriceDetailsActivity a = item("1001", "日常保洁2小时");
        String s = screen(a);
        assertTrue(s, s.contains("客厅、卧室、厨房、卫生间日常清洁") && s.contains("此服务由洁净家政提供") && s.contains("最近可约")
                && s.contains("2条评论") && s.contains("还可以，时间有点紧"));
        ViewPager pager = a.findViewById(R.id.viewpager);

        // The comment row switches the page's own pager to its third tab, index 2.
        tap(a.findViewById(R.id.f_sp_details_comment_btn_layout));
        assertEquals(2, pager.getCurrentItem());
        // The root view of the comment list is used so that the tab counters, which sit outside
        // the list, can be read.
        View comments = a.findViewById(R.id.cf_comment_list_comment).getRootView();
        // The first comment tab's counter must reach 2, matching the "2条评论" shown on the item
        // page.
        until(() -> "2".equals(text(comments, R.id.cf_comment_tab_tv_1_1)));

        // The shop button opens the shop page for shop 1, the provider of item 1001.
        tap(a.findViewById(R.id.f_sp_details_btn_shop));
        Intent next = nextStarted(a);
        assertEquals(ServiceDetailsActivity.class.getName(), className(next));
        assertEquals("1", next.getStringExtra("service_id"));
        tap(a.findViewById(R.id.f_sp_details_other_btn_more));
        next = nextStarted(a);
        assertEquals(PriceSimilarActivity.class.getName(), className(next));
        assertEquals("1001", next.getStringExtra("priceId"));

        // the menu's search entry
        tap(a.findViewById(R.id.sp_details_btn_menu));
        // The menu is a popup window, so it is found as the application's latest popup and not
        // among the activity's views.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tap(menu.getContentView().findViewById(R.id.btn_service_search));
        assertEquals(SearchActivity.class.getName(), className(nextStarted(a)));
    }

    // the item page's coupon list claims a coupon as the shop page does
    @Test
    public void itemPageClaimsACoupon() throws Exception {
        selectCommunity("c1");
        login("13800000001", "123456");
        // The count is read before the claim, so the check below is a +1 change and does not
        // depend on the starting value.
        int coupons = new JSONObject(server.user("10001")).getInt("couponCount");
        ServicePriceDetailsActivity a = item("1001", "日常保洁2小时");
        // Tapping the coupon label opens a dialog that lists the shop's two coupons.
        clickText(a.getWindow().getDecorView(), "满50减5");
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_get_coupons_listview);
        assertEquals(2, list.getAdapter().getCount());
        // Clicks the second coupon, position 1, the way ListView reports a row click, passing that
        // row's adapter id.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        until(() -> "领取成功".equals(lastToast()));
        assertEquals(coupons + 1, new JSONObject(server.user("10001")).getInt("couponCount"));
    }

    // an item on flash sale shows the sale price, the usual price and the time left
    @Test
    public void flashSaleItemShowsSalePriceAndCountdown() {
        selectCommunity("c1");
        ServicePriceDetailsActivity a = item("1007", "全身推拿60分钟");
        String s = screen(a);
        // The sale price 128 appears as its own cell, the usual price as "原价168元", and the
        // countdown as three two-digit cells. (?s) lets .* cross line breaks in case the screen
        // text spans lines.
        assertTrue(s, s.contains("| 128 |") && s.contains("原价168元") && s.matches("(?s).*\\| \\d\\d \\| \\d\\d \\| \\d\\d \\|.*"));
    }

    // a withdrawn item says so and shows the reload view
    @Test
    public void withdrawnItemShowsMessageAndReload() {
        selectCommunity("c1");
        // The item helper is not used here because it waits for item content that a withdrawn item
        // never shows.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ServicePriceDetailsActivity.class).putExtra("id", "9999");
        ServicePriceDetailsActivity a = start(ServicePriceDetailsActivity.class, i);
        until(() -> "该服务已下架".equals(lastToast()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.f_sp_details_nodata_layout).getVisibility());
    }

    // the tariffs table of an item with specs
    @Test
    public void itemWithSpecsShowsItsTariffs() {
        selectCommunity("c1");
        ServicePriceDetailsActivity a = item("1006", "洗衣机清洗");
        String s = screen(a);
        // Each spec row pairs a name with a per-unit price, 100 for 波轮 and 130 for 滚筒.
        assertTrue(s, s.contains("收费项目") && s.contains("波轮") && s.contains("100元/台") && s.contains("滚筒") && s.contains("130元/台"));
    }

    @Test
    public void pickASpecAndQuantityAndAddToCart() {
        selectCommunity("c1");
        login("13800000001", "123456");
        ServicePriceDetailsActivity a = item("1006", "洗衣机清洗");
        // An item with specs opens the add-to-cart dialog instead of adding at once.
        tap(a.findViewById(R.id.sp_details_layout_add_cart));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        MultipleTextViewGroup specs = d.findViewById(R.id.dialog_price_add_cart_mtvg_sku);
        assertEquals(2, specs.getChildCount());
        assertEquals(0, specs.getSelectedIndex()); // the first spec is preselected
        // Choosing the second spec updates both the chosen-spec label and the price, 130 for 滚筒.
        specs.getChildAt(1).performClick();
        assertEquals("已选:洗衣机清洗,滚筒", text(d.getWindow().getDecorView(), R.id.dialog_price_add_cart_tv_sku_name));
        assertEquals("130", text(d.getWindow().getDecorView(), R.id.dialog_price_add_cart_tv_price));
        // One tap on plus takes the count from 1 to 2.
        d.findViewById(R.id.dialog_price_add_cart_iv_count_increase).performClick();
        assertEquals("2", text(d.getWindow().getDecorView(), R.id.dialog_price_add_cart_tv_count));

        // Confirming closes the dialog and stores quantity 2 together with the chosen spec.
        tap(d.findViewById(R.id.dialog_price_add_cart_btn_cart));
        assertFalse(d.isShowing());
        CartManager cart = CartManager.getInstance(a);
        assertEquals(2, cart.getPriceCount("1006"));
        assertEquals("滚筒", cart.getPriceSku("1006").getSkuName());
        // The count badge on the page updates later, hence the 1500 ms idle before reading it.
        idle(1500);
        assertEquals("2", text(a.getWindow().getDecorView(), R.id.sp_details_tv_buy_count));

        // the spec is remembered: the next add goes straight to the cart, where 2 more would pass the limit of 3
        tap(a.findViewById(R.id.sp_details_layout_add_cart));
        // The cart count is unchanged and the limit message shows in the latest dialog, so the
        // second add was refused.
        assertEquals(2, cart.getPriceCount("1006"));
        assertTrue(screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("该项目每单限购3份"));
    }

    // a spec must be chosen; quantities stop at the item's limit
    @Test
    public void specIsRequiredAndQuantityStopsAtTheLimit() {
        selectCommunity("c1");
        login("13800000001", "123456");
        ServicePriceDetailsActivity a = item("1006", "洗衣机清洗");
        tap(a.findViewById(R.id.sp_details_layout_add_cart));
        Dialog d = ShadowDialog.getLatestDialog();
        MultipleTextViewGroup specs = d.findViewById(R.id.dialog_price_add_cart_mtvg_sku);
        specs.getChildAt(0).performClick(); // tapping the chosen spec again clears it
        assertEquals(-1, specs.getSelectedIndex());
        // Confirming with no spec shows a prompt in the latest dialog, and nothing reaches the
        // cart.
        tap(d.findViewById(R.id.dialog_price_add_cart_btn_cart));
        assertTrue(screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("请选择一个服务规格"));
        assertEquals(0, CartManager.getInstance(a).getPriceCount("1006"));

        // 1006 may be bought at most 3 times per order: the quantity stops there
        specs.getChildAt(1).performClick();
        View plus = d.findViewById(R.id.dialog_price_add_cart_iv_count_increase);
        // Three taps from 1 would make 4, but the count stops at 3 and the limit message appears.
        for (int k = 0; k < 3; k++) plus.performClick();
        assertEquals("3", text(d.getWindow().getDecorView(), R.id.dialog_price_add_cart_tv_count));
        assertTrue(screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("该项目每单限购3份"));
    }

    // picking another variant of the item's group reloads the page with it
    @Test
    public void pickingAnotherVariantReloadsThePage() {
        selectCommunity("c1");
        login("13800000001", "123456");
        ServicePriceDetailsActivity a = item("1001", "日常保洁2小时");
        // The selector row still shows its placeholder, and tapping it opens the variant dialog.
        clickText(a.getWindow().getDecorView(), "请选择项目");
        Dialog d = ShadowDialog.getLatestDialog();
        MultipleTextViewGroup variants = d.findViewById(R.id.dialog_price_add_cart_mtvg);
        // The dialog lists the variants of this item's group, the second being the 3-hour item.
        assertEquals("日常保洁3小时", ((TextView) variants.getChildAt(1)).getText().toString());
        // In variant mode the dialog's main button reads "确定选择" instead of a buy label.
        assertEquals("确定选择", text(d.getWindow().getDecorView(), R.id.dialog_price_add_cart_btn_buy));
        variants.getChildAt(1).performClick();
        // Picking a variant reloads the page behind the open dialog, and "适合两居室" is text of item
        // 1002.
        until(() -> screen(a).contains("适合两居室"));
        tap(d.findViewById(R.id.dialog_price_add_cart_btn_buy));
        assertFalse(d.isShowing());

        // adding now adds the chosen variant
        tap(a.findViewById(R.id.sp_details_layout_add_cart));
        // The cart counts 1002 and not 1001, so the page's current item changed along with the
        // variant.
        assertEquals(1, CartManager.getInstance(a).getPriceCount("1002"));
        assertEquals(0, CartManager.getInstance(a).getPriceCount("1001"));
    }

    // each tap on add-to-cart of an item without specs puts one more in the cart
    @Test
    public void eachAddToCartAddsOneMore() {
        selectCommunity("c1");
        login("13800000001", "123456");
        ServicePriceDetailsActivity a = item("1004", "空调清洗（挂机）");
        tap(a.findViewById(R.id.sp_details_layout_add_cart));
        tap(a.findViewById(R.id.sp_details_layout_add_cart));
        // Item 1004 has no specs, so two taps give a count of 2.
        assertEquals(2, CartManager.getInstance(a).getPriceCount("1004"));
    }

    // adding to the cart needs a signed-in user
    @Test
    public void addingToCartWithoutSignInOpensLogin() {
        selectCommunity("c1");
        ServicePriceDetailsActivity a = item("1004", "空调清洗（挂机）");
        tap(a.findViewById(R.id.sp_details_layout_add_cart));
        assertEquals(ThirdpartyLoginActivity.class.getName(), className(nextStarted(a)));
        // The guest's tap adds nothing to the cart.
        assertEquals(0, CartManager.getInstance(a).getGoodsTotalCount());
        // The page stays in place with its add button still shown.
        assertTrue(byText(a.getWindow().getDecorView(), "加入购物车") != null);
    }
}
