/*
 * Robolectric tests open the supermarket shelf, flash-sale, more-services and coupon-shop screens
 * against the inherited test server, wait for their lists to load, then check what is shown, what
 * a tap adds to the cart, and which screen and id the next started intent carries. Most tests
 * first pick community c1; flashSalesNeedACommunity shows that without it the flash-sale list
 * stays empty. Adding to the cart needs a signed-in user. The more-services tabs are told apart by
 * pageOf, which reads each page fragment's private state field by reflection.
 */
package com.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.AppTest;
import com.android.activity.fragment.MoreServiceFragment;
import com.android.daojia.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Shelves and lists: supermarket shelves, flash sales, more services, shops for a coupon. */
public class ShelfJobsTest extends AppTest {

    /**
     * Builds an explicit intent for the given screen; tests add extras to it before starting.
     */
    private static Intent intent(Class<?> c) {
        return new Intent(RuntimeEnvironment.getApplication(), c);
    }

    @Test
    public void shopTheSupermarketShelves() {
        login("13800000001", "123456");
        selectCommunity("c1");
        // Opening on catId g1 with subCatId g12 shows one drink but not the other, so the
        // sub-category narrows the shelf from the start, and the tabs list both "all" and that
        // sub-category.
        SupermarketGoodsActivity a = start(SupermarketGoodsActivity.class,
                intent(SupermarketGoodsActivity.class).putExtra("catId", "g1").putExtra("subCatId", "g12"));
        waitFor(() -> screen(a).contains("可乐330ml"));
        assertFalse(screen(a).contains("矿泉水550ml"));
        assertTrue(screen(a).contains("全部") && screen(a).contains("碳酸饮料"));

        // Choosing another category in the left list reloads the shelf with that category's goods.
        clickText(a.findViewById(R.id.supermarket_goods_tab_left_recyclerview), "粮油调味");
        waitFor(() -> screen(a).contains("花生油1.8L") && screen(a).contains("东北大米5kg"));
        // One tap on this plus makes the cart badge visible with a count of 1.
        tap(a.findViewById(R.id.category_goods_item_buy_append_1));
        TextView badge = a.findViewById(R.id.supermarket_goods_cart_tv_count);
        waitFor(() -> badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText()));

        // Tapping the item's left part opens its details with id 2003.
        tap(a.findViewById(R.id.item_category_goods_left_layout));
        assertEquals("2003", startedFor(a, SupermarketDetailsActivity.class).getStringExtra("id"));
    }

    /** Adding past the stock stops with the stock message; a sub-category tap narrows the shelf. */
    @Test
    public void shelfStockLimitAndSubCategory() {
        login("13800000001", "123456");
        selectCommunity("c1");
        SupermarketGoodsActivity a = start(SupermarketGoodsActivity.class, intent(SupermarketGoodsActivity.class).putExtra("catId", "g2"));
        waitFor(() -> screen(a).contains("花生油1.8L") && screen(a).contains("东北大米5kg"));
        View plus = a.findViewById(R.id.category_goods_item_buy_append_1);
        // Three taps against a stock of 2: the third is refused with the stock toast and the shown
        // count stays at 2.
        tap(plus);
        tap(plus);
        tap(plus);
        waitFor(() -> "库存只有这么多了~".equals(lastToast()));
        assertEquals("2", ((TextView) a.findViewById(R.id.category_goods_item_tv_buy_num_1)).getText().toString());

        // The sub-category tab narrows the shelf: the oil drops out and the rice stays.
        clickText(a.findViewById(R.id.supermarket_goods_sub_category_tab_view), "米面");
        waitFor(() -> !screen(a).contains("花生油1.8L"));
        assertTrue(screen(a).contains("东北大米5kg"));
    }

    /** A guest's "+" goes to sign-in and nothing is added. */
    @Test
    public void shelfAddNeedsSignIn() {
        selectCommunity("c1");
        SupermarketGoodsActivity a = start(SupermarketGoodsActivity.class, intent(SupermarketGoodsActivity.class));
        waitFor(() -> screen(a).contains("矿泉水550ml"));
        // A guest's tap starts sign-in, and the badge stays hidden because nothing reached the
        // cart.
        tap(a.findViewById(R.id.category_goods_item_buy_append));
        startedFor(a, ThirdpartyLoginActivity.class);
        assertEquals(View.GONE, a.findViewById(R.id.supermarket_goods_cart_tv_count).getVisibility());
    }

    @Test
    public void browseFlashSalesAndOpenOne() {
        selectCommunity("c1");
        SeckillActivity a = start(SeckillActivity.class);
        waitFor(() -> screen(a).contains("全身推拿60分钟"));
        assertTrue(screen(a), screen(a).contains("按摩推拿") && screen(a).contains("舒心推拿"));
        // The buy button opens the service price details for id 1007.
        tap(a.findViewById(R.id.item_seckill_btn_buy));
        assertEquals("1007", startedFor(a, ServicePriceDetailsActivity.class).getStringExtra("id"));
    }

    /** A sale already over when the list comes leaves it at the next tick; the running one stays. */
    @Test
    public void flashSaleOverOnArrivalLeavesTheList() {
        selectCommunity("c1");
        // The event for item 1001 is given a start time one minute in the past, so it is over by
        // the time the list arrives.
        server.setEvent("1001", 60, System.currentTimeMillis() - 60000);
        SeckillActivity a = start(SeckillActivity.class);
        waitFor(() -> screen(a).contains("马上抢"));
        // Idling 1.5 s lets at least one countdown tick pass, and that tick removes the ended sale
        // while the running one stays.
        idle(1500);
        String shown = screen(a);
        assertTrue(shown, shown.contains("全身推拿60分钟") && !shown.contains("日常保洁2小时"));
    }

    /** Without a chosen community the flash-sale list loads nothing. */
    @Test
    public void flashSalesNeedACommunity() {
        // No community is selected in this test.
        SeckillActivity a = start(SeckillActivity.class);
        idle(500);
        assertFalse(screen(a).contains("全身推拿60分钟"));
    }

    /**
     * state is private in the fragment; reading it by reflection ties each page to its tab name,
     * such as recommend, sale or new, and an absent page throws.
     */
    private static View pageOf(MoreServiceActivity a, String state) throws Exception {
        Field f = MoreServiceFragment.class.getDeclaredField("state");
        f.setAccessible(true);
        for (Fragment fr : a.getSupportFragmentManager().getFragments())
            if (fr instanceof MoreServiceFragment && state.equals(f.get(fr))) return fr.getView();
        throw new AssertionError("no page " + state);
    }

    @Test
    public void browseMoreServicesAndOpenAShop() throws Exception {
        selectCommunity("c1");
        MoreServiceActivity a = start(MoreServiceActivity.class);
        idle(600); // the first page loads 500 ms after start
        waitFor(() -> screen(a).contains("快修家电"));
        String shown = screen(a);
        // The recommend page lists services but not the convenience store.
        assertTrue(shown, shown.contains("舒心推拿") && !shown.contains("社区便利店"));
        // Clicking inside the recommend page opens service 2.
        clickText(pageOf(a, "recommend"), "快修家电");
        assertEquals("2", startedFor(a, ServiceDetailsActivity.class).getStringExtra("service_id"));

        // The third tab shows the sale page; its fragment may not be attached yet, so pageOf
        // failures are caught and the poll tries again.
        tap(a.findViewById(R.id.more_service_tabwidget_layout_3));
        waitFor(() -> {
            try {
                return pageOf(a, "sale").findViewById(R.id.item_more_service_layout) != null;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Opened with sort=new (from a link) it shows the newest tab, loaded. */
    @Test
    public void moreServicesOpenOnTheNewestTab() throws Exception {
        selectCommunity("c1");
        // The sort extra set to new opens the screen on the newest tab, already loaded, with the
        // expected service as its first row.
        MoreServiceActivity a = start(MoreServiceActivity.class, intent(MoreServiceActivity.class).putExtra("sort", "new"));
        waitFor(() -> {
            try {
                return pageOf(a, "new").findViewById(R.id.item_more_service_layout) != null;
            } catch (Exception e) {
                return false;
            }
        });
        TextView title = pageOf(a, "new").findViewById(R.id.item_more_service_text_title);
        assertEquals("舒心推拿", title.getText().toString());
    }

    @Test
    public void shopsWhereACouponCanBeUsed() {
        selectCommunity("c1");
        // Coupon cp2 narrows the list to the shop where it applies, leaving the other shop out.
        BessemShopActivity a = start(BessemShopActivity.class, intent(BessemShopActivity.class).putExtra("couponId", "cp2"));
        waitFor(() -> screen(a).contains("洁净家政"));
        assertFalse(screen(a).contains("快修家电"));
        tap(a.findViewById(R.id.item_service_left_layout));
        assertEquals("1", startedFor(a, ServiceDetailsActivity.class).getStringExtra("service_id"));
    }

    /** The refresh button reloads the list and keeps the screen open. */
    @Test
    public void couponShopsRefreshKeepsTheScreen() {
        selectCommunity("c1");
        BessemShopActivity a = start(BessemShopActivity.class, intent(BessemShopActivity.class).putExtra("couponId", "cp1"));
        waitFor(() -> screen(a).contains("洁净家政") && screen(a).contains("快修家电"));
        // Refresh must reload rather than finish the screen; the second shop showing again
        // confirms the reload.
        tap(a.findViewById(R.id.bessem_shop_btn_refresh));
        assertFalse(a.isFinishing());
        waitFor(() -> screen(a).contains("快修家电"));
    }
}
