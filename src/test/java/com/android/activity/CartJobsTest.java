/*
 * Exercises the cart screen through its visible rows. Tests put prices into the CartManager
 * singleton by id, open MyCartActivity and wait for the rendered data. They then tap the plus,
 * minus, checkbox, delete, settle and clear controls of a store row and check cart counts, the row
 * price, toasts, dialogs and started activities. Rows are found by walking up from a shown text to
 * the view that holds the settle button, so titles act as row keys. The last test places a goods
 * order through BuyActivity and then checks the often-bought list built from it.
 */
package com.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.AppTest;
import com.android.bean.Price;
import com.android.control.CartManager;
import com.android.daojia.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The cart (MyCartActivity with CartGoodsAdapter) and the often-bought list, against the stand-in server. */
@Config(qualifiers = "h2000dp")
public class CartJobsTest extends AppTest {
    /**
     * The cart singleton, read after each tap to check what was saved.
     */
    private static CartManager cart() {
        return CartManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Puts n of a price in the cart, as the item pages do. */
    private static void put(String serviceId, String priceId, int n) {
        // Only the id is set; the cart keeps counts per price id, which getPriceCount reads back.
        Price p = new Price();
        p.setId(priceId);
        cart().appendServicePriceCount(serviceId, p, n);
    }

    /** Opens the cart and waits for its rows from the server. */
    private static MyCartActivity openCart(String shows) {
        // An empty cart shows nothing to wait for, so the empty-cart tests call start directly
        // instead.
        MyCartActivity a = start(MyCartActivity.class);
        waitFor(() -> screen(a).contains(shows));
        return a;
    }

    /** The cart row (store) whose title is the given one. */
    private static View row(Activity a, String title) {
        // The title may be a store name or an item name, since both lie inside the store row; a
        // title that is not shown fails with a message.
        View t = byText(a.getWindow().getDecorView(), title);
        assertNotNull(title + " not shown", t);
        // Climbs parents until a view holds the settle button, which is the store row.
        View v = t;
        while (v.findViewById(R.id.cart_item_btn_settle) == null) v = (View) v.getParent();
        return v;
    }

    private static String priceOf(Activity a, String title) {
        // The row's price text is the total of the ticked items after reductions, with no currency
        // sign.
        return ((TextView) row(a, title).findViewById(R.id.cart_item_tv_price)).getText().toString();
    }

    @Test
    public void cartShowsCurrentPricesAndPromotions() {
        login("13800000001", "123456");
        // Three of 1001 at 80 each make 240; passing 200 takes the shop's 20 off, so the row shows
        // 220.
        put("1", "1001", 3);
        // Two of 2001 fall 16 short of the convenience store's 20 minimum, so each costs 2: 20 − 2
        // × 2 = 16.
        put("4", "2001", 2);
        MyCartActivity a = openCart("社区便利店");
        String shown = screen(a);
        assertTrue(shown, shown.contains("洁净家政") && shown.contains("日常保洁2小时") && shown.contains("矿泉水550ml"));
        assertTrue(shown, shown.contains("已购满200元，已减20元") && shown.contains("240元"));
        assertEquals("220", priceOf(a, "洁净家政"));
        assertTrue(shown, shown.contains("满20元起购，还差16元"));
        // With rows present, the empty-cart layout is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.fragment_cart_null_layout).getVisibility());
    }

    @Test
    public void emptyCartShowsTheEmptyPage() {
        MyCartActivity a = start(MyCartActivity.class);
        // When the cart starts empty the clear button is hidden too; compare
        // minusAtOneOffersToRemoveTheItem, where it stays shown after the last item goes.
        assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_cart_null_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.cart_btn_clear).getVisibility());
    }

    @Test
    public void plusAndMinusChangeTheCountAndTotal() {
        put("1", "1001", 2);
        MyCartActivity a = openCart("洁净家政");
        // Plus is saved at once: the cart count goes from 2 to 3 and the row total becomes 220.
        tap(row(a, "洁净家政").findViewById(R.id.cart_sub_item_count_plus));
        assertEquals(3, cart().getPriceCount("1001"));
        assertEquals("220", priceOf(a, "洁净家政")); // 240 less 20 from 200
        tap(row(a, "洁净家政").findViewById(R.id.cart_sub_item_count_minus));
        assertEquals(2, cart().getPriceCount("1001"));
        // The row's count text follows the cart back down to 2.
        assertEquals("2", ((TextView) row(a, "洁净家政").findViewById(R.id.cart_sub_item_tv_count)).getText().toString());
    }

    @Test
    public void plusStopsAtTheLimitAndTheStock() {
        // 10 is 2002's purchase limit, so one more plus is refused with the limit toast and the
        // count stays 10.
        put("4", "2002", 10);
        MyCartActivity a = openCart("可乐330ml");
        tap(row(a, "社区便利店").findViewById(R.id.cart_sub_item_count_plus));
        assertEquals("此商品仅限购10件，看看其他商品吧~", lastToast());
        assertEquals(10, cart().getPriceCount("2002"));
        // The first page is finished and the cart cleared, so the second check starts with 2004
        // alone.
        a.finish();
        cart().clearAndSave();
        // 2004 has 2 in stock, so plus from 2 is refused with the stock toast.
        put("4", "2004", 2);
        MyCartActivity b = openCart("花生油1.8L");
        tap(row(b, "社区便利店").findViewById(R.id.cart_sub_item_count_plus));
        assertEquals("库存只有这么多了~", lastToast());
        assertEquals(2, cart().getPriceCount("2004"));
    }

    @Test
    public void minusAtOneOffersToRemoveTheItem() {
        put("1", "1001", 1);
        MyCartActivity a = openCart("洁净家政");
        // Minus at a count of 1 asks before removing: cancel keeps the item at 1, confirm empties
        // the cart.
        tap(row(a, "洁净家政").findViewById(R.id.cart_sub_item_count_minus));
        clickInDialog("取消");
        assertEquals(1, cart().getPriceCount("1001"));
        tap(row(a, "洁净家政").findViewById(R.id.cart_sub_item_count_minus));
        clickInDialog("确定");
        assertEquals(0, cart().getGoodsTotalCount());
        // A short idle lets the page react to the now-empty cart before the empty layout is
        // checked.
        idle(100);
        assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_cart_null_layout).getVisibility());
        assertTrue(a.findViewById(R.id.cart_btn_clear).isShown()); // still offered: clearing now only hints
        tap(a.findViewById(R.id.cart_btn_clear));
        assertEquals("购物车里还没有商品", lastToast());
    }

    @Test
    public void tickingItemsChangesTheTotal() {
        // 1001 at 80 and 1002 at 110 give 190 with both ticked; unticking the first sub-item,
        // 1001, leaves 110.
        put("1", "1001", 1);
        put("1", "1002", 1);
        MyCartActivity a = openCart("洁净家政");
        assertEquals("190", priceOf(a, "洁净家政"));
        tap(row(a, "洁净家政").findViewById(R.id.cart_sub_item_checkbox));
        assertEquals("110", priceOf(a, "洁净家政"));
        // The store checkbox ticks all when some are unticked and unticks all when all are ticked,
        // so the total goes 110, 190, 0.
        tap(row(a, "洁净家政").findViewById(R.id.cart_item_checkbox_all)); // not all ticked: ticks all
        assertEquals("190", priceOf(a, "洁净家政"));
        tap(row(a, "洁净家政").findViewById(R.id.cart_item_checkbox_all));
        assertEquals("0", priceOf(a, "洁净家政"));
        // With nothing ticked, settling is refused with a toast.
        tap(row(a, "洁净家政").findViewById(R.id.cart_item_btn_settle));
        assertEquals("请至少选择一个项目", lastToast());
    }

    @Test
    public void storeCanBeRemovedOrMovedToFavourites() {
        login("13800000001", "123456");
        put("1", "1001", 1);
        put("2", "1004", 1);
        MyCartActivity a = openCart("快修家电");
        // The delete dialog offers removal or a move to favourites; 确认删除 drops the whole store
        // entry, so getCartService returns null.
        tap(row(a, "洁净家政").findViewById(R.id.cart_item_btn_detele));
        clickInDialog("确认删除");
        assertEquals(null, cart().getCartService("1"));
        tap(row(a, "快修家电").findViewById(R.id.cart_item_btn_detele));
        // The move to favourites goes through the server, hence the wait; the price id then shows
        // in user 10001's favourites.
        clickInDialog("移入关注");
        waitFor(() -> cart().getGoodsTotalCount() == 0);
        assertEquals("已移入关注", lastToast());
        assertTrue(server.favourites("10001"), server.favourites("10001").contains("1004"));
    }

    @Test
    public void clearingTheCartEmptiesItOrMovesAllToFavourites() {
        login("13800000001", "123456");
        put("1", "1001", 1);
        put("2", "1004", 1);
        MyCartActivity a = openCart("快修家电");
        // Clearing with 移入关注 moves every price from both stores to favourites and leaves the empty
        // layout.
        tap(a.findViewById(R.id.cart_btn_clear));
        clickInDialog("移入关注");
        waitFor(() -> cart().getGoodsTotalCount() == 0);
        String fav = server.favourites("10001");
        assertTrue(fav, fav.contains("1001") && fav.contains("1004"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_cart_null_layout).getVisibility());
        put("1", "1001", 1);
        MyCartActivity b = openCart("洁净家政");
        // Clearing with 确认删除 empties the cart with no server wait.
        tap(b.findViewById(R.id.cart_btn_clear));
        clickInDialog("确认删除");
        assertEquals(0, cart().getGoodsTotalCount());
    }

    @Test
    public void cartLeadsToShopsItemsAndMessages() {
        put("1", "1001", 1);
        MyCartActivity a = openCart("洁净家政");
        // The store title leads to the shop page for service 1, and the item title leads to that
        // price's page with its id.
        tap(row(a, "洁净家政").findViewById(R.id.cart_item_tv_title));
        Intent shop = nextStarted(a);
        assertEquals(ServiceDetailsActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("1", shop.getStringExtra("service_id"));
        see(a);
        clickText(row(a, "洁净家政"), "日常保洁2小时");
        Intent item = nextStarted(a);
        assertEquals(ServicePriceDetailsActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("1001", item.getStringExtra("id"));
        // Without a signed-in user the chat button leads to login.
        tap(a.findViewById(R.id.cart_image_chat));
        assertEquals(ThirdpartyLoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        cart().clearAndSave();
        // The empty cart's shopping button goes back to the main page.
        MyCartActivity b = start(MyCartActivity.class);
        tap(b.findViewById(R.id.cart_no_goods_shopping));
        assertEquals(MainActivity.class.getName(), nextStarted(b).getComponent().getClassName());
    }

    @Test
    public void settlingAStoreOpensTheOrderPage() {
        put("1", "1001", 1);
        MyCartActivity a = openCart("洁净家政");
        tap(row(a, "洁净家政").findViewById(R.id.cart_item_btn_settle));
        // Settling with no user goes to login first; after signing in, the same tap opens the
        // order page for that store.
        assertEquals(ThirdpartyLoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        login("13800000001", "123456");
        tap(row(a, "洁净家政").findViewById(R.id.cart_item_btn_settle));
        Intent buy = nextStarted(a);
        assertEquals(BuyActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("1", buy.getStringExtra("service_id"));
    }

    @Test
    public void settlingChecksTheStoresRules() {
        login("13800000001", "123456");
        put("4", "2001", 2);
        put("3", "1007", 1);
        put("3", "1008", 1);
        MyCartActivity a = openCart("舒心推拿");
        // 2001 × 2 is 4 against a 20 minimum, so settling asks for 16 more, with both amounts
        // printed as decimals.
        tap(row(a, "社区便利店").findViewById(R.id.cart_item_btn_settle));
        assertEquals("该店铺20.0元起购，请添加16.0元服务即可下单", lastToast());
        // Shop 3 takes one service per order, so settling two of its prices shows a dialog and
        // starts no page.
        tap(row(a, "舒心推拿").findViewById(R.id.cart_item_btn_settle));
        assertNotNull(byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "抱歉！该店每单只能预约一项服务，如需预约多项服务请分成多个订单"));
        assertEquals(null, nextStarted(a));
    }

    @Test
    public void oftenBoughtGoodsAndServicesCanBeRebought() {
        login("13800000001", "123456");
        selectCommunity("c1");
        // A goods price is ordered through BuyActivity first, so it appears in the often-bought
        // list.
        put("4", "2003", 1); // one goods order first, through the order page
        BuyActivity buy = Robolectric.buildActivity(BuyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BuyActivity.class).putExtra("service_id", "4")).setup().get();
        waitFor(() -> screen(buy).contains("合计"));
        pickAddress(buy);
        pickTime(buy);
        submit(buy);
        // Submitting the order empties the cart.
        assertEquals(0, cart().getGoodsTotalCount());

        MyOftenBuyActivity a = start(MyOftenBuyActivity.class);
        waitFor(() -> screen(a).contains("东北大米5kg") && screen(a).contains("快修家电"));
        assertTrue(screen(a), screen(a).contains("洁净家政"));
        View goods = byText(a.getWindow().getDecorView(), "东北大米5kg");
        while (goods.findViewById(R.id.supermarket_item_buy_append) == null) goods = (View) goods.getParent();
        // Each tap of the append button adds one of 2003, so two taps give a count of 2.
        tap(goods.findViewById(R.id.supermarket_item_buy_append));
        tap(goods.findViewById(R.id.supermarket_item_buy_append));
        assertEquals(2, cart().getPriceCount("2003"));
        // A long idle comes before the floating cart count is read, and it must show 2.
        idle(1000);
        assertEquals("2", ((TextView) a.findViewById(R.id.often_buy_cart_tv_count)).getText().toString());
        // Climbs from the shop name's text to the first view with a click listener, which opens
        // the shop page for service 2.
        View v = byText(a.getWindow().getDecorView(), "快修家电");
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        tap(v);
        Intent shop = nextStarted(a);
        assertEquals(ServiceDetailsActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("2", shop.getStringExtra("service_id"));
        assertTrue(a.findViewById(R.id.often_buy_cart_layout).isShown());
        tap(a.findViewById(R.id.often_buy_cart_layout));
        assertEquals(MyCartActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }
}
