/*
 * Drives the ordering flow from the cart to what follows the order page. Each test signs in, puts
 * prices into the CartManager singleton by id and opens the order page or one of its pickers with
 * the extras those screens read. It then checks the shown text, the toasts, the extras of the next
 * started activity and the orders the server holds for user 10001. The tall-screen qualifier lets
 * whole pages lay out, so text checks see every row.
 */
package com.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.android.AppTest;
import com.android.bean.Price;
import com.android.bean.Technician;
import com.android.control.CartManager;
import com.android.daojia.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

/** Placing an order: BuyActivity with its address and time pickers, the items page and the "appointment made" page. */
@Config(qualifiers = "h2000dp")
public class BookingJobsTest extends AppTest {
    /**
     * Adds n of the price with this id to the service's cart entry; only the id is set on the
     * Price.
     */
    private static void put(String serviceId, String priceId, int n) {
        Price p = new Price();
        p.setId(priceId);
        CartManager.getInstance(RuntimeEnvironment.getApplication()).appendServicePriceCount(serviceId, p, n);
    }

    /** Opens the order page for service 1 with 日常保洁2小时 ×2 in the cart, signed in, in community c1. */
    private BuyActivity openBuy(String serviceId, String priceId) {
        // Signing in and choosing community c1 come before the page starts, so the order it later
        // submits belongs to user 10001, as the server.orders checks expect.
        login("13800000001", "123456");
        selectCommunity("c1");
        put(serviceId, priceId, 2);
        // BuyActivity is told which shop to settle only through the service_id extra; the items
        // come from that shop's cart entry filled just above.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BuyActivity.class).putExtra("service_id", serviceId);
        BuyActivity buy = start(BuyActivity.class, i);
        // The total line shows only once the page has its data, so callers get a page that is
        // ready to read and tap.
        waitFor(() -> screen(buy).contains("合计"));
        return buy;
    }

    @Test
    public void orderPlacedOnlineGoesToThePayScreen() {
        BuyActivity buy = openBuy("1", "1001");
        String shown = screen(buy);
        // Two of 1001 give a total of 160, so each costs 80; the same 160 must reach the pay
        // screen as totalMoney below.
        assertTrue(shown, shown.contains("洁净家政") && shown.contains("日常保洁2小时") && shown.contains("合计：¥160"));
        // Submitting checks the address first and the time second: each toast shows only once the
        // field before it is filled.
        tap(buy.findViewById(R.id.buy_btn_submit));
        assertEquals("请完善服务地址", lastToast());
        pickAddress(buy);
        tap(buy.findViewById(R.id.buy_btn_submit));
        assertEquals("请选择服务时间", lastToast());
        pickTime(buy);
        submit(buy);
        Intent pay = nextStarted(buy);
        assertEquals(SelectBuyPaymentActivity.class.getName(), pay.getComponent().getClassName());
        // The order id handed to the pay screen must match an order the server stored for user
        // 10001 with the picked address.
        String orderId = pay.getStringExtra("myOrderId");
        assertTrue(pay.getBooleanExtra("isOrderPay", false));
        assertEquals(160, pay.getDoubleExtra("totalMoney", 0), 0.001);
        String orders = server.orders("10001");
        assertTrue(orders, orders.contains(orderId) && orders.contains("3号楼2单元501"));
        // Placing the order removes the ordered price from the cart, so its count drops to 0.
        assertEquals(0, CartManager.getInstance(buy).getPriceCount("1001"));
    }

    /** The order page's total takes the shop's reduction as the cart does, and is what the order is charged. */
    @Test
    public void orderTotalTakesTheShopsReductionAndIsCharged() {
        // 1003 goes in before openBuy, so both prices sit in shop 1's cart entry when the page
        // loads.
        put("1", "1003", 1);
        BuyActivity buy = openBuy("1", "1002"); // 110 ×2 + 200: the shop's 满200减20 applies
        // Worked: 110 × 2 + 200 = 420 before the reduction, 400 after it, and that 400 must also
        // be the totalMoney the pay screen gets.
        assertTrue(screen(buy), screen(buy).contains("合计：¥400"));
        pickAddress(buy);
        pickTime(buy);
        submit(buy);
        assertEquals(400, nextStarted(buy).getDoubleExtra("totalMoney", 0), 0.001);
    }

    @Test
    public void timePickerReturnsTheChosenTechnician() {
        login("13800000001", "123456");
        // technician_id 502 names the technician asked for; technician_request_data carries price
        // 1001 and quantity 1 as a query string.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SelectBuyTimeActivity.class)
                .putExtra("service_id", "1").putExtra("technician_request_data", "&priceId=1001&quantity=1")
                .putExtra("technician_id", "502").putExtra("isCanChooseTechnician", true).putExtra("serviceName", "洁净家政");
        SelectBuyTimeActivity time = start(SelectBuyTimeActivity.class, i);
        idle(400); // the technicians are asked for 300 ms after a time is chosen
        // Two technicians are free for the chosen slot, and the list must have scrolled to the one
        // asked for.
        waitFor(() -> screen(time).contains("该时段有2个服务人员可选"));
        assertTrue(screen(time), screen(time).contains("李阿姨")); // the one asked for is scrolled to
        tap(time.findViewById(R.id.select_buy_time_btn_save));
        Intent result = shadowOf(time).getResultIntent();
        assertEquals("李阿姨", ((Technician) result.getSerializableExtra("technician")).getName());
        // The chosen time comes back as a Date that must lie in the future.
        assertTrue(((Date) result.getSerializableExtra("selectTime")).after(new Date()));
    }

    @Test
    public void servicePersonListSelectsATechnicianAndTime() {
        login("13800000001", "123456");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SelectServicePersonActivity.class)
                .putExtra("technician_request_data", "&priceId=1001&quantity=1").putExtra("service_id", "1")
                .putExtra("isCanChooseTechnician", true).putExtra("serviceName", "洁净家政");
        SelectServicePersonActivity person = start(SelectServicePersonActivity.class, i);
        // until holds the test until the list has loaded, before rows are looked up by name.
        until(() -> screen(person).contains("李阿姨"));
        assertTrue(screen(person), screen(person).contains("王阿姨") && screen(person).contains("8年保洁经验"));
        // The first tap selects the row; the second tap on the same button saves and finishes,
        // which the next assertions need.
        tap(selectButton(person, "李阿姨"));
        tap(selectButton(person, "李阿姨")); // tapped again: saves and closes
        assertTrue(person.isFinishing());
        Intent result = shadowOf(person).getResultIntent();
        assertEquals("李阿姨", ((Technician) result.getSerializableExtra("technician")).getName());
        assertNotNull(result.getSerializableExtra("selectTime"));

        // Chosen with one tap and left with the back button: the new choice is still the result.
        SelectServicePersonActivity again = start(SelectServicePersonActivity.class, i);
        until(() -> screen(again).contains("李阿姨"));
        tap(selectButton(again, "李阿姨"));
        tap(again, R.id.select_technician_back);
        assertTrue(again.isFinishing());
        assertEquals("李阿姨", ((Technician) shadowOf(again).getResultIntent().getSerializableExtra("technician")).getName());
    }

    /** The select button in the technician's row. */
    private static View selectButton(SelectServicePersonActivity a, String name) {
        // Climbs from the name's text to the first ancestor holding a select button, which is that
        // technician's row; the name must be shown inside such a row.
        View row = byText(a.getWindow().getDecorView(), name);
        while (row.findViewById(R.id.item_select_technician_btn) == null) row = (View) row.getParent();
        return row.findViewById(R.id.item_select_technician_btn);
    }

    @Test
    public void itemsPageListsTheChosenItems() {
        BuyActivity buy = openBuy("1", "1001");
        // Tapping the items line starts BuyDetailsActivity; Robolectric does not launch it, so the
        // test starts it by hand from the captured intent.
        tap(buy.findViewById(R.id.buy_layout_items));
        Intent asked = nextStarted(buy);
        BuyDetailsActivity details = start(BuyDetailsActivity.class, asked);
        String shown = screen(details);
        assertTrue(shown, shown.contains("日常保洁2小时") && shown.contains("160"));
        tap(details.findViewById(R.id.buy_btn_back_details));
        assertTrue(details.isFinishing());
    }

    @Test
    public void orderNotPaidOnlineShowsAppointmentMade() {
        // Service 2 with price 1004 is an order not paid online, so submitting leads to the
        // appointment page instead of the pay screen.
        BuyActivity buy = openBuy("2", "1004");
        pickAddress(buy);
        pickTime(buy);
        submit(buy);
        Intent done = nextStarted(buy);
        assertEquals(OrderAppointFinishActivity.class.getName(), done.getComponent().getClassName());
        OrderAppointFinishActivity finish = start(OrderAppointFinishActivity.class, done);
        tap(finish.findViewById(R.id.appoint_btn_to_order));
        Intent order = nextStarted(finish);
        assertEquals(GuestOrderActivity.class.getName(), order.getComponent().getClassName());
        // The order button passes on the id of an order the server stored for user 10001, with
        // isBuyOrder set.
        assertTrue(server.orders("10001").contains(order.getStringExtra("myOrderId")));
        assertTrue(order.getBooleanExtra("isBuyOrder", false));
        tap(finish.findViewById(R.id.appoint_btn_main));
        assertEquals(MainActivity.class.getName(), nextStarted(finish).getComponent().getClassName());
    }
}
