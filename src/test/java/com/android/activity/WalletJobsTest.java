/*
 * Robolectric tests run the wallet, recharge, exchange-code, income, withdrawal, account-binding
 * and bank web-form screens against the inherited test server for one user. Tests seed balances
 * with giveWallet or giveIncome, sign in, open a screen through helpers that wait for its data and
 * for its progress dialog to close, then act and check both the screen and the server's own wallet
 * JSON. Payment results from outside the app are replayed: a plugin reply through a reflective
 * onActivityResult call, and a paid announcement through a broadcast. Results between screens are
 * handed back with receiveResult, so the starting screen handles them as it would on return.
 */
package com.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.AppTest;
import com.android.bean.Account;
import com.android.daojia.R;
import com.android.data.DB;
import com.android.view.MyProgressBarDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Wallet, income account, withdrawal and bank-form jobs. */
public class WalletJobsTest extends AppTest {
    /**
     * Server id of the signed-in test user, used to seed and read its wallet, income and user
     * records.
     */
    private static final String ME = "10001";

    /**
     * True while any app progress dialog is still showing; tests use it both to know a load has
     * ended and to check that no spinner is left open.
     */
    private static boolean progressShowing() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof MyProgressBarDialog && d.isShowing());
    }

    /** What the UnionPay plugin hands back to the screen that started it. */
    private static void pluginAnswers(Activity a, String payResult) throws Exception {
        // onActivityResult is protected on Activity, hence reflection; request code 10 with
        // RESULT_OK and a pay_result extra is what the wallet treats as the plugin's answer.
        Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        m.setAccessible(true);
        m.invoke(a, 10, Activity.RESULT_OK, new Intent().putExtra("pay_result", payResult));
        idle(100);
    }

    private JsonObject wallet() {
        // Parses the server's current wallet state, including its recharges, withdrawals and
        // income account.
        return JsonParser.parseString(server.wallet(ME)).getAsJsonObject();
    }

    private MeWalletActivity openWallet() {
        MeWalletActivity w = start(MeWalletActivity.class);
        // The wallet is ready once its recharge grid holds three options and the progress dialog
        // has closed.
        waitFor(() -> ((android.widget.GridView) w.findViewById(R.id.wallet_gridview)).getCount() == 3 && !progressShowing());
        return w;
    }

    @Test
    public void walletShowsBalanceAndOptionsAndAUnionPayRechargeEndsCancelled() {
        // A balance of 88.5 is shown with two decimals as 88.50.
        server.giveWallet(ME, 88.5);
        signIn();
        MeWalletActivity w = openWallet();
        waitFor(() -> text(w, R.id.wallet_text_money_sum).equals("88.50") && screen(w).contains("银联充值"));
        String shown = screen(w);
        assertTrue(shown, shown.contains("500元") && shown.contains("+青铜会员") && shown.contains("银联充值"));

        // Bank option, 200 typed in, then recharge: the attempt ends with the cancel toast, the
        // server keeps an unpaid recharge of 200, and the balance stays 88.5.
        tap(w, R.id.layout_pay_bank_rechge);
        type(w, R.id.wallet_edittext_money, "200");
        tap(w, R.id.wallet_btn_recharge);
        waitFor(() -> "本次充值已取消！".equals(lastToast()));
        JsonObject rc = wallet().getAsJsonArray("recharges").get(0).getAsJsonObject();
        assertEquals(200, rc.get("bill").getAsDouble(), 0);
        assertFalse(rc.get("paid").getAsBoolean());
        assertEquals(88.5, wallet().get("money").getAsDouble(), 0);
        assertFalse(progressShowing());

        tap(w, R.id.wallet_text_agreement);
        assertEquals(BannerWebviewActivity.class.getName(), nextStarted(w).getComponent().getClassName());
        // Back finishes the wallet with RESULT_OK.
        tap(w, R.id.wallet_btn_back);
        assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
        assertTrue(w.isFinishing());
    }

    // the plugin's word is not enough; the server's recharge state decides, and then the balance reloads
    @Test
    public void rechargeCountsOnlyWhenTheServerHoldsItPaid() throws Exception {
        signIn();
        MeWalletActivity w = openWallet();
        tap(w, R.id.layout_pay_bank_rechge);
        tap(w, R.id.wallet_btn_recharge); // the preselected option: 500
        waitFor(() -> "本次充值已取消！".equals(lastToast()));

        // First replay while the server still holds the recharge unpaid: the screen asks the
        // server and shows the failure dialog.
        pluginAnswers(w, "success");
        waitFor(() -> dialogText().contains("充值失败"));
        clickInDialog("确定");

        String id = wallet().getAsJsonArray("recharges").get(0).getAsJsonObject().get("id").getAsString();
        // Once the server marks it paid, the same reply gives success and the balance reloads to
        // 500.00.
        server.markPaid(id);
        pluginAnswers(w, "success");
        waitFor(() -> dialogText().contains("充值成功") && text(w, R.id.wallet_text_money_sum).equals("500.00"));
        // After a plugin-paid recharge the payment method saved for next time is 5.
        assertEquals(5, DB.getPayment(w));
        clickInDialog("确定");
        assertTrue(w.isFinishing());
    }

    // Alipay and WeChat end at their stand-ins (cancelled / not installed) with no spinner left open
    @Test
    public void alipayRechargeIsCancelledAndWeChatNeedsTheApp() {
        signIn();
        MeWalletActivity w = openWallet();
        tap(w, R.id.wallet_btn_recharge); // Alipay is the default method
        waitFor(() -> "已取消".equals(lastToast()));
        assertFalse(progressShowing());
        // The cancelled Alipay attempt credited nothing, so the balance is still 0.
        assertEquals(0, wallet().get("money").getAsDouble(), 0);

        tap(w, R.id.layout_pay_wx_rechge);
        tap(w, R.id.wallet_btn_recharge);
        // Without the WeChat app the screen shows an install prompt instead of paying.
        assertTrue(dialogText(), dialogText().contains("请先安装微信"));
        assertFalse(progressShowing());
    }

    // what MyAlipay / WXPayEntryActivity announce on a paid recharge: dialog, saved method, balance from the server
    @Test
    public void announcedRechargeShowsSuccessAndTheServersBalance() {
        signIn();
        MeWalletActivity w = openWallet();
        tap(w, R.id.wallet_btn_recharge);
        waitFor(() -> "已取消".equals(lastToast()));
        server.markPaid(wallet().getAsJsonArray("recharges").get(0).getAsJsonObject().get("id").getAsString());
        // The broadcast carries payment 2; the screen saves it as the chosen method and reloads
        // the balance from the server.
        w.sendBroadcast(new Intent("com.android.daojia.ACTION_ODRDER_PAYMENT").putExtra("payment", 2));
        waitFor(() -> dialogText().contains("充值成功") && text(w, R.id.wallet_text_money_sum).equals("500")); // this refresh formats with Util.getDecimalFormat()
        assertEquals(2, DB.getPayment(w));
    }

    // Recharge amount rules: above 0, at most 100000, 8 integer digits and 2 decimals
    @Test
    public void rechargeAmountChecks() {
        signIn();
        MeWalletActivity w = openWallet();
        // 0 breaks the above-zero rule and gets its own dialog.
        type(w, R.id.wallet_edittext_money, "0");
        tap(w, R.id.wallet_btn_recharge);
        assertTrue(dialogText(), dialogText().contains("充值金额不能为0"));
        clickInDialog("确定");

        // 100000.01 is past the 100000 upper bound.
        type(w, R.id.wallet_edittext_money, "100000.01");
        tap(w, R.id.wallet_btn_recharge);
        assertTrue(dialogText(), dialogText().contains("充值金额不在范围内"));
        clickInDialog("确定");

        // The input filter stops at 8 integer digits: 123456789 keeps 12345678 and shows the
        // out-of-range toast.
        type(w, R.id.wallet_edittext_money, "123456789");
        assertEquals("12345678", text(w, R.id.wallet_edittext_money));
        assertEquals("输入的金额超出范围", lastToast());
        // Decimals are cut to two places: 1.239 becomes 1.23.
        type(w, R.id.wallet_edittext_money, "1.239");
        assertEquals("1.23", text(w, R.id.wallet_edittext_money));

        // An empty field with no option chosen asks for an amount, and none of these cases creates
        // a recharge on the server.
        type(w, R.id.wallet_edittext_money, "");
        tap(w, R.id.wallet_btn_recharge);
        assertTrue(dialogText(), dialogText().contains("请输入或选择充值金额"));
        assertEquals(0, wallet().getAsJsonArray("recharges").size());
    }

    // Wallet gate: without a signed-in user the wallet sends to the main screen
    @Test
    public void walletWithoutUserOpensTheMainScreen() {
        MeWalletActivity w = start(MeWalletActivity.class);
        // With no signed-in user the wallet starts the main screen instead.
        assertEquals(MainActivity.class.getName(), nextStarted(w).getComponent().getClassName());
    }

    @Test
    public void walletTransactionsAreListedUnderTheirMonth() {
        // Two credits of 30 and 20 give a total of 50.00, listed under the current month's header
        // formatted with yyyy年M月 in the China locale.
        server.giveWallet(ME, 30);
        server.giveWallet(ME, 20);
        signIn();
        MeWalletActivity w = openWallet();
        tap(w, R.id.wallet_textview_list);
        // The transactions screen is started with the intent the wallet fired.
        MyWalletCousumption c = start(MyWalletCousumption.class, nextStarted(w));
        waitFor(() -> screen(c).contains("+20.00"));
        String shown = screen(c);
        String month = new SimpleDateFormat("yyyy年M月", Locale.CHINA).format(new Date());
        assertTrue(shown, shown.contains("50.00") && shown.contains(month) && shown.contains("余额充值") && shown.contains("+30.00"));
    }

    @Test
    public void exchangeCodeGivesTheGiftCoupon() {
        signIn();
        MeWalletActivity w = openWallet();
        tap(w, R.id.wallet_btn_vip);
        // The exchange screen is started for result with request code 666.
        ShadowActivity.IntentForResult next = shadowOf(w).getNextStartedActivityForResult();
        assertEquals(666, next.requestCode);
        ExchangeVIPActivity x = start(ExchangeVIPActivity.class, next.intent);

        // An empty code gives the prompt toast; an unknown code gives the invalid-code dialog.
        tap(x, R.id.exchange_btn_submit);
        assertEquals("请输入VIP卡兑换码、礼包兑换码", lastToast());
        type(x, R.id.exchange_et_input, "NOPE");
        tap(x, R.id.exchange_btn_submit);
        waitFor(() -> dialogText().contains("兑换码无效"));

        type(x, R.id.exchange_et_input, "VIP2024");
        tap(x, R.id.exchange_btn_submit);
        // A valid code toasts success, then after a delay starts the main screen and broadcasts
        // change_activity with id 4; the user's coupon count rises to 2.
        waitFor(() -> "兑换成功".equals(lastToast()));
        // The 1100 ms idle covers the delay before that navigation.
        idle(1100);
        assertEquals(MainActivity.class.getName(), nextStarted(x).getComponent().getClassName());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.android.daojia.broadcast.change_activity".equals(i.getAction()) && i.getIntExtra("changeActivityId", 0) == 4));
        assertEquals(2, JsonParser.parseString(server.user(ME)).getAsJsonObject().get("couponCount").getAsInt());
    }

    private MyIncomeActivity openIncome() {
        MyIncomeActivity in = start(MyIncomeActivity.class);
        // Ready once the pending total ends in 元 and no progress dialog is up.
        waitFor(() -> text(in, R.id.income_no_withdrawal).endsWith("元") && !progressShowing());
        return in;
    }

    @Test
    public void incomeAccountShowsItsTotalsAndLeadsOn() {
        // 120.5 of income appears as 120.50元 in the pending total and as 120.50 in today's figure;
        // nothing has been withdrawn yet and no bank card is set.
        server.giveIncome(ME, 120.5);
        signIn();
        MyIncomeActivity in = openIncome();
        assertEquals("0.00元", text(in, R.id.income_ok_withdrawal));
        assertEquals("120.50元", text(in, R.id.income_no_withdrawal));
        assertEquals("120.50", text(in, R.id.income_today_withdrawal));
        assertEquals("未设置", text(in, R.id.bank_card_txt));

        tap(in, R.id.income_water_layout);
        assertEquals(MyShopIncomeDetail.class.getName(), nextStarted(in).getComponent().getClassName());
        tap(in, R.id.income_ok_withdrawal_layout);
        assertEquals(MyShopOkWithdrawalDetails.class.getName(), nextStarted(in).getComponent().getClassName());
        tap(in, R.id.income_balance_layout);
        assertEquals(MyWithdrawalActivity.class.getName(), nextStarted(in).getComponent().getClassName());
        tap(in, R.id.bank_card_layout);
        // The bank-card row passes the loaded Account as an extra, carrying the same 120.5
        // balance.
        Account a = (Account) nextStarted(in).getSerializableExtra("account");
        assertEquals(120.5, a.getTotalBalance(), 0);
        tap(in, R.id.income_btn_back);
        assertTrue(in.isFinishing());
    }

    @Test
    public void balanceDetailListsIncomeLines() {
        server.giveIncome(ME, 120.5);
        signIn();
        MyShopIncomeDetail d = start(MyShopIncomeDetail.class);
        waitFor(() -> screen(d).contains("余额 120.50"));
        String shown = screen(d);
        assertTrue(shown, shown.contains("收益") && shown.contains("120.50") && shown.contains("(收益入账)"));
        assertEquals(View.GONE, d.findViewById(R.id.my_shop_income_details_no_data_layout).getVisibility());
    }

    // Bills without a user, then the empty bill lists; a moment's pause (a system dialog) leaves no progress dialog up
    @Test
    public void incomeListsAskForSignInOrShowTheirEmptyState() {
        // Without a user the list toasts a request to sign in again.
        start(MyShopIncomeDetail.class);
        waitFor(() -> "请重新登录账号后再试".equals(lastToast()));
        signIn();
        MyShopIncomeDetail d = start(MyShopIncomeDetail.class);
        waitFor(() -> d.findViewById(R.id.my_shop_income_details_no_data_layout).getVisibility() == View.VISIBLE);
        // Built through a controller so the test can pause and resume it, as a system dialog
        // would.
        ActivityController<MyShopOkWithdrawalDetails> c = Robolectric.buildActivity(MyShopOkWithdrawalDetails.class).setup();
        waitFor(() -> c.get().findViewById(R.id.my_collection_nodata_layout).getVisibility() == View.VISIBLE && !progressShowing());
        // Resuming must not leave a progress dialog open.
        c.pause().resume();
        idle(300);
        assertFalse(progressShowing());
    }

    private MyWithdrawalActivity openWithdrawal() {
        MyWithdrawalActivity w = start(MyWithdrawalActivity.class);
        // Ready once the available-amount label is filled and no progress dialog is up.
        waitFor(() -> text(w, R.id.income_withdrawal_tv_can_money).startsWith("可提现金额") && !progressShowing());
        return w;
    }

    // Income from the wallet, then its bills
    @Test
    public void withdrawalToTheWalletIsConfirmedAndListedInTheHistory() {
        server.giveIncome(ME, 50);
        signIn();
        MyWithdrawalActivity w = openWithdrawal();
        assertEquals("可提现金额50.00元", text(w, R.id.income_withdrawal_tv_can_money));
        // Withdraw-all copies the whole 50.00 into the amount field.
        tap(w, R.id.income_withdrawal_btn_all);
        assertEquals("50.00", text(w, R.id.income_et_withdrawal_money));
        tap(w, R.id.income_btn_withdrawal_submit);
        // With the default target a confirmation dialog comes first.
        assertTrue(dialogText(), dialogText().contains("确定要提现到会员余额吗？"));
        clickInDialog("确定");
        waitFor(w::isFinishing);
        // On success the screen finishes and starts the result screen, whose tag names the target
        // and amount.
        Intent result = nextStarted(w);
        assertEquals("转入会员余额50.00元", result.getStringExtra("tag"));
        MyWithdrawalResultActivity r = start(MyWithdrawalResultActivity.class, result);
        assertEquals("转入会员余额50.00元", text(r, R.id.withdrawal_result_tv_tag));
        // The 50 moves from the income account into the wallet balance.
        assertEquals(50, wallet().get("money").getAsDouble(), 0);
        assertEquals(0, wallet().getAsJsonObject("account").get("totalBalance").getAsDouble(), 0);

        MyShopOkWithdrawalDetails h = start(MyShopOkWithdrawalDetails.class);
        waitFor(() -> screen(h).contains("已到账"));
        assertTrue(screen(h), screen(h).contains("转入会员余额") && screen(h).contains("+50.00"));
        // The back key on the history screen sets result code 200.
        h.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(200, shadowOf(h).getResultCode());
    }

    // Withdrawal amount rules, then binding Alipay from the withdrawal screen and a withdrawal to it
    @Test
    public void withdrawalChecksThenAlipayBindingAndWithdrawal() {
        server.giveIncome(ME, 50);
        signIn();
        MyWithdrawalActivity w = openWithdrawal();
        // Empty, above the 50 total and zero amounts are each refused with their own toast; 0.001
        // is cut to 0.00 as it is typed.
        tap(w, R.id.income_btn_withdrawal_submit);
        assertEquals("请输入提现金额!", lastToast());
        type(w, R.id.income_et_withdrawal_money, "60");
        tap(w, R.id.income_btn_withdrawal_submit);
        assertEquals("提现金额超出总金额", lastToast());
        type(w, R.id.income_et_withdrawal_money, "0.001");
        assertEquals("0.00", text(w, R.id.income_et_withdrawal_money));
        tap(w, R.id.income_btn_withdrawal_submit);
        assertEquals("提现金额不在范围内", lastToast());
        // Here the filter keeps 5 integer digits: 123456 becomes 12345.
        type(w, R.id.income_et_withdrawal_money, "123456");
        assertEquals("12345", text(w, R.id.income_et_withdrawal_money));

        // no Alipay account yet, so choosing Alipay opens the binding screen
        tap(w, R.id.withdrawal_alipay_layout);
        // The binding screen is started with the intent the withdrawal screen fired.
        BindingApliayActivity b = start(BindingApliayActivity.class, nextStarted(w));
        type(b, R.id.ap_name_et, "pay@example.com");
        // A missing name and a missing account are each refused with a toast, in that order.
        tap(b, R.id.binding_ap_btn);
        assertEquals("请输入您的姓名", lastToast());
        type(b, R.id.ap_name_et_name, "张三");
        type(b, R.id.ap_name_et, "");
        tap(b, R.id.binding_ap_btn);
        assertEquals("请输入您的支付宝账号！", lastToast());
        type(b, R.id.ap_name_et, "pay@example.com");
        tap(b, R.id.binding_ap_btn);
        // On success it finishes with RESULT_OK and the new Account in its result, and the server
        // stores the account.
        waitFor(b::isFinishing);
        assertEquals("支付宝绑定成功", lastToast());
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        assertEquals("pay@example.com", ((Account) shadowOf(b).getResultIntent().getSerializableExtra("account")).getAlipayAccount());
        assertEquals("pay@example.com", wallet().getAsJsonObject("account").get("alipayAccount").getAsString());

        // back on the withdrawal screen (reloaded on start): Alipay needs at least 10
        MyWithdrawalActivity w2 = openWithdrawal();
        // A fresh withdrawal screen shows the bound account in the Alipay row.
        assertEquals("pay@example.com", text(w2, R.id.withdrawal_tv_add_alipay));
        tap(w2, R.id.withdrawal_alipay_layout);
        // 9 is under the Alipay minimum of 10; 20 goes through, leaving 30 of the 50.
        type(w2, R.id.income_et_withdrawal_money, "9");
        tap(w2, R.id.income_btn_withdrawal_submit);
        assertEquals("提现金额不能低于10元", lastToast());
        type(w2, R.id.income_et_withdrawal_money, "20");
        tap(w2, R.id.income_btn_withdrawal_submit);
        waitFor(w2::isFinishing);
        assertEquals("转入支付宝20元", nextStarted(w2).getStringExtra("tag"));
        // The server's withdrawal record keeps the account type and the account.
        JsonObject wd = wallet().getAsJsonArray("withdrawals").get(0).getAsJsonObject();
        assertEquals("alipay", wd.get("accountType").getAsString());
        assertEquals("pay@example.com", wd.get("accountAccount").getAsString());
        assertEquals(30, wallet().getAsJsonObject("account").get("totalBalance").getAsDouble(), 0);
    }

    // Binding a card from the withdrawal screen and a bank withdrawal (at least 100)
    @Test
    public void bankCardBindingChecksThenWithdrawalToTheCard() {
        server.giveIncome(ME, 150);
        signIn();
        MyWithdrawalActivity w = openWithdrawal();
        tap(w, R.id.withdrawal_card_layout);
        BindingBankCardActivity b = start(BindingBankCardActivity.class, nextStarted(w));
        // Missing fields are reported one at a time in dialogs, in form order: account name first,
        // then province.
        tap(b, R.id.binding_bank_card_btn);
        assertTrue(dialogText(), dialogText().contains("请输入账户名称"));
        clickInDialog("确定");
        type(b, R.id.binding_name_et, "张三");
        tap(b, R.id.binding_bank_card_btn);
        assertTrue(dialogText(), dialogText().contains("请选择开户行省份"));
        clickInDialog("确定");
        ((Spinner) b.findViewById(R.id.binding_bank_card_province_spinner)).setSelection(1);
        // The idle lets the province listener run; position 1 fills the city field with that
        // province's city.
        idle(50);
        assertEquals("北京市", text(b, R.id.binding_bank_card_et_city));

        assertEquals("开户银行", ((TextView) b.findViewById(R.id.binding_bank_card_spinner)).getHint().toString());
        // The bank field starts a picker for result; the picker is started separately and its
        // result handed back with receiveResult.
        tap(b, R.id.binding_bank_card_spinner);
        ShadowActivity.IntentForResult pick = shadowOf(b).getNextStartedActivityForResult();
        BankNameActivity names = start(BankNameActivity.class, pick.intent);
        ListView list = names.findViewById(R.id.bank_card_listview);
        // 22 banks are listed; clicking position 4 finishes with result code 100 and that bank's
        // name.
        assertEquals(22, list.getCount());
        list.performItemClick(null, 4, 4);
        assertEquals(100, shadowOf(names).getResultCode());
        shadowOf(b).receiveResult(pick.intent, shadowOf(names).getResultCode(), shadowOf(names).getResultIntent());
        assertEquals("招商银行", text(b, R.id.binding_bank_card_spinner));

        type(b, R.id.binding_bank_card_branch, "朝阳支行");
        // A 12-digit number fails the card check; the 16-digit one passes and binding finishes.
        type(b, R.id.binding_bank_num_et, "622588001234");
        tap(b, R.id.binding_bank_card_btn);
        assertTrue(dialogText(), dialogText().contains("请输入正确银行卡号"));
        clickInDialog("确定");
        type(b, R.id.binding_bank_num_et, "6225880012345678");
        tap(b, R.id.binding_bank_card_btn);
        waitFor(b::isFinishing);
        assertEquals("银行卡绑定成功", lastToast());
        // The server stores the card number and the province.
        JsonObject acc = wallet().getAsJsonObject("account");
        assertEquals("6225880012345678", acc.get("bankAccount").getAsString());
        assertEquals("北京市", acc.get("bankProvince").getAsString());

        MyWithdrawalActivity w2 = openWithdrawal();
        // The card row shows bank, last four digits and holder.
        assertEquals("招商银行 尾号5678 张三", text(w2, R.id.withdrawal_tv_add_bank));
        tap(w2, R.id.withdrawal_card_layout);
        // The bank minimum is 100: 99 is refused and 100 goes through.
        type(w2, R.id.income_et_withdrawal_money, "99");
        tap(w2, R.id.income_btn_withdrawal_submit);
        assertEquals("提现金额不能低于100元", lastToast());
        type(w2, R.id.income_et_withdrawal_money, "100");
        tap(w2, R.id.income_btn_withdrawal_submit);
        waitFor(w2::isFinishing);
        assertEquals("转入银行卡100元", nextStarted(w2).getStringExtra("tag"));
        JsonObject wd = wallet().getAsJsonArray("withdrawals").get(0).getAsJsonObject();
        assertEquals("6225880012345678", wd.get("accountAccount").getAsString());
        assertEquals("朝阳支行", wd.get("bankBranch").getAsString());
    }

    // With the server out of reach the account never loads: withdraw-all and submit then do nothing
    @Test
    public void withdrawalWithoutTheAccountIgnoresTheButtons() {
        server.giveIncome(ME, 50);
        signIn();
        // With the server stopped the account request fails, so the screen never gets an account.
        server.stop();
        MyWithdrawalActivity w = start(MyWithdrawalActivity.class);
        waitFor(() -> !progressShowing());
        tap(w, R.id.income_withdrawal_btn_all);
        tap(w, R.id.income_btn_withdrawal_submit);
        // Neither button acts: the field stays empty and the screen stays open.
        assertEquals("", text(w, R.id.income_et_withdrawal_money));
        assertFalse(w.isFinishing());
    }

    @Test
    public void withdrawalWaysShowTheAccountsAndRedrawAfterBinding() {
        signIn();
        MyIncomeActivity in = openIncome();
        tap(in, R.id.bank_card_layout);
        WithdrawalWayActivity way = start(WithdrawalWayActivity.class, nextStarted(in));
        // No Alipay account is bound yet, so its description is empty.
        assertEquals("", text(way, R.id.way_alipay_tv_desc));
        tap(way, R.id.way_apliay_layout);
        ShadowActivity.IntentForResult bind = shadowOf(way).getNextStartedActivityForResult();
        // The Alipay row starts binding for result with request code 2.
        assertEquals(2, bind.requestCode);
        BindingApliayActivity b = start(BindingApliayActivity.class, bind.intent);
        type(b, R.id.ap_name_et, "pay@example.com");
        type(b, R.id.ap_name_et_name, "张三");
        tap(b, R.id.binding_ap_btn);
        waitFor(b::isFinishing);
        // Handing the binding result back redraws the row with the new account.
        shadowOf(way).receiveResult(bind.intent, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
        assertEquals("pay@example.com", text(way, R.id.way_alipay_tv_desc));
        assertEquals(BindingBankCardActivity.class.getName(), clickAndNext(way, R.id.way_card_layout));
    }

    /**
     * Taps the view and returns the class of the screen it started for result.
     */
    private static String clickAndNext(Activity a, int id) {
        tap(a, id);
        return shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName();
    }

    @Test
    public void bankWebFormPostsTheEscapedJson() {
        // The JSON holds double quotes and an apostrophe so the page's escaping can be checked.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BankWebActivity.class).putExtra("jsonStr", "{\"a\":\"x'y\"}");
        BankWebActivity b = start(BankWebActivity.class, i);
        WebView web = b.findViewById(R.id.bank_webview);
        // The page is loaded with loadDataWithBaseURL, and the shadow keeps the data of the last
        // such call.
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The form posts to the bank's payment endpoint, with the JSON in a single-quoted value
        // where double quotes become &quot; and the apostrophe &#39;.
        assertTrue(page, page.contains("action=\"https://netpay.cmbchina.com/netpayment/BaseHttp.dll?MB_EUserPay\"")
                && page.contains("name=\"jsonRequestData\" value='{&quot;a&quot;:&quot;x&#39;y&quot;}'"));
        assertNotNull(shadowOf(web).getWebViewClient());
        // The close button finishes the screen.
        tap(b, R.id.bank_web_btn_close);
        assertTrue(b.isFinishing());
    }
}
