package com.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.AppTest;
import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Date;

/** The buyer's actions on a placed order: refund, top-up, edits, hurry, progress, contact, again, share, comment. */
public class OrderActionJobsTest extends AppTest {

    /** A paid order's refund button opens the refund form, which asks the server for a refund of the amount paid. */
    @Test
    public void refundAPaidOrder() throws Exception {
        String id = acceptedPaidOrder();
        GuestOrderActivity page = orderPage(id);
        shows(page, "已支付");
        tapLoaded(page.findViewById(R.id.order_btn_completed_refund));
        Intent open = started(page);
        assertEquals(OrderRefundActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getStringExtra("mOrderId"));
        assertEquals(90.0, open.getDoubleExtra("bill", 0), 0.001); // 80 元 and the 10 元 delivery fee
        OrderRefundActivity refund = start(OrderRefundActivity.class, open);
        assertEquals("90", ((EditText) refund.findViewById(R.id.order_refund_et_money)).getText().toString());
        ((EditText) refund.findViewById(R.id.order_refund_et_reason)).setText("临时有事");
        tapLoaded(refund.findViewById(R.id.order_refund_btn_submit));
        assertTrue(dialogText().contains("确定要申请退款吗？"));
        clickInDialog("确定提交");
        waitFor(() -> "已提交".equals(lastToast()));
        assertEquals(200, shadowOf(refund).getResultCode());
        shadowOf(page).receiveResult(open, 200, null); // the order page reloads: the request can now be withdrawn
        shows(page, "取消退款");
        JSONObject o = orderOnServer(id);
        assertEquals(11, o.getInt("statusId"));
        assertEquals(90.0, o.getJSONObject("allStatusPartReturnOrder").getDouble("bill"), 0.001);
    }

    /** The refund form checks the amount and the reason before it asks. */
    @Test
    public void refundFormChecksAmountAndReason() throws Exception {
        OrderRefundActivity refund = start(OrderRefundActivity.class, new Intent(RuntimeEnvironment.getApplication(), OrderRefundActivity.class)
                .putExtra("mOrderId", "1").putExtra("bill", 50.0));
        EditText money = refund.findViewById(R.id.order_refund_et_money);
        String[][] cases = {{"", "请输入退款金额"}, {"0", "金额最小0.01"}, {"50.01", "金额不能大于50"}, {"20", "请输入退款理由"}};
        for (String[] c : cases) {
            money.setText(c[0]);
            tapLoaded(refund.findViewById(R.id.order_refund_btn_submit));
            assertTrue(c[1], dialogText().contains(c[1]));
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    /** A pending refund request is withdrawn from the order page and the order goes back to its state. */
    @Test
    public void withdrawMyRefundRequest() throws Exception {
        String id = acceptedPaidOrder();
        post("/daoway/rest/order/" + id + "/buyer_apply_refund_v2", "userId=" + userId + "&note=x&bill=80&break_appointment=false");
        GuestOrderActivity page = orderPage(id);
        shows(page, "取消退款");
        tapLoaded(page.findViewById(R.id.order_btn_completed_cancl));
        waitFor(() -> page.findViewById(R.id.order_btn_completed_refund).isShown());
        assertEquals(1, orderOnServer(id).getInt("statusId"));
        assertTrue(orderOnServer(id).isNull("allStatusPartReturnOrder"));
    }

    /** The top-up dialog of an accepted order asks the server for a top-up bill and opens its payment. */
    @Test
    public void payAPriceDifference() throws Exception {
        String id = acceptedPaidOrder();
        GuestOrderActivity page = orderPage(id);
        shows(page, "已支付");
        tapLoaded(page.findViewById(R.id.order_details_btn_bcj));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        tapLoaded(d.findViewById(R.id.but_append_bill_confirm));
        assertTrue(dialogText().contains("请输入补差价金额或选择加钟加项"));
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) d.findViewById(R.id.layout_append_bill_et_money)).setText("20");
        ((EditText) d.findViewById(R.id.layout_append_bill_et_remark)).setText("多打扫一间");
        tapLoaded(d.findViewById(R.id.but_append_bill_confirm));
        Intent pay = started(page);
        assertEquals(SelectBuyPaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(20.0, pay.getDoubleExtra("totalMoney", 0), 0.001);
        assertEquals(id, pay.getStringExtra("myOrderId"));
        JSONObject append = orderOnServer(id).getJSONObject("allStatusAppendOrder");
        assertEquals(append.getString("id"), pay.getStringExtra("appendOrderId"));
        assertEquals("NEW", append.getString("status"));
        assertEquals("多打扫一间", append.getString("note"));
    }

    /** An order the shop has not accepted yet cannot be topped up. */
    @Test
    public void noPriceDifferenceBeforeTheShopAccepts() throws Exception {
        String id = newOrder();
        GuestOrderActivity page = orderPage(id);
        shows(page, "未支付");
        tapLoaded(page.findViewById(R.id.order_details_btn_bcj));
        assertEquals("本订单商家尚未确认，需等待商家确认接单后才能补差价", lastToast());
    }

    /** A new order's time is chosen again on the time screen and saved on the server. */
    @Test
    public void changeTheAppointmentTime() throws Exception {
        String id = newOrder();
        GuestOrderActivity page = orderPage(id);
        shows(page, "未支付");
        tapLoaded(page.findViewById(R.id.order_details_btn_modify_time));
        Intent open = started(page);
        assertEquals(SelectBuyTimeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("service_id"));
        assertTrue(open.getStringExtra("technician_request_data").contains("&priceId=1001&quantity=1"));
        SelectBuyTimeActivity time = start(SelectBuyTimeActivity.class, open);
        waitFor(() -> screen(time).contains("今天") || screen(time).contains("明天"));
        idle(500);
        tapLoaded(time.findViewById(R.id.select_buy_time_btn_save));
        assertEquals(Activity.RESULT_OK, shadowOf(time).getResultCode());
        Date chosen = (Date) shadowOf(time).getResultIntent().getSerializableExtra("selectTime");
        shadowOf(page).receiveResult(open, Activity.RESULT_OK, shadowOf(time).getResultIntent());
        waitFor(() -> "修改成功".equals(lastToast()));
        assertEquals(chosen.getTime() / 60000 * 60000, orderOnServer(id).getLong("appointTime"));
    }

    /** Once the shop has accepted, the time and the address can no longer be changed from the page. */
    @Test
    public void noEditsAfterTheShopAccepted() throws Exception {
        String id = acceptedPaidOrder();
        GuestOrderActivity page = orderPage(id);
        shows(page, "已支付");
        tapLoaded(page.findViewById(R.id.order_details_btn_modify_time));
        assertEquals("商家已接单，不能再直接修改预约时间啦！如需变更时间请联系商家客服。", lastToast());
        tapLoaded(page.findViewById(R.id.order_details_btn_modify_address));
        assertEquals("商家已接单，不能再直接修改地址/联系人啦！如需变更地址/联系人请联系商家客服。", lastToast());
    }

    /** The address screen opened from a new order changes the contact and the house number on the server. */
    @Test
    public void changeTheAddressAndContact() throws Exception {
        String id = newOrder();
        GuestOrderActivity page = orderPage(id);
        shows(page, "未支付");
        tapLoaded(page.findViewById(R.id.order_details_btn_modify_address));
        Intent open = started(page);
        assertEquals(ModifyOrderAddressActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("北京 朝阳区阳光花园", open.getStringExtra("addressName"));
        ModifyOrderAddressActivity edit = start(ModifyOrderAddressActivity.class, open);
        assertEquals("张先生", ((EditText) edit.findViewById(R.id.address_edit_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.address_edit_phone)).setText("1380000");
        tapLoaded(edit.findViewById(R.id.address_btn_save));
        assertTrue(dialogText().contains("请填写正确的手机号"));
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) edit.findViewById(R.id.address_edit_name)).setText("王女士");
        ((EditText) edit.findViewById(R.id.address_edit_phone)).setText("13900000009");
        ((EditText) edit.findViewById(R.id.address_edit_door_num)).setText("8号楼");
        tapLoaded(edit.findViewById(R.id.address_btn_save));
        waitFor(() -> "修改成功".equals(lastToast()));
        idle(1100);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        JSONObject o = orderOnServer(id);
        assertEquals("王女士", o.getString("contactPerson"));
        assertEquals("13900000009", o.getString("buyerPhone"));
        assertEquals("北京 朝阳区阳光花园 8号楼", o.getString("address"));
        shadowOf(page).receiveResult(open, Activity.RESULT_OK, null); // the page reloads and shows the new ones
        shows(page, "北京 朝阳区阳光花园 8号楼", "王女士   13900000009");
    }

    /** An order whose address has no space (no house number after it) opens the address screen with the whole address. */
    @Test
    public void changeAnAddressWithoutSpaces() throws Exception {
        String id = newOrder("", "北京朝阳区阳光花园3号楼");
        GuestOrderActivity page = orderPage(id);
        shows(page, "未支付");
        tapLoaded(page.findViewById(R.id.order_details_btn_modify_address));
        Intent open = started(page);
        assertEquals(ModifyOrderAddressActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("北京朝阳区阳光花园3号楼", open.getStringExtra("addressName"));
    }

    /** The remark typed on a new order's page is saved on the server. */
    @Test
    public void changeTheOrderRemark() throws Exception {
        String id = newOrder();
        GuestOrderActivity page = orderPage(id);
        shows(page, "未支付");
        ((EditText) page.findViewById(R.id.order_details_text_remark)).setText("请带鞋套");
        tapLoaded(page.findViewById(R.id.order_details_btn_modify_remark));
        waitFor(() -> "修改成功".equals(lastToast()));
        assertEquals("请带鞋套", orderOnServer(id).getString("note"));
    }

    /** Hurrying the shop of a waiting order is told as done; a finished order cannot be hurried. */
    @Test
    public void hurryTheMerchant() throws Exception {
        String id = newOrder();
        server.markPaid(id);
        GuestOrderActivity page = orderPage(id);
        shows(page, "已支付");
        tapLoaded(page.findViewById(R.id.order_status_btn_order_reminder));
        dialogShows("催单成功");
        ShadowDialog.getLatestDialog().dismiss();
        server.setOrderStatus(id, 2);
        tapLoaded(page.findViewById(R.id.order_status_btn_order_reminder));
        dialogShows("该订单不能催单");
        OrderStatusListActivity track = start(OrderStatusListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderStatusListActivity.class).putExtra("order_id", id));
        shows(track, "商家操作");
        assertFalse(track.findViewById(R.id.order_status_btn_order_reminder).isEnabled()); // finished: the progress screen offers no hurry
    }

    /** The progress screen lists the order's steps from the server, and hurries the shop from there. */
    @Test
    public void followTheOrderProgress() throws Exception {
        String id = acceptedPaidOrder();
        GuestOrderActivity page = orderPage(id);
        shows(page, "已支付");
        tapLoaded(page.findViewById(R.id.order_details_btn_open_order_info));
        Intent open = started(page);
        assertEquals(OrderStatusListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getStringExtra("order_id"));
        OrderStatusListActivity track = start(OrderStatusListActivity.class, open);
        shows(track, "提交订单", "已支付", "已确认");
        tapLoaded(track.findViewById(R.id.order_status_btn_order_reminder));
        dialogShows("催单成功");
    }

    /** While the technician of an accepted order is on the way, the page and the progress map show where they are. */
    @Test
    public void followTheTechnicianOnTheMap() throws Exception {
        String id = newOrder("501");
        server.markPaid(id);
        server.setOrderStatus(id, 1);
        GuestOrderActivity page = orderPage(id);
        shows(page, "距您0.1km");
        tapLoaded(page.findViewById(R.id.order_details_btn_open_order_info));
        Intent open = started(page);
        assertEquals(39.915, open.getDoubleExtra("lat", 0), 1e-6);
        OrderStatusListActivity track = start(OrderStatusListActivity.class, open);
        shows(track, "商家操作");
        assertTrue(track.findViewById(R.id.order_status_mapview).isShown());
    }

    /** A technician with no position yet is off the progress map; the page goes on reloading every 30 s and shows the map once they report one. */
    @Test
    public void theMapShowsOnceTheTechnicianReportsAPosition() throws Exception {
        server.setTechnicianPosition("501", 0, 0);
        String id = newOrder("501");
        server.markPaid(id);
        server.setOrderStatus(id, 1);
        OrderStatusListActivity track = start(OrderStatusListActivity.class, new Intent(RuntimeEnvironment.getApplication(), OrderStatusListActivity.class)
                .putExtra("order_id", id).putExtra("lat", 39.915).putExtra("lng", 116.455));
        shows(track, "商家操作");
        View map = track.findViewById(R.id.order_status_mapview);
        assertFalse(map.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the page reloads behind its spinner
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue("no reload 30 s on", spinner instanceof MyProgressBarDialog);
        waitFor(() -> !spinner.isShowing());
        assertFalse(map.isShown()); // still no position
        server.setTechnicianPosition("501", 39.9155, 116.4555);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(map::isShown);
    }

    /** The progress of an order sent by express has a parcel row, which opens the parcel screen. */
    @Test
    public void parcelRowOfTheProgressOpensTheParcel() {
        login("13800000001", "123456");
        OrderStatusListActivity track = start(OrderStatusListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderStatusListActivity.class).putExtra("order_id", "880002"));
        waitSee(track, "SF1234567890");
        tap(byText(track.getWindow().getDecorView(), "查看物流"));
        Intent open = started(track);
        assertEquals(OrderExpressActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("SF1234567890", open.getStringExtra("express_code"));
        shows(start(OrderExpressActivity.class, open), "顺丰速运", "SF1234567890", "北京朝阳营业部派件中");
    }

    /** The parcel screen shows the carrier, the number and the traces of an order sent by express; a phone number in a trace can be dialled. */
    @Test
    public void trackMyParcel() {
        login("13800000001", "123456");
        OrderExpressActivity express = start(OrderExpressActivity.class, new Intent(RuntimeEnvironment.getApplication(), OrderExpressActivity.class)
                .putExtra("order_id", "880002").putExtra("express_code", "SF1234567890"));
        shows(express, "物流状态：", "顺丰速运", "SF1234567890", "北京朝阳营业部派件中");
        TextView signed = (TextView) byText(express.getWindow().getDecorView(), "已签收，签收人：张先生，电话13800000001");
        android.text.Spanned text = (android.text.Spanned) signed.getText();
        text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)[0].onClick(signed); // the number in a trace offers to dial it
        dialogShows("13800000001");
        clickInDialog("13800000001");
        assertEquals("tel:13800000001", started(express).getDataString());
    }

    /** Contacting the shop offers online chat, which opens the chat with the seller; the complaint page names the order. */
    @Test
    public void contactTheMerchantOrComplain() throws Exception {
        String id = acceptedPaidOrder();
        GuestOrderActivity page = orderPage(id);
        shows(page, "已支付");
        tapLoaded(page.findViewById(R.id.order_guest_btn_chat_seller));
        dialogShows("在线咨询"); // no dialer here: no phone entry
        clickInDialog("在线咨询");
        Intent open = started(page);
        assertEquals(com.easemob.chatuidemo.activity.MyChatActivity.class.getName(), open.getComponent().getClassName());
        assertNotNull(open.getStringExtra("userId"));
        tapLoaded(page.findViewById(R.id.order_guest_btn_connect_seller));
        Intent complain = started(page);
        assertEquals(BannerWebviewActivity.class.getName(), complain.getComponent().getClassName());
        assertTrue(complain.getStringExtra("url"), complain.getStringExtra("url").contains("tousu.html?serviceTitle=") && complain.getStringExtra("url").endsWith("&orderId=" + id));
    }

    /** Ordering a finished order again opens the booking screen with its items ticked. */
    @Test
    public void orderTheSameAgain() {
        userId = login("13800000001", "123456").getUserId();
        GuestOrderActivity page = orderPage("880001");
        shows(page, "再来一单");
        tapLoaded(page.findViewById(R.id.order_btn_completed_order_again));
        Intent open = started(page);
        assertEquals(BuyActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("Purchase_again_back", false));
        com.android.bean.AgainOrder again = (com.android.bean.AgainOrder) open.getSerializableExtra("again_order");
        assertEquals("1", again.getServiceId());
        assertEquals("1001", again.getPrices().get(0).getId());
        assertTrue(again.getPrices().get(0).isChecked());
    }

    /** Sharing a finished order opens the share sheet; WeChat is not installed here, which the app says. */
    @Test
    public void shareAFinishedOrder() {
        login("13800000001", "123456");
        GuestOrderActivity page = orderPage("880001");
        shows(page, "再来一单");
        waitFor(() -> page.findViewById(R.id.order_guest_btn_order_share).isShown());
        tapLoaded(page.findViewById(R.id.order_guest_btn_order_share));
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        tapLoaded(share.findViewById(R.id.share_btn_wx));
        waitFor(() -> lastToast() != null && lastToast().startsWith("分享失败"));
        assertFalse(share.isShowing());
    }

    /** A comment with stars, a tag and text is saved on the order, the tag first. */
    @Test
    public void commentOnAFinishedOrder() throws Exception {
        userId = login("13800000001", "123456").getUserId();
        GuestOrderActivity page = orderPage("880001");
        shows(page, "评价");
        tapLoaded(page.findViewById(R.id.order_guest_btn_order_comment));
        Intent open = started(page);
        assertEquals(CommentOrderActivity.class.getName(), open.getComponent().getClassName());
        CommentOrderActivity comment = start(CommentOrderActivity.class, open);
        RatingBar stars = comment.findViewById(R.id.ratingBar1);
        assertEquals(5, stars.getRating(), 0.01);
        stars.setRating(0);
        tapLoaded(comment.findViewById(R.id.comment_order_btn_submit2));
        assertTrue(dialogText().contains("请选择评分"));
        ShadowDialog.getLatestDialog().dismiss();
        stars.setRating(5);
        tapLoaded(comment.findViewById(R.id.comment_order_btn_submit2));
        assertTrue(dialogText().contains("请选择或输入评价内容"));
        ShadowDialog.getLatestDialog().dismiss();
        tapLoaded(comment.findViewById(R.id.comment_select_btn_1));
        ((EditText) comment.findViewById(R.id.comment_service_et)).setText("很满意");
        tapLoaded(comment.findViewById(R.id.comment_order_btn_submit2));
        waitFor(() -> "评论提交成功".equals(lastToast()));
        JSONObject mine = orderOnServer("880001").getJSONObject("comment");
        assertEquals("准时到达，很满意", mine.getString("comment"));
        assertEquals(5, mine.getInt("star"));
    }

    /** Editing my anonymous comment shows its tags as chosen, its text and the ticked anonymous box, and saves the change. */
    @Test
    public void editMyComment() throws Exception {
        userId = login("13800000001", "123456").getUserId();
        post("/daoway/rest/order/880001/buyer_comment", "userId=" + userId + "&comment=" + java.net.URLEncoder.encode("服务专业，手法熟练，很好", "UTF-8")
                + "&response_score=4&match_score=4&attitude_score=4&anonymous=1");
        GuestOrderActivity page = orderPage("880001");
        waitFor(() -> page.findViewById(R.id.order_details_comment_layout).isShown());
        tapLoaded(page.findViewById(R.id.order_details_comment_layout));
        CommentOrderActivity edit = start(CommentOrderActivity.class, started(page));
        shows(edit, "修改评论");
        int[] tags = {R.id.comment_select_btn_1, R.id.comment_select_btn_2, R.id.comment_select_btn_3,
                R.id.comment_select_btn_4, R.id.comment_select_btn_5, R.id.comment_select_btn_6};
        boolean[] chosen = {false, true, false, false, true, false};
        for (int k = 0; k < 6; k++) assertEquals("tag " + (k + 1), chosen[k], edit.findViewById(tags[k]).isSelected());
        EditText text = edit.findViewById(R.id.comment_service_et);
        assertEquals("很好", text.getText().toString());
        TextView anonymous = edit.findViewById(R.id.comment_order_btn_anonymous);
        assertTrue(anonymous.isSelected());
        assertEquals(R.mipmap.check_box_refund_checked, shadowOf(anonymous.getCompoundDrawables()[0]).getCreatedFromResId());
        text.setText("非常好");
        tapLoaded(edit.findViewById(R.id.comment_order_btn_submit2));
        waitFor(() -> "评论提交成功".equals(lastToast()));
        idle(1100);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("服务专业，手法熟练，非常好", orderOnServer("880001").getJSONObject("comment").getString("comment"));
    }

    // ---------------------------------------------------------------- rules and error paths

    /** The confirm text warns when the appointment is under 2 h away; asking for the no-show compensation is sent with the refund. */
    @Test
    public void refundConfirmFollowsTimeAndCompensation() throws Exception {
        String id = acceptedPaidOrder();
        OrderRefundActivity refund = start(OrderRefundActivity.class, new Intent(RuntimeEnvironment.getApplication(), OrderRefundActivity.class)
                .putExtra("mOrderId", id).putExtra("bill", 90.0).putExtra("time", System.currentTimeMillis() + 3600000L));
        ((EditText) refund.findViewById(R.id.order_refund_et_money)).setText("30");
        ((EditText) refund.findViewById(R.id.order_refund_et_reason)).setText("师傅没来");
        tapLoaded(refund.findViewById(R.id.order_refund_btn_submit));
        dialogShows("确定要申请退款吗？", "现在离预约时间不足2小时");
        clickInDialog("我再想想");
        tapLoaded(refund.findViewById(R.id.order_refund_checkbox));
        tapLoaded(refund.findViewById(R.id.order_refund_btn_submit));
        dialogShows("确定申请退款及赔付？");
        clickInDialog("确定提交");
        waitFor(() -> "已提交".equals(lastToast()));
        JSONObject asked = orderOnServer(id).getJSONObject("allStatusPartReturnOrder");
        assertEquals(30.0, asked.getDouble("bill"), 0.001);
        assertTrue(asked.getBoolean("breakAppointment"));
    }

    /** An extra item chosen in the top-up dialog is priced into the bill sent to the server. */
    @Test
    public void priceDifferenceWithAnExtraItem() throws Exception {
        String id = acceptedPaidOrder();
        GuestOrderActivity page = orderPage(id);
        shows(page, "已支付");
        tapLoaded(page.findViewById(R.id.order_details_btn_bcj));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        android.widget.ListView items = d.findViewById(R.id.layout_append_bill_listview);
        shadowOf(items).populateItems();
        View row = items.getChildAt(0);
        assertEquals("日常保洁2小时", ((TextView) row.findViewById(R.id.item_append_bill_tv_name)).getText().toString());
        row.findViewById(R.id.item_append_bill_btn_count_increase).performClick();
        idle(300);
        assertEquals("40元", ((TextView) d.findViewById(R.id.layout_append_bill_tv_price_sum)).getText().toString());
        tapLoaded(d.findViewById(R.id.but_append_bill_confirm));
        Intent pay = started(page);
        assertEquals(40.0, pay.getDoubleExtra("totalMoney", 0), 0.001);
        JSONObject append = orderOnServer(id).getJSONObject("allStatusAppendOrder");
        assertEquals(40.0, append.getDouble("itemsBill"), 0.001);
        assertEquals("1001", append.getJSONArray("items").getJSONObject(0).getString("id"));
    }

    /** From the orders list: an accepted order's row offers the top-up, which opens its payment. */
    @Test
    public void priceDifferenceFromTheOrdersList() throws Exception {
        String id = acceptedPaidOrder();
        selectCommunity("c1");
        MainActivity main = start(MainActivity.class);
        main.change2Fragment(3);
        shows(main, "加项/补差价");
        tapLoaded(byText(main.getWindow().getDecorView(), "加项/补差价"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.but_append_bill_confirm) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.layout_append_bill_et_money)).setText("25");
        tapLoaded(d.findViewById(R.id.but_append_bill_confirm));
        Intent pay = started(main);
        assertEquals(SelectBuyPaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(25.0, pay.getDoubleExtra("totalMoney", 0), 0.001);
        assertEquals(id, pay.getStringExtra("myOrderId"));
        assertEquals(orderOnServer(id).getJSONObject("allStatusAppendOrder").getString("id"), pay.getStringExtra("appendOrderId"));
    }

    /** From the orders list: a finished order's row orders it again and opens its comment page. */
    @Test
    public void finishedRowOrdersAgainAndComments() {
        login("13800000001", "123456");
        selectCommunity("c1");
        MainActivity main = start(MainActivity.class);
        main.change2Fragment(3);
        tapLoaded(main.findViewById(R.id.my_order_tabwidget_5)); // 待评价
        shows(main, "洁净家政", "再来一单");
        View commentButton = byText(main.getWindow().getDecorView(), "评价");
        assertNotNull(screen(main), commentButton);
        tapLoaded(byText((View) commentButton.getParent(), "再来一单")); // the button beside it, on the same row
        Intent again = started(main);
        assertEquals(BuyActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("1001", ((com.android.bean.AgainOrder) again.getSerializableExtra("again_order")).getPrices().get(0).getId());
        tapLoaded(commentButton);
        Intent comment = started(main);
        assertEquals(CommentOrderActivity.class.getName(), comment.getComponent().getClassName());
        assertEquals("880001", comment.getStringExtra("myOrderId"));
    }

    /** A time the server no longer takes gives its message and keeps the old time. */
    @Test
    public void pastAppointmentTimeIsRefused() throws Exception {
        String id = newOrder();
        long before = orderOnServer(id).getLong("appointTime");
        GuestOrderActivity page = orderPage(id);
        shows(page, "未支付");
        tapLoaded(page.findViewById(R.id.order_details_btn_modify_time));
        Intent open = started(page);
        shadowOf(page).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("selectTime", new Date(System.currentTimeMillis() - 3600000L)));
        waitFor(() -> "该时段已约满，请重新选择时间".equals(lastToast()));
        assertEquals(before, orderOnServer(id).getLong("appointTime"));
    }

    /** The order number is copied for the user to quote to the shop. */
    @Test
    public void copyTheOrderNumber() {
        login("13800000001", "123456");
        GuestOrderActivity page = orderPage("880001");
        shows(page, "再来一单");
        tapLoaded(page.findViewById(R.id.order_details_btn_copy_order_id));
        assertEquals("复制成功", lastToast());
        android.content.ClipboardManager clip = (android.content.ClipboardManager) page.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("880001", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** On a device that can dial, the shop's number in the contact sheet reports the call and opens the dialer. */
    @Test
    public void callTheMerchantFromTheOrderPage() throws Exception {
        canDial();
        String id = acceptedPaidOrder();
        selectCommunity("c1");
        GuestOrderActivity page = orderPage(id);
        shows(page, "已支付");
        tapLoaded(page.findViewById(R.id.order_guest_btn_chat_seller));
        dialogShows("在线咨询", "13900000001");
        clickInDialog("13900000001");
        Intent dial = started(page);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000001", dial.getDataString());
        waitFor(() -> server.calls().contains("13900000001"));
        JSONObject call = new JSONArray(server.calls()).getJSONObject(0);
        assertEquals("1", call.getString("serviceId"));
        assertEquals("SENDER", call.getString("role"));
        assertEquals("c1", call.getString("community"));
    }

    /** From the orders list: a refund-pending row calls the shop with its service, and withdraws the request. */
    @Test
    public void refundPendingRowCallsTheShopAndWithdraws() throws Exception {
        canDial();
        String id = acceptedPaidOrder();
        post("/daoway/rest/order/" + id + "/buyer_apply_refund_v2", "userId=" + userId + "&note=x&bill=80&break_appointment=false");
        selectCommunity("c1");
        MainActivity main = start(MainActivity.class);
        main.change2Fragment(3);
        shows(main, "联系商家", "取消申请");
        tapLoaded(byText(main.getWindow().getDecorView(), "联系商家"));
        dialogShows("在线咨询", "13900000001");
        clickInDialog("13900000001");
        waitFor(() -> server.calls().contains("13900000001"));
        assertEquals("1", new JSONArray(server.calls()).getJSONObject(0).getString("serviceId"));
        tapLoaded(byText(main.getWindow().getDecorView(), "取消申请"));
        waitFor(() -> "操作成功".equals(lastToast()));
        assertEquals(1, orderOnServer(id).getInt("statusId"));
    }

    /** A share reported to the server (as the share web page does) closes the order page. */
    @Test
    public void reportedShareClosesTheOrderPage() {
        login("13800000001", "123456");
        GuestOrderActivity page = orderPage("880001");
        shows(page, "再来一单");
        com.android.control.order.OrderManager.getInstance(page).uploadShareSuccess("880001");
        waitFor(page::isFinishing);
    }

    /** Under 3 stars without a photo the app suggests adding one; publishing anyway saves the comment. */
    @Test
    public void lowRatingWithoutPhotoAsksFirst() throws Exception {
        userId = login("13800000001", "123456").getUserId();
        CommentOrderActivity comment = start(CommentOrderActivity.class, new Intent(RuntimeEnvironment.getApplication(), CommentOrderActivity.class)
                .putExtra("myOrderId", "880001").putExtra("serviceTitle", "洁净家政"));
        ((RatingBar) comment.findViewById(R.id.ratingBar1)).setRating(2);
        ((EditText) comment.findViewById(R.id.comment_service_et)).setText("来晚了");
        tapLoaded(comment.findViewById(R.id.comment_order_btn_submit2));
        dialogShows("您对商家的服务不满意吗？", "上传图片");
        clickInDialog("直接发布");
        waitFor(() -> "评论提交成功".equals(lastToast()));
        JSONObject saved = orderOnServer("880001").getJSONObject("comment");
        assertEquals(2, saved.getInt("star"));
        assertEquals("来晚了", saved.getString("comment"));
    }

    // ---------------------------------------------------------------- helpers

    private String userId;

    /** Signs in as 13800000001 and places an order of 日常保洁2小时 (80 元, online pay, unpaid) through orders/v2. */
    private String newOrder() throws Exception {
        return newOrder("");
    }

    /** The same with a chosen technician (dwid). */
    private String newOrder(String dwid) throws Exception {
        return newOrder(dwid, "北京 朝阳区阳光花园 3号楼");
    }

    /** The same with a chosen technician (dwid) and full address. */
    private String newOrder(String dwid, String address) throws Exception {
        userId = login("13800000001", "123456").getUserId();
        JSONObject body = new JSONObject().put("userId", userId).put("serviceId", "1").put("phone", "13800000001").put("dwid", dwid)
                .put("city", "北京").put("street", "朝阳区阳光花园").put("house", "3号楼").put("address", address)
                .put("contactPerson", "张先生").put("communityId", "c1").put("couponId", "").put("lat", 39.915).put("lot", 116.455)
                .put("items", new JSONArray().put(new JSONObject().put("priceId", "1001").put("quantity", 1)));
        return send("/daoway/rest/orders/v2", "application/json", body.toString()).getJSONObject("data").getString("orderId");
    }

    /** A new order the test marked paid and the shop (the test) accepted. */
    private String acceptedPaidOrder() throws Exception {
        String id = newOrder();
        server.markPaid(id);
        server.setOrderStatus(id, 1);
        return id;
    }

    /** Gives the device a dialer, which the contact sheets look for before they offer a number. */
    private static void canDial() {
        android.content.pm.ResolveInfo dialer = new android.content.pm.ResolveInfo();
        dialer.activityInfo = new android.content.pm.ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        dialer.activityInfo.name = "com.android.dialer.DialtactsActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_DIAL, android.net.Uri.parse("tel:123456")), dialer);
    }

    private JSONObject post(String path, String form) throws Exception {
        return send(path, "application/x-www-form-urlencoded", form);
    }

    private JSONObject orderOnServer(String orderId) throws Exception {
        JSONArray all = new JSONArray(server.orders(userId));
        for (int k = 0; k < all.length(); k++) {
            if (all.getJSONObject(k).getString("orderId").equals(orderId)) return all.getJSONObject(k);
        }
        throw new AssertionError("no order " + orderId);
    }

    /** Waits until the latest dialog shows all the texts. */
    private static void dialogShows(String... texts) {
        try {
            waitFor(() -> java.util.Arrays.stream(texts).allMatch(latestDialogText()::contains));
        } catch (AssertionError e) {
            throw new AssertionError("not in dialog: " + String.join(", ", texts) + " in " + latestDialogText() + " / toast " + lastToast());
        }
    }

    /** The texts of the latest dialog, showing or already closed. */
    private static String latestDialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? "" : screen(d);
    }
}
