/*
 * Drives the order pay screen against the test server. Each test signs in and places an order
 * through loginAndOrder, then opens SelectBuyPaymentActivity with the intent the order page would
 * send. It then taps through a payment method and checks the toasts, the next started screen, the
 * payment choice saved in DB and the paid flag read back from the server. loginAndOrder sets the
 * userId field that orderOnServer and assertUnpaid later read, so it must run before them in every
 * test. The orderId, totalPrice and createTime of the order answer feed payIntent and the
 * assertions.
 */
package com.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.AppTest;
import com.android.control.order.OrderManager;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.daojia.cmbapi.CmbNetPayEntryActivity;
import com.android.data.DB;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

/** The pay screen: every payment SDK here ends unpaid; paid comes only from the wallet a test fills or server.markPaid. */
public class PayJobsTest extends AppTest {

    /** WeChat pay stops at the install check, since the WeChat app is never installed here. */
    @Test
    public void weChatPayAsksToInstallWeChat() throws Exception {
        JSONObject order = loginAndOrder("13800000001");
        SelectBuyPaymentActivity pay = openPay(order, null);
        tap(pay, R.id.layout_pay_wx);
        tap(pay, R.id.payment_btn_ok);
        assertEquals("请先安装微信", lastToast());
        // assertUnpaid reads paid from the server's order list, so this checks the server's state
        // and not what the screen shows.
        assertUnpaid(order);
    }

    /** The WeChat client's "ok" is not enough; the pay screen believes only the server's pay check. */
    @Test
    public void weChatResultCountsOnlyWhenTheServerSaysPaid() throws Exception {
        JSONObject order = loginAndOrder("13800000001");
        SelectBuyPaymentActivity pay = openPay(order, null);
        OrderManager om = OrderManager.getInstance(pay);
        // Asks the server for a WeChat prepay for this order; the call answers asynchronously, so
        // the pay id is polled until it is set and non-empty.
        om.LoadWXPrepay(order.getString("orderId"), 0, "", order.getDouble("totalPrice"), null);
        waitFor(() -> om.getPayId() != null && !om.getPayId().isEmpty());
        om.LoadWXResult(om.getPayId()); // what WXPayEntryActivity does on the WeChat client's ERR_OK
        // This first result check runs before markPaid, so the server still reports the order
        // unpaid and the screen must stay open with the no-result toast.
        waitFor(() -> "未收到支付结果".equals(lastToast()));
        assertFalse(pay.isFinishing());
        server.markPaid(order.getString("orderId"));
        // The same result check with the same pay id now ends in success, because only the
        // server's paid state changed in between.
        om.LoadWXResult(om.getPayId());
        waitFor(() -> "支付成功".equals(lastToast()));
        // After this WeChat route the saved payment choice reads 1; the wallet and UnionPay tests
        // expect 4 and 5 for theirs.
        assertEquals(1, DB.getPayment(pay));
    }

    /** Alipay is the default choice; the Alipay stand-in answers "cancelled" and the order stays unpaid. */
    @Test
    public void alipayPaymentEndsCancelledAndUnpaid() throws Exception {
        JSONObject order = loginAndOrder("13800000001");
        SelectBuyPaymentActivity pay = openPay(order, null);
        // Nothing has been tapped, so the selected row and the button label both show the screen's
        // default choice.
        assertTrue(pay.findViewById(R.id.payment_radio2).isSelected());
        assertEquals("去支付", ((TextView) pay.findViewById(R.id.payment_btn_ok)).getText().toString());
        tap(pay, R.id.payment_btn_ok);
        waitFor(() -> "已取消".equals(lastToast()));
        // A cancelled payment leaves the screen open so another method can be tried.
        assertFalse(pay.isFinishing());
        assertUnpaid(order);
    }

    /** With money in the wallet the order is paid from it and the done page follows. */
    @Test
    public void walletPaysTheOrder() throws Exception {
        JSONObject order = loginAndOrder("13800000001");
        // The balance is set before openPay so the screen's own balance load at start-up finds it.
        server.giveWallet("10001", 100);
        SelectBuyPaymentActivity pay = openPay(order, null);
        // The balance label fills in after an asynchronous load, hence waitFor rather than a
        // direct check.
        waitFor(() -> screen(pay).contains("会员余额: ¥100.00"));
        tap(pay, R.id.buy_price_layout_wallet);
        // Choosing the wallet changes the button label from the default '去支付' to '立即支付'.
        assertEquals("立即支付", ((TextView) pay.findViewById(R.id.payment_btn_ok)).getText().toString());
        tap(pay, R.id.payment_btn_ok);
        waitFor(pay::isFinishing);
        assertEquals("支付成功", lastToast());
        // With the 80 元 order, 100 - 80 leaves 20 in the wallet on the server; the doubles are
        // compared within 0.001.
        assertEquals(100 - order.getDouble("totalPrice"), new JSONObject(server.wallet("10001")).getDouble("money"), 0.001);
        assertEquals(1, orderOnServer(order).getInt("paid"));
        // 4 is the choice saved after a wallet payment, the same value the fallback test plants
        // with DB.savePayment.
        assertEquals(4, DB.getPayment(pay));
        // the user has paid orders before, so no first-order offer: straight to the done page
        Intent done = nextStarted(pay);
        assertEquals(OperationCompleteActivity.class.getName(), done.getComponent().getClassName());
        assertEquals(order.getString("orderId"), done.getStringExtra("myOrderId"));
    }

    /** A wallet short of the total asks to recharge and pays nothing. */
    @Test
    public void shortWalletAsksToRecharge() throws Exception {
        JSONObject order = loginAndOrder("13800000001");
        // 10 is below the order total, so the pay tap must stop at the shortfall dialog; the
        // balance check below proves no money moved.
        server.giveWallet("10001", 10);
        SelectBuyPaymentActivity pay = openPay(order, null);
        waitFor(() -> screen(pay).contains("会员余额: ¥10.00"));
        tap(pay, R.id.buy_price_layout_wallet);
        tap(pay, R.id.payment_btn_ok);
        assertTrue(dialogText().contains("会员余额不足"));
        assertUnpaid(order);
        assertEquals(10.0, new JSONObject(server.wallet("10001")).getDouble("money"), 0.001);
    }

    /** A saved wallet choice falls back to Alipay when the balance cannot cover the total. */
    @Test
    public void savedWalletChoiceFallsBackToAlipayWhenShort() throws Exception {
        JSONObject order = loginAndOrder("13800000001");
        // Plants the saved choice 4 before the screen opens, so the screen's start-up selection
        // reads it.
        DB.savePayment(RuntimeEnvironment.getApplication(), 4);
        SelectBuyPaymentActivity pay = openPay(order, null);
        waitFor(() -> screen(pay).contains("会员余额: ¥0.00"));
        // With balance 0 the saved wallet choice cannot cover the total, so the default radio2 row
        // stays selected.
        assertTrue(pay.findViewById(R.id.payment_radio2).isSelected());
        server.giveWallet("10001", 100);
        // A second screen on the same order, opened after the top-up, re-runs the selection and
        // now honours the saved wallet choice.
        SelectBuyPaymentActivity rich = openPay(order, null);
        waitFor(() -> screen(rich).contains("会员余额: ¥100.00"));
        assertTrue(rich.findViewById(R.id.payment_wallet_radio).isSelected());
    }

    /** On a device whose locale writes a decimal comma the wallet balance shows in that form, here and on the Me tab. */
    @Test
    public void walletBalanceShowsUnderACommaLocale() throws Exception {
        // The default locale is JVM-wide, so the old one is kept and restored in finally to stop
        // the comma format leaking into later tests.
        Locale old = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            JSONObject order = loginAndOrder("13800000001");
            server.giveWallet("10001", 100);
            server.giveIncome("10001", 50);
            SelectBuyPaymentActivity pay = openPay(order, null);
            // The balance text follows the default locale, so 100 shows as 100,00.
            waitFor(() -> screen(pay).contains("会员余额: ¥100,00"));
            selectCommunity("c1");
            MainActivity main = start(MainActivity.class);
            // Waits for the user config before switching to fragment 4, then for the wallet (100)
            // and income (50) figures, both in comma form.
            waitFor(() -> UserManager.getInstance(main).getConfig() != null);
            main.change2Fragment(4);
            waitFor(() -> "100,00".equals(text(main, R.id.me_text_my_wallet)) && "50,00".equals(text(main, R.id.me_text_my_account)));
        } finally {
            Locale.setDefault(old);
        }
    }

    /** UnionPay is offered with the server's tip; the UnionPay stand-in cancels and nothing is paid. No Huawei Pay here. */
    @Test
    public void unionPayEndsCancelledAndUnpaid() throws Exception {
        JSONObject order = loginAndOrder("13800000001");
        SelectBuyPaymentActivity pay = openPay(order, null);
        // The UnionPay row's text arrives only after the screen's load, hence waitFor.
        waitFor(() -> screen(pay).contains("银联支付"));
        // The layout_pay_se_payment row stays hidden in this environment.
        assertEquals(View.GONE, pay.findViewById(R.id.layout_pay_se_payment).getVisibility());
        tap(pay, R.id.layout_pay_bank);
        tap(pay, R.id.payment_btn_ok);
        waitFor(() -> "本次支付已取消！".equals(lastToast()));
        assertUnpaid(order);
    }

    /** The UnionPay plugin's "success" counts only when the order fetched afterwards is paid on the server. */
    @Test
    public void unionPaySuccessCountsOnlyWhenTheServerSaysPaid() throws Exception {
        JSONObject order = loginAndOrder("13800000001");
        SelectBuyPaymentActivity pay = openPay(order, null);
        tap(pay, R.id.layout_pay_bank);
        // Sends 'success' as the plugin result while the server still has the order unpaid, so the
        // screen's order check reports failure and stays open.
        unionPayAnswers(pay, "success");
        waitFor(() -> "支付失败".equals(lastToast()));
        assertFalse(pay.isFinishing());
        server.markPaid(order.getString("orderId"));
        unionPayAnswers(pay, "success");
        waitFor(() -> "支付成功".equals(lastToast()));
        // After a UnionPay payment the saved choice reads 5.
        assertEquals(5, DB.getPayment(pay));
    }

    /** A top-up bill hides the bank rows. */
    @Test
    public void topUpBillHidesBankPay() throws Exception {
        JSONObject order = loginAndOrder("13800000001");
        // appendOrderId with isOrderPay false makes this a top-up bill; the later putExtra
        // replaces the true set by payIntent.
        Intent i = payIntent(order, null).putExtra("appendOrderId", "1").putExtra("isOrderPay", false);
        SelectBuyPaymentActivity pay = start(SelectBuyPaymentActivity.class, i);
        // Checked straight after start, with no wait.
        assertEquals(View.GONE, pay.findViewById(R.id.layout_pay_bank).getVisibility());
    }

    /** The recharge offer opens the wallet; coming back with a top-up reloads the balance. */
    @Test
    public void rechargeOpensTheWalletAndReloadsTheBalance() throws Exception {
        JSONObject order = loginAndOrder("13800000001");
        SelectBuyPaymentActivity pay = openPay(order, null);
        // Both the recharge offer text and the zero balance come from asynchronous loads, so both
        // are awaited together.
        waitFor(() -> screen(pay).contains("充值500元送青铜会员") && screen(pay).contains("会员余额: ¥0.00"));
        tap(pay, R.id.payment_wallet_btn_recharge);
        Intent next = nextStarted(pay);
        assertEquals(MeWalletActivity.class.getName(), next.getComponent().getClassName());
        server.giveWallet("10001", 50);
        // Delivers RESULT_OK for the wallet screen's intent, which makes the pay screen reload the
        // balance that is now 50.
        shadowOf(pay).receiveResult(next, Activity.RESULT_OK, null);
        waitFor(() -> screen(pay).contains("会员余额: ¥50.00"));
    }

    /** Leaving an order paid within its 15 minutes asks first; from the buy flow it returns to the orders tab. */
    @Test
    public void leavingUnpaidAsksFirstAndGoesToOrders() throws Exception {
        JSONObject order = loginAndOrder("13800000001");
        // BACK_BUY marks the caller as the buy flow, which decides where leaving the screen leads.
        SelectBuyPaymentActivity pay = openPay(order, SelectBuyPaymentActivity.BACK_BUY);
        assertTrue(screen(pay).contains("确认支付剩余时间："));
        tap(pay, R.id.payment_btn_back);
        assertTrue(dialogText().contains("确定暂时不支付了吗？"));
        // Back only opens the confirm dialog; the screen finishes after '确定' is clicked.
        assertFalse(pay.isFinishing());
        clickInDialog("确定");
        assertTrue(pay.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(pay).getComponent().getClassName());
        // Searches every broadcast sent so far for the change_activity action; with no match
        // orElse gives null and the next line fails the test.
        Intent change = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(b -> "com.android.daojia.broadcast.change_activity".equals(b.getAction())).findFirst().orElse(null);
        // changeActivityId 3 is the value this test expects for the orders tab on the main screen.
        assertEquals(3, change.getIntExtra("changeActivityId", -1));
        assertUnpaid(order);
    }

    /** After the 15 minutes back just closes; a creation time far ahead of the clock is reported. */
    @Test
    public void payWindowCountdownRules() throws Exception {
        JSONObject order = loginAndOrder("13800000001");
        // Moves the JSON's createTime 16 minutes back, one minute past the 15-minute window;
        // payIntent reads the changed value.
        order.put("createTime", System.currentTimeMillis() - 16 * 60 * 1000);
        SelectBuyPaymentActivity late = openPay(order, null);
        assertTrue(screen(late).contains("由于超时未支付，订单可能已失效"));
        // Past the window, back finishes at once with no confirm dialog.
        tap(late, R.id.payment_btn_back);
        assertTrue(late.isFinishing());
        // A createTime 11 minutes ahead of the clock brings the system-time warning instead of a
        // countdown.
        order.put("createTime", System.currentTimeMillis() + 11 * 60 * 1000);
        SelectBuyPaymentActivity ahead = openPay(order, null);
        assertTrue(screen(ahead).contains("请检查系统时间是否正确"));
    }

    /** A first paid order opens the first-order offer page (with its share title), then the done page with the coupon the order earned. */
    @Test
    public void firstPaidOrderShowsTheOfferThenTheDonePageCoupon() throws Exception {
        // A second account with a filled wallet; unlike user 10001 it has no earlier paid order,
        // so the first-order offer is started.
        JSONObject order = loginAndOrder("13800000002");
        server.giveWallet("10002", 100);
        SelectBuyPaymentActivity pay = openPay(order, null);
        waitFor(() -> screen(pay).contains("会员余额: ¥100.00"));
        tap(pay, R.id.buy_price_layout_wallet);
        tap(pay, R.id.payment_btn_ok);
        // The wallet payment finishes asynchronously, so the test waits until some screen has been
        // started.
        waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        Intent offer = nextStarted(pay);
        assertEquals(BannerWebviewActivity.class.getName(), offer.getComponent().getClassName());
        // The offer page address carries the paying user's id as userId.
        assertEquals("http://www.shop.example/h5/first.html?userId=10002", offer.getStringExtra("url"));
        assertEquals("首单有礼", offer.getStringExtra("shareTitle"));
        assertEquals(order.getString("orderId"), offer.getStringExtra("orderId"));
        // Answering the offer with RESULT_OK is what moves the pay screen on to the done page and
        // finishes it.
        shadowOf(pay).receiveResult(offer, Activity.RESULT_OK, null);
        Intent done = nextStarted(pay);
        assertEquals(OperationCompleteActivity.class.getName(), done.getComponent().getClassName());
        assertTrue(pay.isFinishing());

        // Starts the done page with the exact intent the pay screen built, so it sees the same
        // order id.
        OperationCompleteActivity page = start(OperationCompleteActivity.class, done);
        waitFor(() -> screen(page).contains("下单返券"));
        assertTrue(screen(page).contains("有效期7天，请尽快使用"));
        // The done page's order button opens that order's detail with the same id under myOrderId.
        tap(page, R.id.operation_complete_btn_order);
        Intent detail = nextStarted(page);
        assertEquals(GuestOrderActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(order.getString("orderId"), detail.getStringExtra("myOrderId"));
    }

    /** Coming back from a CMB web payment opens the pay screen (order) or the wallet (recharge). */
    @Test
    public void cmbReturnOpensThePayScreenOrTheWallet() {
        login("13800000001", "123456");
        // The path of the return link picks the target, payOrder for the pay screen and recharge
        // for the wallet, and the entry screen finishes after handing on.
        CmbNetPayEntryActivity back = start(CmbNetPayEntryActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("daoway://h5/cmb/payOrder/back")));
        assertEquals(SelectBuyPaymentActivity.class.getName(), nextStarted(back).getComponent().getClassName());
        assertTrue(back.isFinishing());
        CmbNetPayEntryActivity recharge = start(CmbNetPayEntryActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("daoway://h5/cmb/recharge/back")));
        assertEquals(MeWalletActivity.class.getName(), nextStarted(recharge).getComponent().getClassName());
    }

    /** The pay screen keeps the coupon its callers send under "couponId" across recreation. */
    @Test
    public void payScreenKeepsTheCouponItIsGiven() throws Exception {
        JSONObject order = loginAndOrder("13800000001");
        Intent i = payIntent(order, null).putExtra("couponId", "cp1");
        // setup() runs the full create, start and resume cycle, so the coupon is read before state
        // is saved.
        ActivityController<SelectBuyPaymentActivity> c = Robolectric.buildActivity(SelectBuyPaymentActivity.class, i).setup();
        Bundle saved = new Bundle();
        c.saveInstanceState(saved);
        // Callers send the coupon under 'couponId', but the saved state keeps it under
        // 'coupon_id'.
        assertEquals("cp1", saved.getString("coupon_id"));
    }

    // ---------------------------------------------------------------- helpers

    private String userId;

    /** Signs in and places an order of 日常保洁2小时 (80 元, online pay) through the server's orders/v2; returns its answer. */
    private JSONObject loginAndOrder(String phone) throws Exception {
        // Keeps the signed-in user's id for orderOnServer; each call replaces it.
        userId = login(phone, "123456").getUserId();
        // One item, price id 1001 with quantity 1, for service 1 in community c1; the data object
        // of the answer carries the orderId, totalPrice and createTime the tests read later.
        JSONObject body = new JSONObject().put("userId", userId).put("serviceId", "1").put("phone", phone)
                .put("city", "北京").put("street", "朝阳区阳光花园").put("house", "3号楼").put("address", "北京 朝阳区阳光花园 3号楼")
                .put("contactPerson", "张先生").put("communityId", "c1")
                .put("items", new JSONArray().put(new JSONObject().put("priceId", "1001").put("quantity", 1)));
        return send("/daoway/rest/orders/v2", "application/json", body.toString()).getJSONObject("data");
    }

    /** The intent the order page sends to the pay screen (GuestOrderActivity, order_btn_apliy). */
    private static Intent payIntent(JSONObject order, String operationState) throws Exception {
        // couponId is always sent empty, and a null operationState leaves that extra null.
        return new Intent(RuntimeEnvironment.getApplication(), SelectBuyPaymentActivity.class)
                .putExtra("isOrderPay", true).putExtra("myOrderId", order.getString("orderId"))
                .putExtra("totalMoney", order.getDouble("totalPrice")).putExtra("createTime", order.getLong("createTime"))
                .putExtra("couponId", "").putExtra("operationState", operationState);
    }

    private static SelectBuyPaymentActivity openPay(JSONObject order, String operationState) throws Exception {
        SelectBuyPaymentActivity pay = start(SelectBuyPaymentActivity.class, payIntent(order, operationState));
        // Gives the screen's start-up work 300 ms before the test looks at it or taps.
        idle(300);
        return pay;
    }

    private JSONObject orderOnServer(JSONObject order) throws Exception {
        // Fetches all of this user's orders from the server and matches on orderId; a missing
        // order fails with AssertionError instead of returning null.
        JSONArray all = new JSONArray(server.orders(userId));
        for (int k = 0; k < all.length(); k++) {
            if (all.getJSONObject(k).getString("orderId").equals(order.getString("orderId"))) return all.getJSONObject(k);
        }
        throw new AssertionError("no order " + order);
    }

    private void assertUnpaid(JSONObject order) throws Exception {
        // paid 0 on the server is the state that every cancelled or refused route must leave.
        assertEquals(0, orderOnServer(order).getInt("paid"));
    }

    /** What the UnionPay plugin hands back to the pay screen (as UPPayAssistEx does). */
    private static void unionPayAnswers(Activity a, String result) throws Exception {
        // onActivityResult is protected on Activity, so it is reached by reflection; request code
        // 10 with RESULT_OK and a pay_result extra is what the pay screen reads as the plugin's
        // answer.
        java.lang.reflect.Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        m.setAccessible(true);
        m.invoke(a, 10, Activity.RESULT_OK, new Intent().putExtra("pay_result", result));
    }
}
