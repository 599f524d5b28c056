package com.android.activity;

import static com.android.activity.CartJobsTest.click;
import static com.android.activity.CartJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.AppTest;
import com.android.bean.Price;
import com.android.bean.Technician;
import com.android.control.CartManager;
import com.android.daojia.R;
import com.fentalix.controler.tools.download.DownloadCenter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

/** Placing an order: BuyActivity with its address and time pickers, the items page and the "appointment made" page. */
@Config(qualifiers = "h2000dp")
public class BookingJobsTest extends AppTest {
    private static void put(String serviceId, String priceId, int n) {
        Price p = new Price();
        p.setId(priceId);
        CartManager.getInstance(RuntimeEnvironment.getApplication()).appendServicePriceCount(serviceId, p, n);
    }

    private static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** The first shown text view whose text contains t. */
    private static View containing(View root, String t) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(t) && root.isShown()) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = containing(((ViewGroup) root).getChildAt(i), t);
            if (v != null) return v;
        }
        return null;
    }

    /** Clicks the nearest clickable view around the text. */
    private static void clickText(Activity a, String t) {
        View v = containing(a.getWindow().getDecorView(), t);
        assertNotNull(t + " not shown", v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        click(v);
    }

    /** Opens the order page for service 1 with 日常保洁2小时 ×2 in the cart, signed in, in community c1. */
    private BuyActivity openBuy(String serviceId, String priceId) {
        login("13800000001", "123456");
        selectCommunity("c1");
        put(serviceId, priceId, 2);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BuyActivity.class).putExtra("service_id", serviceId);
        BuyActivity buy = open(BuyActivity.class, i);
        waitFor(() -> screen(buy).contains("合计"));
        return buy;
    }

    /** Picks the saved address through the address screen BuyActivity opens, and hands its answer back. */
    static void pickAddress(BuyActivity buy) {
        click(buy.findViewById(R.id.buy_layout_address));
        Intent asked = nextStarted(buy);
        SelectDstLocationActivity dst = open(SelectDstLocationActivity.class, asked);
        waitFor(() -> screen(dst).contains("3号楼2单元501"));
        clickText(dst, "3号楼2单元501");
        assertTrue(dst.isFinishing());
        shadowOf(buy).receiveResult(asked, Activity.RESULT_OK, shadowOf(dst).getResultIntent());
    }

    /** Picks the first free time (and the technician shown) in the time screen BuyActivity opens. */
    static SelectBuyTimeActivity pickTime(BuyActivity buy) {
        click(buy.findViewById(R.id.buy_layout_time));
        Intent asked = nextStarted(buy);
        assertEquals(SelectBuyTimeActivity.class.getName(), asked.getComponent().getClassName());
        SelectBuyTimeActivity time = open(SelectBuyTimeActivity.class, asked);
        waitFor(() -> screen(time).contains("服务人员可选") || screen(time).contains("今天") || screen(time).contains("明天"));
        idle(500);
        click(time.findViewById(R.id.select_buy_time_btn_save));
        assertEquals(Activity.RESULT_OK, shadowOf(time).getResultCode());
        shadowOf(buy).receiveResult(asked, Activity.RESULT_OK, shadowOf(time).getResultIntent());
        return time;
    }

    /**
     * Submits the order once the page's requests are answered (a submit is not sent while the fee quote, which
     * shares its task id, is still out: the user waits for the total) and waits for the page to close.
     */
    static void submit(BuyActivity buy) {
        waitFor(() -> {
            try {
                Field f = DownloadCenter.class.getDeclaredField("running");
                f.setAccessible(true);
                DownloadCenter dc = DownloadCenter.getInstance(buy);
                synchronized (dc) {
                    return ((List<?>) f.get(dc)).isEmpty();
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        click(buy.findViewById(R.id.buy_btn_submit));
        waitFor(buy::isFinishing);
    }

    @Test
    public void orderPlacedOnlineGoesToThePayScreen() { // O10
        BuyActivity buy = openBuy("1", "1001");
        String shown = screen(buy);
        assertTrue(shown, shown.contains("洁净家政") && shown.contains("日常保洁2小时") && shown.contains("合计：¥160"));
        click(buy.findViewById(R.id.buy_btn_submit));
        assertEquals("请完善服务地址", lastToast());
        pickAddress(buy);
        click(buy.findViewById(R.id.buy_btn_submit));
        assertEquals("请选择服务时间", lastToast());
        pickTime(buy);
        submit(buy);
        Intent pay = nextStarted(buy);
        assertEquals(SelectBuyPaymentActivity.class.getName(), pay.getComponent().getClassName());
        String orderId = pay.getStringExtra("myOrderId");
        assertTrue(pay.getBooleanExtra("isOrderPay", false));
        assertEquals(160, pay.getDoubleExtra("totalMoney", 0), 0.001);
        String orders = server.orders("10001");
        assertTrue(orders, orders.contains(orderId) && orders.contains("3号楼2单元501"));
        assertEquals(0, CartManager.getInstance(buy).getPriceCount("1001"));
    }

    @Test
    public void timePickerReturnsTheChosenTechnician() { // O11
        login("13800000001", "123456");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SelectBuyTimeActivity.class)
                .putExtra("service_id", "1").putExtra("technician_request_data", "&priceId=1001&quantity=1")
                .putExtra("technician_id", "502").putExtra("isCanChooseTechnician", true).putExtra("serviceName", "洁净家政");
        SelectBuyTimeActivity time = open(SelectBuyTimeActivity.class, i);
        idle(400); // the technicians are asked for 300 ms after a time is chosen
        waitFor(() -> screen(time).contains("该时段有2个服务人员可选"));
        assertTrue(screen(time), screen(time).contains("李阿姨")); // the one asked for is scrolled to
        click(time.findViewById(R.id.select_buy_time_btn_save));
        Intent result = shadowOf(time).getResultIntent();
        assertEquals("李阿姨", ((Technician) result.getSerializableExtra("technician")).getName());
        assertTrue(((Date) result.getSerializableExtra("selectTime")).after(new Date()));
    }

    @Test
    public void servicePersonListSelectsATechnicianAndTime() { // O12
        login("13800000001", "123456");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SelectServicePersonActivity.class)
                .putExtra("technician_request_data", "&priceId=1001&quantity=1").putExtra("service_id", "1")
                .putExtra("isCanChooseTechnician", true).putExtra("serviceName", "洁净家政");
        SelectServicePersonActivity person = open(SelectServicePersonActivity.class, i);
        waitFor(() -> screen(person).contains("李阿姨"));
        assertTrue(screen(person), screen(person).contains("王阿姨") && screen(person).contains("8年保洁经验"));
        View li = text(person.getWindow().getDecorView(), "李阿姨");
        while (li.findViewById(R.id.item_select_technician_btn) == null) li = (View) li.getParent();
        click(li.findViewById(R.id.item_select_technician_btn));
        click(li.findViewById(R.id.item_select_technician_btn)); // tapped again: saves and closes
        assertTrue(person.isFinishing());
        Intent result = shadowOf(person).getResultIntent();
        assertEquals("李阿姨", ((Technician) result.getSerializableExtra("technician")).getName());
        assertNotNull(result.getSerializableExtra("selectTime"));
    }

    @Test
    public void itemsPageListsTheChosenItems() { // O13
        BuyActivity buy = openBuy("1", "1001");
        click(buy.findViewById(R.id.buy_layout_items));
        Intent asked = nextStarted(buy);
        BuyDetailsActivity details = open(BuyDetailsActivity.class, asked);
        String shown = screen(details);
        assertTrue(shown, shown.contains("日常保洁2小时") && shown.contains("160"));
        click(details.findViewById(R.id.buy_btn_back_details));
        assertTrue(details.isFinishing());
    }

    @Test
    public void orderNotPaidOnlineShowsAppointmentMade() { // O14
        BuyActivity buy = openBuy("2", "1004");
        pickAddress(buy);
        pickTime(buy);
        submit(buy);
        Intent done = nextStarted(buy);
        assertEquals(OrderAppointFinishActivity.class.getName(), done.getComponent().getClassName());
        OrderAppointFinishActivity finish = open(OrderAppointFinishActivity.class, done);
        click(finish.findViewById(R.id.appoint_btn_to_order));
        Intent order = nextStarted(finish);
        assertEquals(GuestOrderActivity.class.getName(), order.getComponent().getClassName());
        assertTrue(server.orders("10001").contains(order.getStringExtra("myOrderId")));
        assertTrue(order.getBooleanExtra("isBuyOrder", false));
        click(finish.findViewById(R.id.appoint_btn_main));
        assertEquals(MainActivity.class.getName(), nextStarted(finish).getComponent().getClassName());
    }
}
