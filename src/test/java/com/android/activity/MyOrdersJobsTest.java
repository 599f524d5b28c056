/*
 * Drives the buyer's orders screens end to end under Robolectric. Each test signs in and usually
 * places its own order with a JSON post to the test server. It then opens the orders tab of
 * MainActivity or the GuestOrderActivity page, taps through it, and checks the screen text, the
 * intents started and the order record the server keeps. loginAndOrder stores the signed-in user
 * in userId, and ordersTab and orderOnServer read that field, so it must run before them when a
 * test needs its own order. Paid flag and status are set on server before a page opens, so the
 * page loads with them.
 */
package com.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.AppTest;
import com.android.daojia.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import stub.server.StubServer;

/** My orders: the orders tab, the order page and the buyer's actions on them, against the stand-in server. */
public class MyOrdersJobsTest extends AppTest {

    /** The orders tab lists my orders with badges, a state tab narrows the list, and a row opens the order. */
    @Test
    public void ordersTabListsMyOrdersByState() throws Exception {
        String id = loginAndOrder("");
        MainActivity main = ordersTab();
        ListView list = main.findViewById(R.id.my_order_list_orders);
        shows(main, "洁净家政", "待支付", "立即支付");
        // The adapter is wrapped for header views, so the row count is read from getWrappedAdapter
        // and must equal however many orders the server holds for userId.
        assertEquals(new JSONArray(server.orders(userId)).length(), ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
        // The second tab's badge counts that tab's orders, and only the order just placed is
        // expected there.
        assertEquals("1", ((TextView) main.findViewById(R.id.my_order_tabwidget_2_point)).getText().toString());
        tapLoaded(main.findViewById(R.id.my_order_tabwidget_2));
        // Picking a tab reloads the list asynchronously, so the test polls until the list has
        // narrowed to the single order.
        waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 1);
        shows(main, "洁净家政", "立即支付");
        // Position 1 rather than 0, because the list adapter also carries header views ahead of
        // the orders.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent open = nextStarted(main);
        assertEquals(GuestOrderActivity.class.getName(), open.getComponent().getClassName());
        // The order page learns which order to show only from the "myOrderId" extra.
        assertEquals(id, open.getStringExtra("myOrderId"));
    }

    /** A tab picked while the first tab's orders still load lists its own orders, and the progress closes. */
    @Test
    public void tabPickedWhileLoadingListsItsOwnOrders() throws Exception {
        loginAndOrder("");
        selectCommunity("c1");
        MainActivity main = start(MainActivity.class);
        // the stand-in server answers nothing while its store is held: the list of all orders is still out when the tab is picked
        Field store = StubServer.class.getDeclaredField("st");
        // The field is read by reflection and made accessible whatever its declared access, so the
        // test can lock on the server's store object.
        store.setAccessible(true);
        // While this monitor is held the server cannot answer, so both the switch to the orders
        // tab and the tab pick happen before any list arrives.
        synchronized (store.get(server)) {
            // Index 3 opens the orders tab, which starts loading the list of all orders.
            main.change2Fragment(3);
            tap(main.findViewById(R.id.my_order_tabwidget_2));
        }
        // The progress dialog is taken after the lock is released, and it closes only once the
        // loading finishes.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        // Gives any late answer for the first tab time to land, so the count below is of the final
        // list.
        idle(300);
        ListView list = main.findViewById(R.id.my_order_list_orders);
        assertEquals(1, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
        shows(main, "洁净家政", "立即支付");
    }

    /** The order page shows the shop, the items, the paid state and the progress from the server. */
    @Test
    public void orderPageShowsDetailsAndProgress() {
        // 880001 already exists on the server for this login, so no order is placed here.
        login("13800000001", "123456");
        GuestOrderActivity page = orderPage("880001");
        shows(page, "日常保洁2小时", "洁净家政", "已支付", "实付金额:", "状态跟踪", "已完成");
        // A paid order has no pay button, so it is GONE rather than hidden in place.
        assertEquals(View.GONE, page.findViewById(R.id.order_btn_apliy).getVisibility());
    }

    /** A home-visit order's page shows the address it was placed to and its contact. */
    @Test
    public void orderPageShowsTheAddressAndContact() {
        login("13800000001", "123456");
        GuestOrderActivity page = orderPage("880001");
        shows(page, "北京 朝阳区阳光花园 3号楼2单元501", "张先生   13800000001");
        // The order was placed to a home address, so the in-shop label must not appear anywhere on
        // the page.
        assertFalse(see(page).contains("到店服务"));
    }

    /** An unpaid order's page offers pay, which opens the pay screen as an order payment with its coupon. */
    @Test
    public void payButtonOnOrderPageOpensThePayScreen() throws Exception {
        String id = loginAndOrder("cp1");
        GuestOrderActivity page = orderPage(id);
        // The page loads the order asynchronously, and the pay button acts only once the unpaid
        // state is shown.
        waitFor(() -> screen(page).contains("未支付"));
        tapLoaded(page.findViewById(R.id.order_btn_apliy));
        Intent pay = nextStarted(page);
        assertEquals(SelectBuyPaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertTrue(pay.getBooleanExtra("isOrderPay", false));
        assertEquals(id, pay.getStringExtra("myOrderId"));
        assertEquals("cp1", pay.getStringExtra("couponId"));
        // The total is 85, while the same order without a coupon is billed 90 in the refund test,
        // so the coupon's effect reaches the pay screen.
        assertEquals(85.0, pay.getDoubleExtra("totalMoney", 0), 0.001);
    }

    /** Paying from the list an order that holds a coupon is an order payment too. */
    @Test
    public void listPayWithACouponIsAnOrderPayment() throws Exception {
        String id = loginAndOrder("cp1");
        MainActivity main = ordersTab();
        waitFor(() -> screen(main).contains("立即支付"));
        // byText picks the pay button on the first row that shows it, and the new order is the
        // only unpaid one.
        tapLoaded(byText(main.getWindow().getDecorView(), "立即支付"));
        Intent pay = started(main);
        assertEquals(SelectBuyPaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertTrue(pay.getBooleanExtra("isOrderPay", false));
        assertEquals(id, pay.getStringExtra("myOrderId"));
        assertEquals("cp1", pay.getStringExtra("couponId"));
    }

    /** Cancelling asks for a reason, then cancels the order on the server. */
    @Test
    public void cancelOrderNeedsAReasonThenCancels() throws Exception {
        String id = loginAndOrder("");
        GuestOrderActivity page = orderPage(id);
        waitFor(() -> screen(page).contains("未支付"));
        tapLoaded(page.findViewById(R.id.order_guest_btn_cancel_order));
        Dialog d = ShadowDialog.getLatestDialog();
        // The first confirm has no reason chosen or typed, so it only gives the toast and sends
        // nothing.
        tapLoaded(d.findViewById(R.id.dialog_btn_ok));
        assertEquals("求求您选择或填写一下取消原因吧", lastToast());
        ((EditText) d.findViewById(R.id.dialog_edit_content)).setText("不需要了");
        tapLoaded(d.findViewById(R.id.dialog_btn_ok));
        waitFor(() -> "取消订单成功".equals(lastToast()));
        idle(1200); // the page reloads one second later
        // The page reloads from the server about one second after success, so the status check and
        // the delete button both wait for that reload.
        assertEquals(4, orderOnServer(id).getInt("statusId"));
        shows(page, "删除订单");
    }

    /** A closed order is deleted from the list after a confirm. */
    @Test
    public void deleteAClosedOrderFromTheList() throws Exception {
        login("13800000001", "123456");
        MainActivity main = ordersTab();
        // The login holds a closed order that offers delete, and the list is polled until its row
        // is drawn.
        waitFor(() -> screen(main).contains("删除订单"));
        tapLoaded(byText(main.getWindow().getDecorView(), "删除订单"));
        assertTrue(dialogText().contains("确认要删除此订单吗？"));
        clickInDialog("确认");
        waitFor(() -> "订单已删除".equals(lastToast()));
        // Only the deleted order's row goes, and the other order of this user stays listed.
        waitFor(() -> !screen(main).contains("快修家电"));
        assertTrue(screen(main).contains("洁净家政"));
    }

    /** Confirming the service is done completes the order and opens the comment page. */
    @Test
    public void confirmServiceDoneOpensTheCommentPage() throws Exception {
        String id = loginAndOrder("");
        // The paid flag and status 1 are set before the page opens, so it loads with the confirm
        // button.
        server.markPaid(id);
        server.setOrderStatus(id, 1);
        GuestOrderActivity page = orderPage(id);
        shows(page, "已支付", "确认完成");
        tapLoaded(page.findViewById(R.id.order_btn_completed_order));
        assertTrue(dialogText().contains("您确定商家已经服务完成？"));
        clickInDialog("确定");
        Intent comment = started(page);
        assertEquals(CommentOrderActivity.class.getName(), comment.getComponent().getClassName());
        assertEquals(id, comment.getStringExtra("myOrderId"));
        assertEquals("洁净家政", comment.getStringExtra("serviceTitle"));
        // Confirming moves the order on the server from status 1 to 2.
        assertEquals(2, orderOnServer(id).getInt("statusId"));
    }

    /** Confirming before the shop took the order gives the server's message. */
    @Test
    public void confirmBeforeTheShopTookTheOrderIsRefused() throws Exception {
        String id = loginAndOrder("");
        server.markPaid(id);
        // Status 10 makes the page offer the confirm button, and status 0 is set only on the
        // server afterwards, so the page acts on a state that has already changed.
        server.setOrderStatus(id, 10);
        GuestOrderActivity page = orderPage(id);
        shows(page, "确认完成");
        server.setOrderStatus(id, 0);
        tapLoaded(page.findViewById(R.id.order_btn_completed_order));
        clickInDialog("确定");
        waitFor(() -> "商家尚未接单，不能确认完成".equals(lastToast()));
        // The refused confirm leaves the server status at 0.
        assertEquals(0, orderOnServer(id).getInt("statusId"));
    }

    // ---------------------------------------------------------------- helpers

    private String userId;

    /** Signs in as 13800000001 and places an order of 日常保洁2小时 (80 元, online pay, unpaid) through orders/v2, with a coupon when given. */
    private String loginAndOrder(String couponId) throws Exception {
        // Kept in the field so that ordersTab and orderOnServer fetch this user's orders.
        userId = login("13800000001", "123456").getUserId();
        JSONObject body = new JSONObject().put("userId", userId).put("serviceId", "1").put("phone", "13800000001")
                .put("city", "北京").put("street", "朝阳区阳光花园").put("house", "3号楼").put("address", "北京 朝阳区阳光花园 3号楼")
                .put("contactPerson", "张先生").put("communityId", "c1").put("couponId", couponId)
                .put("items", new JSONArray().put(new JSONObject().put("priceId", "1001").put("quantity", 1)));
        // The server's reply carries the new order's id under data.orderId, and that id is what
        // the tests use to find the order again.
        return send("/daoway/rest/orders/v2", "application/json", body.toString()).getJSONObject("data").getString("orderId");
    }

    private MainActivity ordersTab() {
        // JUnit makes a new instance for each test, so userId is null unless this test placed an
        // order; the default lets orderOnServer still query a user.
        if (userId == null) userId = "10001";
        // The community is chosen before MainActivity starts, so the tab loads with it.
        selectCommunity("c1");
        MainActivity main = start(MainActivity.class);
        main.change2Fragment(3);
        return main;
    }

    private JSONObject orderOnServer(String orderId) throws Exception {
        // Returns the first record whose orderId matches, and fails the test with the id when none
        // does.
        JSONArray all = new JSONArray(server.orders(userId));
        for (int k = 0; k < all.length(); k++) {
            if (all.getJSONObject(k).getString("orderId").equals(orderId)) return all.getJSONObject(k);
        }
        throw new AssertionError("no order " + orderId);
    }
}
