/*
 * Stand-in for the app's backend: sign-in, verify codes, profile and addresses, invitations, income
 * account and withdrawals, member wallet, coupons, favourites, complaints, parcels, stats, chat check, the IM
 * server's friend list and shop applications. Routes are registered on the stand-in server by routes(...).
 */
package stub.server;

import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import static stub.server.Store.*;

final class UserApi {
    private UserApi() {}

    static void routes(StubServer s, Store st) {
        // ---- sign-in
        s.on("POST|GET", "/users/login", r -> {
            U u = st.byName(r.p("user_name"));
            if (u == null) throw fail("账号不存在");
            if (!u.password.equals(r.p("password"))) throw fail("密码错误");
            return signIn(r, st, u, false);
        });
        s.on("POST|GET", "/users/login_phone", r -> {
            String phone = r.p("phone");
            useCode(st, phone, r.p("code"));
            U u = st.users.values().stream().filter(x -> s(x.p, "phone").equals(phone)).findFirst().orElse(null);
            if (u == null) u = st.newUser("用户" + phone.substring(Math.max(0, phone.length() - 4)), phone, randomPassword(st.rnd));
            U from = st.users.get(r.p("userId"));
            if (from != null && from != u && !s(from.p, "uid").isEmpty()) { // the phone's account takes over the third-party sign-in
                put(u.p, "channel", s(from.p, "channel"), "uid", s(from.p, "uid"));
                from.p.remove("uid");
            }
            return signIn(r, st, u, true);
        });
        s.on("POST|GET", "/users/login_3rd", r -> {
            String ch = r.p("channel"), uid = r.p("uid");
            if (uid.isEmpty()) throw fail("获取信息失败");
            U u = st.users.values().stream().filter(x -> s(x.p, "channel").equals(ch) && s(x.p, "uid").equals(uid)).findFirst().orElse(null);
            if (u == null) {
                u = st.newUser(r.p("screen_name", "用户"), "", randomPassword(st.rnd));
                put(u.p, "channel", ch, "uid", uid, "iconUrl", r.p("profile_image_url"), "sex", r.p("gender").equals("女") ? 1 : 0);
            }
            return signIn(r, st, u, true);
        });
        s.on("POST", "/users", r -> {
            String phone = r.p("phone");
            if (st.byName(phone) != null) throw fail("该手机号已注册");
            if (!r.p("nick").isEmpty() && st.byName(r.p("nick")) != null) throw fail("昵称已存在");
            if (!r.p("verifyCode").isEmpty()) useCode(st, phone, r.p("verifyCode"));
            if (r.p("password").length() < 6) throw fail("密码为6-20位");
            U u = st.newUser(r.p("nick", "用户" + phone.substring(Math.max(0, phone.length() - 4))), phone, r.p("password"));
            return o("userId", u.id(), "easeMobPwd", "em" + u.id());
        });
        s.on("GET", "/users/exist/bynick", r -> st.byName(r.p("nick")) != null && !r.p("nick").matches("1\\d{10}"));
        s.on("GET", "/users/exist/byphone", r -> st.users.values().stream().anyMatch(u -> s(u.p, "phone").equals(r.p("phone")) && !r.p("phone").isEmpty()));
        s.on("POST|GET", "/users/android_device", r -> null);

        // ---- verify codes
        s.on("GET", "/verify/obtain", r -> {
            issue(st, r.p("phone"));
            U owner = st.byName(r.p("phone"));
            return o("login_phone", owner != null && !owner.id().equals(r.uid()));
        });
        s.on("GET", "/verify/pure_obtain", r -> { issue(st, r.p("phone")); return null; });
        s.on("GET|POST", "/verify/validate", r -> {
            String phone = r.p("phone");
            useCode(st, phone, r.p("code"));
            U owner = st.byName(phone), u = r.uid().isEmpty() ? owner : st.user(r.uid());
            if (u == null) throw fail("该手机号未注册");
            if (owner != null && owner != u) throw fail("该手机号已被其他账号绑定");
            put(u.p, "phone", phone, "phoneCertified", true);
            r.login(u);
            return o("userId", u.id());
        });
        s.on("GET|POST", "/verify/pure_validate", r -> { useCode(st, r.p("phone"), r.p("code")); return null; });

        // ---- profile
        s.on("GET", "/user/{}", r -> st.userView(st.user(r.v(1))));
        s.on("POST|PUT", "/user/{}", r -> {
            U u = st.user(r.v(1));
            String nick = r.p("nick"), phone = r.p("phone");
            U other = nick.isEmpty() ? null : st.byName(nick);
            if (other != null && other != u) throw fail("昵称已存在");
            other = phone.isEmpty() ? null : st.byName(phone);
            if (other != null && other != u) throw fail("该手机号已被其他账号绑定");
            if (!nick.isEmpty()) u.p.addProperty("nick", nick);
            if (!phone.isEmpty() && !phone.equals(s(u.p, "phone"))) put(u.p, "phone", phone, "phoneCertified", false);
            if (!r.p("sex").isEmpty()) u.p.addProperty("sex", r.i("sex", 0));
            if (!r.p("allowNear").isEmpty()) u.p.addProperty("allowNear", r.b("allowNear"));
            if (!r.p("password").isEmpty()) u.password = r.p("password");
            return st.userView(u);
        });
        s.on("POST|GET", "/user/{}/head_picture", r -> {
            U u = st.user(r.v(1));
            u.p.addProperty("iconUrl", upload(r, st));
            return o("iconUrl", s(u.p, "iconUrl"));
        });
        s.on("POST", "/user/{}/pictures", r -> {
            JsonObject pic = o("id", st.next(), "url", upload(r, st));
            st.user(r.v(1)).pictures.add(pic);
            return pic;
        });
        s.on("DELETE", "/user/{}/{}", r -> {
            st.user(r.v(1)).pictures.removeIf(x -> s(x, "id").equals(r.v(2)) || s(x, "url").equals(r.v(2)));
            return null;
        });
        s.on("POST", "/user/picture", r -> o("url", upload(r, st)));
        s.on("POST", "/user/modify_password/{}", r -> {
            if (r.p("new_pwd").length() < 6) throw fail("密码为6-20位");
            st.user(r.v(2)).password = r.p("new_pwd");
            return null;
        });
        s.on("GET", "/user/city", r -> {
            double lat = r.d("lat"), lot = r.d("lot");
            JsonObject c = st.cities.stream().min(Comparator.comparingDouble(x -> lat == 0 ? 0 : km(lat, lot, d(x, "lat"), d(x, "lng")))).orElseThrow();
            return o("city", s(c, "name"), "lat", lat == 0 ? d(c, "lat") : lat, "lot", lat == 0 ? d(c, "lng") : lot);
        });
        s.on("POST", "/user/user_complain", r -> {
            st.complaints.add(o("userId", r.p("user_id"), "defendantId", r.p("denfendant_id"), "reason", r.p("reason"), "createtime", System.currentTimeMillis()));
            return null;
        });

        // ---- addresses
        s.on("GET", "/user/{}/getUserAddress", r -> {
            JsonObject shop = r.p("serviceId").isEmpty() ? null : st.shops.get(r.p("serviceId"));
            return st.user(r.v(1)).addresses.stream().map(x -> put(x.deepCopy(), "inScope",
                    shop == null || st.inScope(shop, new Ctx("", d(x, "lat"), d(x, "lot"))))).toList();
        });
        s.on("POST", "/user/{}/addUserAddress", r -> { saveAddress(r, st, ""); return null; });
        s.on("POST", "/user/{}/modifyUserAddress", r -> { saveAddress(r, st, r.p("id")); return null; });
        s.on("POST", "/user/{}/{}/setConfirm", r -> {
            U u = st.user(r.v(1));
            address(u, r.v(2));
            u.addresses.forEach(x -> x.addProperty("isConfirm", s(x, "userAddressId").equals(r.v(2)) ? 1 : 0));
            return null;
        });
        s.on("DELETE|POST", "/user/{}/{}/deleteUserAddress", r -> {
            U u = st.user(r.v(1));
            u.addresses.remove(address(u, r.v(2)));
            if (!u.addresses.isEmpty() && u.addresses.stream().noneMatch(x -> i(x, "isConfirm") == 1)) u.addresses.get(0).addProperty("isConfirm", 1);
            return null;
        });

        // ---- invitations
        s.on("GET", "/user/tuiguang/{}", r -> { st.user(r.v(2)); return o("urlData", list(st.settings, "shareData")); });
        s.on("GET", "/user/{}/my_invitation", r -> {
            List<U> inv = invited(st, r.v(1));
            List<JsonObject> done = invitedOrders(st, inv).stream().filter(x -> Set.of(2, 6, 7, 8, 10).contains(i(x, "statusId"))).toList();
            double bonus = inv.size() * d(st.settings, "registBonus") + done.stream().mapToDouble(x -> d(x, "totalPrice") * d(st.settings, "orderBonusRate")).sum();
            return o("totalBonus", round2(bonus), "bonusOrderNum", done.size(), "inviteNum", inv.size());
        });
        s.on("GET", "/user/{}/invite_regist_bonus", r -> page(invited(st, r.v(1)).stream().map(u -> {
            boolean ordered = st.orders.values().stream().anyMatch(x -> s(x, "userId").equals(u.id()));
            return o("nickname", s(u.p, "nick"), "icon_path", s(u.p, "iconUrl"), "createtime", l(u.p, "createtime"), "hasOrder", ordered,
                    "bonus", d(st.settings, "registBonus"), "status", ordered ? "已下单" : "未下单", "statusId", 0);
        }).toList(), r.start(), r.size(20)));
        s.on("GET", "/user/{}/inviter_order_bonus", r -> page(invitedOrders(st, invited(st, r.v(1))).stream().map(x -> {
            int sid = i(x, "statusId");
            boolean done = Set.of(2, 6, 7, 8, 10).contains(sid);
            return o("nickname", s(st.users.get(s(x, "userId")).p, "nick"), "icon_path", s(st.users.get(s(x, "userId")).p, "iconUrl"),
                    "total_price", d(x, "totalPrice"), "bonus", CLOSED.contains(sid) ? 0 : round2(d(x, "totalPrice") * d(st.settings, "orderBonusRate")),
                    "statusId", sid, "status", STATUS[sid], "createtime", l(x, "createtime"), "complete_time", done ? l(x, "modifyTime") : 0, "hasOrder", true);
        }).toList(), r.start(), r.size(20)));

        // ---- income account and withdrawals
        s.on("GET", "/account/{}", r -> st.accountView(st.user(r.v(1))));
        s.on("POST", "/account/{}", r -> {
            U u = st.user(r.v(1));
            for (String k : List.of("alipayAccount", "alipayName", "bankName", "bankKaihu", "bankAccount", "idcardNum", "bankProvince", "bankCity", "bankBranch"))
                if (!r.p(k).isEmpty()) u.account.addProperty(k, r.p(k));
            return st.accountView(u);
        });
        s.on("GET", "/account/{}/detail", r -> page(st.user(r.v(1)).incomeLog.stream()
                .filter(x -> r.p("type").isEmpty() || s(x, "type").equals(r.p("type"))).toList(), r.start(), r.size(20)));
        s.on("GET", "/account/{}/detail/{}", r -> {
            JsonObject x = st.user(r.v(1)).incomeLog.stream().filter(y -> s(y, "id").equals(r.v(3))).findFirst().orElseThrow(() -> fail("记录不存在"));
            return o("items", List.of(), "orderPrice", d(x, "bill"), "dwtip", 0, "coupon", 0, "fee", 0, "returnMoney", 0, "actualMoney", d(x, "bill"), "type", s(x, "type"));
        });
        s.on("GET", "/account/{}/balance_detail", r -> o("details", page(st.user(r.v(1)).incomeLog, r.start(), r.size(20))));
        s.on("POST", "/withdraw", r -> {
            U u = st.user(r.uid());
            String type = r.p("accountType");
            double bill;
            try { bill = round2(Double.parseDouble(r.p("bill"))); } catch (NumberFormatException e) { throw fail("输入内容不正确!"); }
            if (bill < 0.01) throw fail("提现金额不在范围内");
            if (bill > d(u.account, "totalBalance") + 1e-6) throw fail("提现金额超出总金额");
            if (type.equals("alipay") && (bill < 10 || s(u.account, "alipayAccount").isEmpty())) throw fail(bill < 10 ? "支付宝提现金额最少10元" : "请先绑定支付宝账号");
            if (type.equals("bank") && (bill < 100 || s(u.account, "bankAccount").isEmpty())) throw fail(bill < 100 ? "银行卡提现金额最少100元" : "请先绑定银行卡");
            if (!Set.of("alipay", "bank", "wallet").contains(type)) throw fail("请先选择或添加提现账户");
            String title = type.equals("wallet") ? "转入会员余额" : type.equals("alipay") ? "提现到支付宝" : "提现到银行卡";
            long now = System.currentTimeMillis();
            st.income(u, -bill, "提现", title);
            String total = type.equals("wallet") ? "totalWithdraw" : "totalReview";
            u.account.addProperty(total, round2(d(u.account, total) + bill));
            if (type.equals("wallet")) st.credit(u, bill, "转入", "收益转入");
            u.withdrawals.add(0, o("id", st.next(), "createtime", now, "modifytime", now, "bill", bill, "state", type.equals("wallet") ? "已到账" : "审核中",
                    "title", title, "accountType", type, "accountAccount", r.p("accountAccount"), "accountName", r.p("accountName"),
                    "accountOther", r.p("accountOther"), "bankProvince", r.p("bankProvince"), "bankCity", r.p("bankCity"), "bankBranch", r.p("bankBranch"),
                    "fee", 0, "actualMoney", bill, "adjustMoney", 0, "adjustReason", "", "to", r.p("accountAccount")));
            return null;
        });
        s.on("GET", "/withdraw", r -> page(st.user(r.uid()).withdrawals, r.start(), r.size(20)));

        // ---- member wallet
        s.on("GET", "/pay/wallet/{}", r -> o("userId", r.v(2), "money", round2(st.user(r.v(2)).wallet)));
        s.on("GET", "/pay/wallet/{}/detail", r -> page(st.user(r.v(2)).walletLog, r.start(), r.size(20)));
        s.on("POST", "/pay/wallet/{}/wxpay", r -> OrderApi.wx(recharge(r, st, "wx")));
        s.on("POST", "/pay/wallet/{}/alipay", r -> OrderApi.ali(recharge(r, st, "ali"), r.d("bill")));
        s.on("POST", "/pay/wallet/{}/unionpay", r -> {
            String id = recharge(r, st, r.p("payType", "UNIONPAY"));
            return new StubServer.Raw(o("status", "ok", "data", "tn" + id, "orderId", id));
        });
        s.on("GET", "/pay/wallet/{}/unionpay_state", r -> {
            JsonObject x = st.recharges.get(r.p("orderId"));
            if (x == null || !s(x, "userId").equals(r.v(2))) throw fail("充值单不存在");
            return b(x, "paid") ? "1" : "0";
        });
        s.on("GET", "/admin/pay/wallet/{}/recharge", r -> o("money", round2(st.user(r.v(3)).wallet)));
        s.on("GET", "/pay/recharge_promotion", r -> s(st.settings, "rechargePromotion"));
        s.on("GET", "/pay/recharge_options/{}", r -> list(st.settings, "rechargeOptions"));
        s.on("GET", "/pay/config", r -> obj(st.settings, "payConfig"));

        // ---- coupons
        s.on("GET", "/coupon/user/{}", r -> {
            U u = st.user(r.v(2));
            u.hasNewCoupon = false;
            double bill = r.p("bill").isEmpty() ? -1 : r.d("bill");
            List<JsonObject> l = u.coupons.stream().map(c -> st.couponView(c, r.p("serviceId"), bill, csv(r.p("priceIds")), r.b("ignoreMinBill")))
                    .filter(c -> r.b("showNotAvailable") || b(c, "isAvailable")).toList();
            return l.stream().sorted(Comparator.comparing((JsonObject c) -> !b(c, "isAvailable"))).toList();
        });
        s.on("GET|DELETE", "/coupon/{}/remove", r -> { st.user(r.uid()).coupons.removeIf(c -> s(c, "couponAllocId").equals(r.v(1))); return null; });
        s.on("POST", "/coupon/exchange", r -> {
            U u = st.user(r.uid());
            String code = r.p("code").trim();
            JsonObject tpl = st.coupons.values().stream().filter(c -> !code.isEmpty() && s(c, "code").equalsIgnoreCase(code)).findFirst()
                    .orElseThrow(() -> fail("兑换码无效"));
            if (!u.codesUsed.add(code.toUpperCase())) throw fail("该兑换码已使用");
            return st.couponView(st.grant(u, tpl, ""), "", -1, List.of(), false);
        });
        s.on("GET", "/coupon/{}/applys", r -> {
            JsonObject tpl = st.coupons.get(r.v(1));
            if (tpl == null) throw fail("代金券不存在");
            Ctx c = r.ctx();
            return page(st.shops.values().stream().filter(x -> st.applies(tpl, s(x, "id")) && inCity(x, r.p("manualCity")))
                    .map(x -> st.shopView(x, c, false)).toList(), r.start(), r.size(20));
        });
        s.on("GET", "/coupon/{}/order_first_coupons", r -> {
            U u = st.user(r.v(1));
            JsonObject ord = st.order(r.p("orderId"), u.id());
            if (i(ord, "paid") == 1)
                for (JsonObject tpl : st.coupons.values())
                    if (b(tpl, "afterOrder") && u.coupons.stream().noneMatch(c -> s(c, "fromOrder").equals(s(ord, "orderId")) && s(c, "couponId").equals(s(tpl, "id"))))
                        st.grant(u, tpl, s(ord, "orderId"));
            return u.coupons.stream().filter(c -> s(c, "fromOrder").equals(s(ord, "orderId"))).map(c -> st.couponView(c, "", -1, List.of(), false)).toList();
        });
        s.on("GET", "/promotion/manual_coupons", r -> {
            U u = st.viewer(r.ctx());
            String sid = !r.p("serviceId").isEmpty() ? r.p("serviceId") : r.p("priceId").isEmpty() ? "" : s(st.price(r.p("priceId")), "serviceId");
            String cat = r.p("category");
            boolean market = cat.equals("chaoshi") || cat.equals("200");
            return st.coupons.values().stream().filter(c -> b(c, "manual") && (sid.isEmpty() || st.applies(c, sid)) && (cat.isEmpty()
                    || (i(c, "isMarket") == 1) == market && (market || strs(c, "serviceIds").isEmpty() || strs(c, "serviceIds").stream()
                    .anyMatch(x -> st.shops.containsKey(x) && s(st.shops.get(x), "categoryId").equals(cat))))).map(c -> {
                long claimed = claimed(st, s(c, "id"));
                boolean mine = u != null && u.coupons.stream().anyMatch(x -> s(x, "couponId").equals(s(c, "id")));
                return put(st.couponTpl(c), "linqu", mine, "canLinqu", !mine && claimed < i(c, "total"),
                        "linquRatio", i(c, "total") == 0 ? 1 : Math.min(1, claimed / (double) i(c, "total")));
            }).toList();
        });
        s.on("POST", "/promotion/manual_coupons/{}", r -> {
            U u = st.user(r.uid());
            JsonObject tpl = st.coupons.get(r.v(2));
            if (tpl == null || !b(tpl, "manual")) throw fail("代金券不存在");
            if (u.coupons.stream().anyMatch(x -> s(x, "couponId").equals(r.v(2)))) throw fail("您已经领取过了");
            if (claimed(st, r.v(2)) >= i(tpl, "total")) throw fail("代金券已抢完");
            return st.couponView(st.grant(u, tpl, ""), "", -1, List.of(), false);
        });
        s.on("GET", "/promotion/apply/{}", r -> {
            U u = st.user(r.v(2));
            JsonObject act = obj(obj(st.settings, "promotionApply"), r.p("type"));
            long paid = st.orders.values().stream().filter(x -> s(x, "userId").equals(u.id()) && i(x, "paid") == 1).count();
            boolean apply = act.size() > 0 && (!r.p("type").equals("firstOrder") || paid == 1);
            return put(act.deepCopy(), "apply", apply);
        });

        // ---- favourites
        s.on("POST|GET", "/favorites", r -> {
            U u = st.user(r.uid());
            if (!r.p("priceId").isEmpty()) u.favPrices.add(s(st.price(r.p("priceId")), "id"));
            else u.favShops.add(s(st.shop(r.p("serviceId")), "id"));
            return null;
        });
        s.on("DELETE", "/favorites", r -> { st.user(r.uid()).favShops.remove(r.p("serviceId")); return null; });
        s.on("DELETE", "/favorites/price", r -> { st.user(r.uid()).favPrices.remove(r.p("priceId")); return null; });
        s.on("GET", "/favorites/byuser/{}", r -> st.user(r.v(2)).favShops.stream().filter(st.shops::containsKey)
                .map(x -> st.shopView(st.shops.get(x), r.ctx(), false)).toList());
        s.on("GET", "/favorites/byuser/price/{}", r -> st.user(r.v(3)).favPrices.stream().filter(st.prices::containsKey)
                .map(x -> st.priceView(st.prices.get(x), r.ctx())).toList());
        s.on("GET", "/favorites/technician/{}", r -> {
            Ctx c = new Ctx(r.v(2), r.ctx().lat(), r.ctx().lng());
            return st.user(r.v(2)).favTechs.stream().filter(st.techs::containsKey).map(x -> st.techView(st.techs.get(x), c)).toList();
        });
        s.on("GET|POST", "/favorites/technician/{}/add", r -> {
            if (!st.techs.containsKey(r.p("techId"))) throw fail("技师不存在");
            st.user(r.v(2)).favTechs.add(r.p("techId"));
            return null;
        });
        s.on("GET|POST", "/favorites/technician/{}/del", r -> { st.user(r.v(2)).favTechs.remove(r.p("techId")); return null; });
        s.on("POST|GET", "/favorites/{}/add_favorite", r -> {
            U u = st.user(r.v(1));
            List<String> ids = csv(r.p("priceIds"));
            if (ids.isEmpty()) throw fail("请选择商品");
            ids.forEach(id -> u.favPrices.add(s(st.price(id.trim()), "id")));
            return "已移入关注";
        });

        // ---- complaints, parcels, stats, chat
        s.on("GET", "/tipoff/list", r -> page(st.reports.stream().filter(x -> s(x, "userId").equals(r.uid()))
                .filter(x -> r.p("status").isEmpty() || s(x, "status").equals(r.p("status"))).sorted(NEWEST).map(x -> report(st, x)).toList(), r.start(), r.size(20)));
        s.on("POST", "/tipoff/{}/feedback", r -> {
            JsonObject x = st.reports.stream().filter(y -> s(y, "id").equals(r.v(1))).findFirst().orElseThrow(() -> fail("投诉不存在"));
            int v = r.i("status", 0);
            if (v == 2) put(x, "status", "DONE", "feedback", 1, "results", "用户已撤销投诉");
            else put(x, "feedback", v);
            x.addProperty("operateTime", System.currentTimeMillis());
            return null;
        });
        s.on("GET", "/express/getExpressByPhone", r -> o(
                "newNum", st.parcels.stream().filter(x -> s(x, "phone").equals(r.p("phone")) && s(x, "state").equals("NEW")).count(),
                "sendingNum", st.parcels.stream().filter(x -> s(x, "phone").equals(r.p("phone")) && s(x, "state").equals("SENDING")).count()));
        s.on("POST", "/express/setSendTime", r -> {
            String phone = s(st.user(r.uid()).p, "phone");
            List<JsonObject> mine = st.parcels.stream().filter(x -> s(x, "phone").equals(phone) && s(x, "state").equals("NEW")).toList();
            if (mine.isEmpty()) throw fail("当前没有可配送的快递");
            if (r.p("sendTime").isEmpty()) throw fail("请选择配送时间");
            mine.forEach(x -> put(x, "state", "SENDING", "sendTime", r.p("sendTime"), "servUserId", r.p("servUserId")));
            return null;
        });
        for (String k : List.of("chat", "event_banner_click", "event")) s.on("POST|GET", "/stat/" + k, r -> null);
        s.on("GET", "/chat/allow", r -> { // opening a chat makes the two users chat peers
            boolean ok = !r.p("from").isEmpty() && !r.p("from").equals(r.p("to"));
            if (ok && st.users.containsKey(r.p("from")) && st.users.containsKey(r.p("to"))) {
                st.user(r.p("from")).chats.add(r.p("to"));
                st.user(r.p("to")).chats.add(r.p("from"));
            }
            return ok;
        });
        // the IM server's friend list (DaowayApplication.IM_API_URL)
        s.on("GET", "/daoway-im/friends/query-friends", r -> page(st.user(r.p("selfId")).chats.stream().map(f -> o("selfId", r.p("selfId"),
                "friendId", f, "friendNickname", s(st.user(f).p, "nick"), "friendPortrait", s(st.user(f).p, "iconUrl"))).toList(), r.start(), r.size(20)));
        s.on("GET", "/daoway-im/friends/delete", r -> { st.user(r.p("selfId")).chats.remove(r.p("friendId")); return null; });

        // ---- shop applications
        s.on("GET", "/service_apply", r -> st.applies.values().stream().filter(x -> s(x, "userId").equals(r.uid())).toList());
        s.on("POST", "/service_apply", r -> apply(st, st.user(r.uid()), "service"));
        s.on("POST", "/service_apply/app_create", r -> {
            U u = st.byName(r.p("phone"));
            if (u == null || !u.password.equals(r.p("password"))) throw fail("手机号或密码错误");
            return apply(st, u, r.p("type", "service"));
        });
        s.on("PUT|POST", "/service_apply/{}/app_term", r -> {
            JsonObject x = st.applies.get(r.v(1));
            if (x == null || !s(x, "userId").equals(r.uid())) throw fail("申请不存在");
            x.addProperty("term", true);
            return x;
        });
        s.on("POST", "/service_apply/{}/wx_app_prepay", r -> OrderApi.wx(applyPay(r, st)));
        s.on("POST", "/service_apply/{}/ali_app_prepay", r -> OrderApi.ali(applyPay(r, st), d(st.settings, "applyFee")));
    }

    private static Object signIn(StubServer.Req r, Store st, U u, boolean withPassword) {
        r.login(u);
        JsonObject v = st.userView(u);
        if (withPassword) v.addProperty("password", u.password);
        return v;
    }

    private static void issue(Store st, String phone) {
        if (!phone.matches("1\\d{10}")) throw fail("请输入正确的手机号码");
        String c = String.format("%04d", st.rnd.nextInt(10000));
        st.codes.put(phone, c);
        st.spent.remove(phone);
        // Unlike a real verification service, the stub never delivers the code to the phone; it
        // only prints it to standard output, and a test reads it back through lastVerifyCode.
        System.out.println("[stub-server] verify code for " + phone + ": " + c);
    }

    private static void useCode(Store st, String phone, String code) {
        if (code.isEmpty() || st.spent.contains(phone) || !code.equals(st.codes.get(phone))) throw fail("验证码不正确");
        st.spent.add(phone);
    }

    static String upload(StubServer.Req r, Store st) {
        String part = r.files.containsKey("file") ? "file" : r.files.keySet().stream().findFirst().orElseThrow(() -> fail("请选择文件"));
        String file = r.fileNames.get(part), name = st.next() + (file.contains(".") ? file.substring(file.lastIndexOf('.')) : ".jpg");
        byte[] f = r.files.get(part);
        st.uploads.put(name, f);
        return r.srv.baseUrl() + "/uploads/" + name;
    }

    private static void saveAddress(StubServer.Req r, Store st, String id) {
        U u = st.user(r.v(1));
        if (!id.isEmpty()) address(u, id);
        if (r.p("name").isEmpty()) throw fail("请填写联系人");
        if (!r.p("phone").matches("1\\d{10}")) throw fail("联系电话需为手机号!");
        if (r.p("doorNum").isEmpty()) throw fail("请填写门牌号");
        st.saveAddress(u, o("userAddressId", id, "contactPerson", r.p("name"), "phone", r.p("phone"), "doorNum", r.p("doorNum"),
                "isConfirm", r.i("isConfirm", 0)), r.p("communityId"));
    }

    private static JsonObject address(U u, String id) {
        return u.addresses.stream().filter(x -> s(x, "userAddressId").equals(id)).findFirst().orElseThrow(() -> fail("地址不存在"));
    }

    private static List<U> invited(Store st, String uid) {
        st.user(uid);
        return st.users.values().stream().filter(u -> s(u.p, "inviterId").equals(uid)).toList();
    }

    private static List<JsonObject> invitedOrders(Store st, List<U> inv) {
        Set<String> ids = new java.util.HashSet<>();
        inv.forEach(u -> ids.add(u.id()));
        return st.orders.values().stream().filter(x -> ids.contains(s(x, "userId"))).sorted(NEWEST).toList();
    }

    static boolean inCity(JsonObject shop, String city) { return city.isEmpty() || s(shop, "city").isEmpty() || s(shop, "city").equals(city); }

    private static long claimed(Store st, String tplId) {
        return st.users.values().stream().mapToLong(u -> u.coupons.stream().filter(c -> s(c, "couponId").equals(tplId)).count()).sum();
    }

    private static String recharge(StubServer.Req r, Store st, String kind) {
        U u = st.user(r.v(2));
        double bill = r.d("bill");
        if (bill <= 0 || bill > 100000) throw fail("充值金额不在范围内");
        String id = st.next();
        st.recharges.put(id, o("id", id, "userId", u.id(), "bill", bill, "kind", kind, "paid", false));
        st.pays.put(id, o("recharge", id));
        return id;
    }

    private static JsonObject report(Store st, JsonObject x) {
        JsonObject ord = st.orders.get(s(x, "orderId"));
        JsonObject shop = st.shops.getOrDefault(ord == null ? s(x, "serviceId") : s(ord, "serviceId"), new JsonObject());
        JsonObject v = put(without(x, "userId"), "serviceId", s(shop, "id"), "serviceTitle", s(shop, "title"), "serviceCateId", s(shop, "categoryId"));
        if (ord != null) {
            int sid = i(ord, "statusId");
            put(v, "orderStatusId", sid, "orderStatusDesc", STATUS[sid], "orderModifyTime", l(ord, "modifyTime"), "orderTotalPrice", d(ord, "totalPrice"),
                    "orderFixFee", d(ord, "fixFee"), "orderNoFixFeePrice", d(ord, "noFixFeePrice"), "couponBill", d(ord, "couponBill"),
                    "orderItems", list(ord, "items").stream().map(p -> o("name", s(p, "name"), "picUrl", s(p, "picUrl"), "price", d(p, "price"), "quantity", i(p, "quantity"))).toList());
        }
        return v;
    }

    private static JsonObject apply(Store st, U u, String type) {
        String id = st.next();
        JsonObject x = o("id", id, "applyId", id, "userId", u.id(), "type", type, "term", false, "createtime", System.currentTimeMillis());
        st.applies.put(id, x);
        return x;
    }

    private static String applyPay(StubServer.Req r, Store st) {
        JsonObject x = st.applies.get(r.v(1));
        if (x == null || !s(x, "userId").equals(r.uid())) throw fail("申请不存在");
        String payId = st.next();
        st.pays.put(payId, o("apply", s(x, "id")));
        return payId;
    }
}
