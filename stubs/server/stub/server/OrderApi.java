/*
 * Stand-in for the app's backend: placing orders, the buyer's order list and order page, the buyer's
 * order actions (cancel, confirm, refund, append bill, change time/note/address, remind, delete),
 * demands, and payment. Prepay calls hand out prepay data for the payment SDK stand-ins; every pay check
 * answers from the stored state, so an order is paid only by the wallet (whose money only a test gives)
 * or by a test's own call (StubServer.markPaid).
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import static stub.server.Store.*;

final class OrderApi {
    private OrderApi() {}

    static final Set<Integer> ONGOING = Set.of(0, 1, 10, 11), DONE = Set.of(2, 6, 7, 8), TO_COMMENT = Set.of(2, 6, 10);

    static void routes(StubServer s, Store st) {
        // ---- placing an order
        s.on("POST", "/orders/v2", r -> {
            U u = st.user(r.uid());
            if (r.p("city").isEmpty() && !b(st.shop(r.p("serviceId")), "market")) throw fail("请选择服务地址");
            if (!r.p("phone").matches("1\\d{10}")) throw fail("请填写正确的联系电话");
            JsonObject o = st.newOrder(u, r.json, "");
            boolean online = i(st.shops.get(s(o, "serviceId")), "onlinePay") == 1;
            st.status(o, online && st.due(o) > 0 ? 9 : 0, "提交订单");
            if (online && st.due(o) == 0) o.addProperty("paid", 1);
            // the caller pays "totalPrice" of this answer: here it is the amount due (items, fees, less promotion and coupon)
            return put(st.orderDetails(o), "createTime", l(o, "createtime"), "totalPrice", st.due(o));
        });
        s.on("POST", "/orders/dynamic_extra_fee", r -> {
            JsonObject x = st.shop(r.p("serviceId"));
            double lat = r.d("lat"), fee = st.extraFee(x, lat, r.d("lot"));
            return o("extraFeeBill", fee, "distance", lat == 0 ? 0 : Math.round(km(lat, r.d("lot"), d(x, "lat"), d(x, "lot")) * 1000), "extraFeeName", fee > 0 ? "远程费" : "");
        });
        s.on("POST", "/orders/dynamic_extra_fee_append", r -> {
            JsonObject o = st.order(r.p("orderId"), r.uid());
            return o("bill", r.json.has("items") && !r.json.getAsJsonArray("items").isEmpty() ? d(st.shops.get(s(o, "serviceId")), "appendFee") : 0);
        });

        // ---- my orders
        s.on("GET", "/orders/bought_by/{}", r -> {
            U u = st.user(r.v(2));
            List<JsonObject> mine = st.orders.values().stream().filter(o -> s(o, "userId").equals(u.id()) && !b(o, "deleted")).sorted(NEWEST).toList();
            List<JsonObject> l = mine.stream().filter(o -> group(o, r.p("status"))).toList();
            return new StubServer.Raw(o("status", "ok", "data", page(l, r.start(), r.size(20)).stream().map(st::orderRow).toList(),
                    "pending_pay", mine.stream().filter(o -> group(o, "PENDING_PAY")).count(), "onging", mine.stream().filter(o -> group(o, "ONGOING2")).count(),
                    "pending_comment", mine.stream().filter(o -> group(o, "PENDING_COMMENT")).count()));
        });
        s.on("POST", "/orders/buyer_delete_order/{}", r -> {
            JsonObject o = st.order(r.v(2), r.uid());
            if (!Set.of(2, 3, 4, 5, 6, 7, 8, 13).contains(i(o, "statusId"))) throw fail("订单进行中，不能删除");
            o.addProperty("deleted", true);
            return null;
        });
        s.on("GET", "/order/{}", r -> st.orderDetails(st.order(r.v(1), r.uid())));
        s.on("PUT|POST", "/order/{}", r -> {
            JsonObject o = st.order(r.v(1), r.uid());
            if (!Set.of(0, 9).contains(i(o, "statusId"))) throw fail("商家已接单，不能再直接修改啦！");
            if (!r.p("appointTime").isEmpty()) {
                long at = parseTime(r.p("appointTime"));
                if (at < System.currentTimeMillis() || st.taken(st.shops.get(s(o, "serviceId")), s(o, "dwid"), at)) throw fail("该时段已约满，请重新选择时间");
                o.addProperty("appointTime", at);
            }
            if (r.q.containsKey("note")) o.addProperty("note", r.p("note"));
            if (!r.p("contactPerson").isEmpty()) o.addProperty("contactPerson", r.p("contactPerson"));
            if (!r.p("phone").isEmpty()) o.addProperty("phone", r.p("phone"));
            if (!r.p("house").isEmpty()) {
                String a = s(o, "address");
                put(o, "house", r.p("house"), "address", (a.contains(" ") ? a.substring(0, a.lastIndexOf(' ')) : a) + " " + r.p("house"));
            }
            o.addProperty("modifyTime", System.currentTimeMillis());
            return null;
        });
        s.on("POST", "/order/{}/buyer_confirm", r -> {
            JsonObject o = st.order(r.v(1), r.uid());
            if (!Set.of(1, 10).contains(i(o, "statusId"))) throw fail("商家尚未接单，不能确认完成");
            st.status(o, 2, "买家确认完成");
            return o("commentBonus", 0);
        });
        s.on("POST", "/order/{}/buyer_cancel", r -> {
            JsonObject o = st.order(r.v(1), r.uid());
            if (!Set.of(0, 9).contains(i(o, "statusId"))) throw fail("商家已接单，不能取消订单，请联系商家");
            cancel(st, o, r.p("note"));
            return null;
        });
        s.on("POST", "/order/{}/buyer_apply_refund_v2", r -> {
            JsonObject o = st.order(r.v(1), r.uid());
            double bill = r.d("bill"), paid = st.due(o) + list(o, "appends").stream().filter(x -> s(x, "status").equals("PAID")).mapToDouble(x -> d(x, "bill")).sum();
            if (i(o, "paid") != 1 || !Set.of(0, 1, 10, 12).contains(i(o, "statusId"))) throw fail("该订单不能申请退款");
            if (bill < 0.01 || bill > paid + 1e-6) throw fail("金额不能大于" + round2(paid));
            if (r.p("note").isBlank()) throw fail("请填写退款原因");
            o.add("refund", o("bill", bill, "note", r.p("note"), "status", "APPLY", "breakAppointment", r.b("break_appointment")));
            st.status(o, 11, "申请退款:" + r.p("note"));
            return null;
        });
        s.on("POST", "/order/{}/buyer_cancel_apply_refund", r -> {
            JsonObject o = st.order(r.v(1), r.uid());
            if (i(o, "statusId") != 11) throw fail("没有进行中的退款申请");
            o.remove("refund");
            st.status(o, i(o, "prevStatus"), "撤销退款申请");
            return null;
        });
        s.on("POST", "/stat/call", r -> { // the buyer dialled a shop: kept for the call statistics
            st.calls.add(o("userId", r.uid(), "serviceId", r.p("serviceId"), "phone", r.p("phone"), "role", r.p("role"), "city", r.p("city"), "community", r.p("community")));
            return null;
        });
        s.on("POST", "/order/{}/buyer_share", r -> { st.order(r.v(1), r.uid()).addProperty("shared", true); return null; });
        s.on("POST", "/order/{}/reminder", r -> {
            JsonObject o = st.order(r.v(1), r.uid());
            if (!Set.of(0, 1).contains(i(o, "statusId"))) throw fail("该订单不能催单");
            o.addProperty("reminders", i(o, "reminders") + 1);
            o.getAsJsonArray("history").add(o("statusId", i(o, "statusId"), "note", "买家催单", "createtime", System.currentTimeMillis()));
            return null;
        });
        s.on("GET", "/order/{}/track", r -> {
            JsonObject o = st.order(r.v(1), r.uid()), t = st.techs.get(s(o, "dwid")), ex = obj(o, "express");
            List<JsonObject> h = list(o, "history");
            JsonArray data = new JsonArray();
            for (int k = h.size() - 1; k >= 0; k--) {
                int sid = i(h.get(k), "statusId");
                String title = s(h.get(k), "note").isEmpty() ? STATUS[sid] : s(h.get(k), "note");
                boolean parcel = k == h.size() - 1 && ex.size() > 0; // the newest step of a shipped order
                data.add(o("buyerTitle", title, "sellerTitle", title, "note", STATUS[sid], "ext", parcel ? s(ex, "expressCode") : "", "extType", parcel ? 2 : 0,
                        "express", parcel ? ex : null, "createtime", l(h.get(k), "createtime"), "state", sid));
            }
            return new StubServer.Raw(o("status", "ok", "data", data, "tv", t == null ? null : st.techView(t, new Ctx("", d(o, "lat"), d(o, "lot")))));
        });
        s.on("GET", "/order/{}/express_tracking", r -> {
            JsonObject o = st.order(r.v(1), r.uid()), ex = obj(o, "express");
            return ex.size() > 0 ? ex : o("state", "暂无物流信息", "shipper", "", "expressCode", r.p("express_code"), "traces", List.of());
        });
        s.on("GET", "/order/{}/again", r -> {
            JsonObject o = st.order(r.v(1), r.uid()), x = st.shops.get(s(o, "serviceId"));
            List<JsonObject> items = list(o, "items");
            if (x == null || items.stream().anyMatch(it -> !st.prices.containsKey(s(it, "id")))) return null; // items changed: choose again
            JsonObject c = st.comms.getOrDefault(s(o, "communityId"), new JsonObject());
            return o("prices", items.stream().map(it -> put(st.priceView(st.prices.get(s(it, "id")), new Ctx(r.uid(), 0, 0)),
                            "quantity", Math.max(1, i(it, "quantity")), "skuName", s(it, "skuName"), "skuPrice", d(it, "skuPrice"))).toList(),
                    "city", s(o, "city"), "house", s(o, "house"), "street", s(o, "street"), "communityArea", s(c, "area"), "communityId", s(o, "communityId"),
                    "communityAddr", s(c, "addr"), "lat", d(o, "lat"), "lng", d(o, "lot"), "serviceId", s(x, "id"), "serviceTitle", s(x, "title"),
                    "serviceDescription", s(x, "description"), "categoryId", s(x, "categoryId"), "onlinePay", i(x, "onlinePay"), "fixFee", d(x, "fixFee"),
                    "noFixFeePrice", d(x, "noFixFeePrice"), "aheadHours", d(x, "aheadHours"), "availableDays", s(x, "availableDays"),
                    "startTime", s(x, "startTime"), "endTime", s(x, "endTime"), "startVacationTime", l(x, "startVacationTime"),
                    "endVacationTime", l(x, "endVacationTime"), "reserveMoneyPercent", s(x, "reserveMoneyPercent"));
        });
        s.on("POST", "/order/{}/append_order_bill_v2", r -> {
            JsonObject o = st.order(r.v(1), r.uid());
            if (!Set.of(1, 10).contains(i(o, "statusId"))) throw fail("商家尚未确认订单，暂不能补差价");
            double bill = round2(r.d("bill"));
            if (bill < 0.01) throw fail("请输入补差价金额或选择加钟加项");
            JsonArray items = new JsonArray();
            for (JsonObject it : list(r.json, "items")) {
                JsonObject p = st.price(s(it, "priceId"));
                items.add(put(st.priceView(p, new Ctx("", 0, 0)), "quantity", i(it, "quantity"), "price", d(it, "price")));
            }
            JsonObject ap = o("id", st.next(), "bill", bill, "itemsBill", r.d("itemBill"), "extraFee", r.d("extraFee"), "note", r.p("note"), "status", "NEW", "items", items);
            JsonArray aps = o.getAsJsonArray("appends");
            for (int k = aps.size() - 1; k >= 0; k--) if (s(aps.get(k).getAsJsonObject(), "status").equals("NEW")) aps.remove(k);
            aps.add(ap);
            return o("bill", bill, "id", s(ap, "id"), "orderId", s(o, "orderId"));
        });

        // ---- demands
        s.on("POST", "/orders/{}/direct_booking", r -> {
            U u = st.user(r.p("userId", r.v(1)));
            if (r.p("content").isBlank()) throw fail("请输入您想要的服务");
            String id = st.next(), text = r.p("content");
            List<JsonObject> rec = st.prices.values().stream().filter(p -> !b(st.shops.get(s(p, "serviceId")), "market")
                    && st.named(p, text)).limit(10).map(p -> o("directBookingId", id, "priceId", s(p, "id"),
                    "priceName", s(p, "name"), "serviceTitle", s(st.shops.get(s(p, "serviceId")), "title"), "picUrl", s(p, "picUrl"), "price", d(p, "price"),
                    "unit", s(p, "unit"), "first_reduce", "", "total_reduce", "")).toList();
            st.demands.add(0, o("id", id, "userId", u.id(), "content", text, "address", r.p("address"), "appointTime", r.p("appointTime"),
                    "bill", r.d("bill"), "expiryDate", r.i("expiryDate", 24), "audio_url", r.p("audio"), "imgs", r.json.has("imgs") ? r.json.get("imgs") : new JsonArray(),
                    "createtime", String.valueOf(System.currentTimeMillis()), "status", "进行中", "statusId", 1, "recommend", rec));
            return o("id", id);
        });
        s.on("GET", "/orders/{}/direct_booking", r -> {
            long now = System.currentTimeMillis();
            List<JsonObject> mine = st.demands.stream().filter(x -> s(x, "userId").equals(st.user(r.v(1)).id())).toList();
            mine.stream().filter(x -> i(x, "statusId") == 1 && l(x, "createtime") + i(x, "expiryDate") * HOUR < now).forEach(x -> put(x, "statusId", 4, "status", "已过期"));
            return page(mine, r.start(), r.size(20));
        });
        s.on("POST", "/orders/{}/direct_booking/{}/{}", r -> {
            JsonObject x = st.demands.stream().filter(y -> s(y, "id").equals(r.v(3)) && s(y, "userId").equals(r.v(1))).findFirst().orElseThrow(() -> fail("需求不存在"));
            int sid = i(x, "statusId");
            switch (r.v(4)) {
                case "cancel" -> { if (sid != 1 && sid != 2) throw fail("该需求不能取消"); put(x, "statusId", 5, "status", "已取消"); }
                case "complete" -> { if (sid != 1 && sid != 2 && sid != 4) throw fail("该需求不能完成"); put(x, "statusId", 6, "status", "已完成"); }
                case "delete" -> st.demands.remove(x);
                default -> throw fail("不支持的操作");
            }
            return null;
        });
        s.on("POST", "/orders/direct_booking_audio", r -> UserApi.upload(r, st));
        s.on("POST", "/orders/direct_booking_img", r -> UserApi.upload(r, st));

        // ---- payment
        s.on("POST", "/pay/wx_prepay", r -> wx(prepay(r, st, false, "wx")));
        s.on("POST", "/pay/wx_prepay_append", r -> wx(prepay(r, st, true, "wx")));
        s.on("POST", "/pay/ali_prepay", r -> ali(prepay(r, st, false, "ali"), r.d("bill")));
        s.on("POST", "/pay/ali_prepay_append", r -> ali(prepay(r, st, true, "ali"), r.d("bill")));
        // The tn is built here from the local pay id; UnionPay issues a real tn for each order.
        s.on("POST", "/pay/unionpay", r -> "tn" + prepay(r, st, !r.p("appendOrderId").isEmpty(), "union"));
        s.on("GET", "/pay/wx_paycheck/{}", r -> {
            boolean paid = paid(st, st.pays.get(r.v(2)));
            return o("paid", paid, "msg", paid ? "支付成功" : "未收到支付结果");
        });
        s.on("GET", "/pay/ali_paycheck/{}", r -> {
            boolean paid = i(st.order(r.v(2), r.uid()), "paid") == 1;
            return o("paid", paid, "msg", paid ? "支付成功" : "未收到支付结果");
        });
        s.on("POST", "/pay/direct_pay", r -> walletPay(r, st, false));
        s.on("POST", "/pay/direct_pay_append", r -> walletPay(r, st, true));
    }

    /** The order list groups the app asks for (status omitted: all). */
    static boolean group(JsonObject o, String status) {
        int sid = i(o, "statusId");
        return switch (status) {
            case "PENDING_PAY" -> sid == 9;
            case "ONGOING2" -> ONGOING.contains(sid);
            case "COMPLETED" -> DONE.contains(sid);
            case "PENDING_COMMENT" -> TO_COMMENT.contains(sid);
            default -> true;
        };
    }

    static void cancel(Store st, JsonObject o, String note) {
        U u = st.users.get(s(o, "userId"));
        JsonObject alloc = st.allocOf(o);
        if (alloc != null) { alloc.addProperty("used", false); alloc.remove("orderId"); }
        if (d(o, "walletPaid") > 0) st.credit(u, d(o, "walletPaid"), "退款", "订单取消退款");
        st.status(o, 4, note.isBlank() ? "买家取消订单" : note);
    }

    /** Checks an order (or its append bill) can be paid and records a pay id for it. */
    private static String prepay(StubServer.Req r, Store st, boolean append, String kind) {
        JsonObject o = st.order(r.p("orderId"), r.uid()), ap = append ? appendOf(o, r.p("appendOrderId")) : null;
        if (!append && i(o, "paid") == 1) throw fail("订单已支付");
        if (CLOSED.contains(i(o, "statusId"))) throw fail("订单已取消");
        String id = st.next();
        st.pays.put(id, o("orderId", s(o, "orderId"), "appendOrderId", ap == null ? "" : s(ap, "id"), "kind", kind, "bill", ap == null ? st.due(o) : d(ap, "bill")));
        return id;
    }

    private static JsonObject appendOf(JsonObject o, String id) {
        JsonObject ap = list(o, "appends").stream().filter(x -> s(x, "id").equals(id)).findFirst().orElseThrow(() -> fail("补差价单不存在"));
        if (!s(ap, "status").equals("NEW")) throw fail("该补差价已支付");
        return ap;
    }

    private static boolean paid(Store st, JsonObject pay) {
        JsonObject o = pay == null ? null : st.orders.get(s(pay, "orderId"));
        if (o == null) return false;
        String ap = s(pay, "appendOrderId");
        return ap.isEmpty() ? i(o, "paid") == 1 : list(o, "appends").stream().anyMatch(x -> s(x, "id").equals(ap) && s(x, "status").equals("PAID"));
    }

    private static Object walletPay(StubServer.Req r, Store st, boolean append) {
        U u = st.user(r.uid());
        JsonObject o = st.order(r.p("orderId"), u.id()), ap = append ? appendOf(o, r.p("appendOrderId")) : null;
        if (!append && i(o, "paid") == 1) throw fail("订单已支付");
        if (CLOSED.contains(i(o, "statusId"))) throw fail("订单已取消");
        double bill = ap == null ? st.due(o) : d(ap, "bill");
        if (u.wallet + 1e-6 < bill) throw fail("会员余额不足");
        st.credit(u, -bill, "交易完成", s(st.shops.get(s(o, "serviceId")), "title"));
        if (ap == null) st.payOrder(o, bill); else st.payAppend(o, ap, true);
        return null;
    }

    static JsonObject wx(String payId) {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        // The prepayid is made here and the sign is only the nonce upper-cased, with a fixed appid
        // and partner id; a real WeChat Pay answer carries a prepay id from WeChat's unified order
        // call and a sign computed over these fields with the merchant key.
        return o("appid", "wx0000000000000000", "partnerid", "1900000000", "prepayid", "wx" + payId, "noncestr", nonce,
                "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "package", "Sign=WXPay", "sign", nonce.toUpperCase(), "payId", payId);
    }

    static JsonObject ali(String payId, double bill) {
        // This order string has no sign, charset, timestamp or version; the string Alipay's
        // app-pay call takes carries those fields and is signed with the merchant's key.
        return o("orderInfo", "app_id=2016000000000000&biz_content={\"out_trade_no\":\"" + payId + "\",\"total_amount\":\"" + round2(bill) + "\"}&method=alipay.trade.app.pay",
                "payId", payId);
    }
}
