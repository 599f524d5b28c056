/*
 * Stand-in for the app's backend: the server's in-memory state (seeded from the data file), the rules
 * that change it (payments, order status, wallet and income money), and the views that turn stored
 * records into the JSON the app's beans read. Plus a few small JSON helpers used by the route classes.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

final class Store {
    static final long MIN = 60000L, HOUR = 60 * MIN, DAY = 24 * HOUR;
    static final String[] STATUS = {"待确认", "已确认", "已完成", "商家已拒绝", "已取消", "系统取消", "已完成", "已评价", "已评价",
            "待支付", "服务完成", "退款申请中", "退款被拒绝", "已取消"};
    static final Set<Integer> CLOSED = Set.of(3, 4, 5, 13);

    /** The viewer and the place a request is about. */
    record Ctx(String uid, double lat, double lng) {
        boolean located() { return lat != 0 || lng != 0; }
    }

    /** A user and everything the server keeps for them. */
    static final class U {
        final JsonObject p; // profile: userId, nick, phone, sex, level, iconUrl, phoneCertified, allowNear, inviterId, channel, uid, createtime
        String password = "";
        double wallet;
        boolean hasNewCoupon;
        final JsonObject account = new JsonObject();
        final List<JsonObject> walletLog = new ArrayList<>(), addresses = new ArrayList<>(), coupons = new ArrayList<>(),
                incomeLog = new ArrayList<>(), withdrawals = new ArrayList<>(), pictures = new ArrayList<>();
        final Set<String> favShops = new LinkedHashSet<>(), favPrices = new LinkedHashSet<>(), favTechs = new LinkedHashSet<>(),
                codesUsed = new LinkedHashSet<>(), chats = new LinkedHashSet<>(); // chats: the chat peers (friend list of the IM server)
        final LinkedList<String> history = new LinkedList<>();

        U(JsonObject p) { this.p = p; }

        String id() { return s(p, "userId"); }
    }

    final JsonObject config, settings;
    final List<JsonObject> cities = new ArrayList<>(), cats = new ArrayList<>(), banners = new ArrayList<>(), reports = new ArrayList<>(),
            demands = new ArrayList<>(), parcels = new ArrayList<>(), complaints = new ArrayList<>(), calls = new ArrayList<>();
    final Map<String, JsonObject> comms = new LinkedHashMap<>(), tags = new LinkedHashMap<>(), shops = new LinkedHashMap<>(),
            prices = new LinkedHashMap<>(), techs = new LinkedHashMap<>(), comments = new LinkedHashMap<>(), coupons = new LinkedHashMap<>(),
            orders = new LinkedHashMap<>(), applies = new LinkedHashMap<>(), pays = new LinkedHashMap<>(), recharges = new LinkedHashMap<>();
    final Map<String, U> users = new LinkedHashMap<>();
    final Map<String, String> codes = new HashMap<>(), tokens = new HashMap<>();
    final Map<String, Set<String>> likes = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Set<String> spent = new HashSet<>();
    final Random rnd = new Random();
    private long seq = 900000;

    Store(String file) throws IOException {
        JsonObject d = JsonParser.parseString(Files.readString(Path.of(file))).getAsJsonObject();
        config = obj(d, "config");
        settings = obj(d, "settings");
        cities.addAll(list(d, "cities"));
        banners.addAll(list(d, "banners"));
        parcels.addAll(list(d, "parcels"));
        for (JsonObject c : list(d, "communities")) comms.put(s(c, "id"), c);
        for (JsonObject c : list(d, "categories")) {
            cats.add(c);
            for (JsonObject t : list(c, "tags")) { t.addProperty("catId", s(c, "id")); tags.put(s(t, "id"), t); }
        }
        for (JsonObject x : list(d, "shops")) shops.put(s(x, "id"), x);
        for (JsonObject x : list(d, "prices")) prices.put(s(x, "id"), x);
        for (JsonObject x : list(d, "technicians")) techs.put(s(x, "dwid"), x);
        for (JsonObject x : list(d, "coupons")) coupons.put(s(x, "id"), x);
        for (JsonObject x : list(d, "comments")) comments.put(s(x, "id"), x);
        for (JsonObject x : list(d, "users")) {
            U u = new U(without(x, "password", "coupons", "addresses", "chats"));
            u.password = s(x, "password");
            u.chats.addAll(strs(x, "chats"));
            if (!u.p.has("phoneCertified")) u.p.addProperty("phoneCertified", !s(x, "phone").isEmpty());
            users.put(u.id(), u);
            for (String c : strs(x, "coupons")) grant(u, coupons.get(c), "");
            for (JsonObject ad : list(x, "addresses")) saveAddress(u, ad, s(ad, "communityId"));
            u.hasNewCoupon = false;
        }
        for (JsonObject x : list(d, "orders")) {
            JsonObject o = newOrder(user(s(x, "userId")), x, s(x, "orderId"));
            o.addProperty("createtime", l(x, "createtime"));
            if (x.has("express")) o.add("express", x.get("express"));
            if (i(x, "paid") == 1) payOrder(o, 0);
            status(o, i(x, "statusId"), "");
        }
        reports.addAll(list(d, "reports"));
    }

    String next() { return String.valueOf(++seq); }

    // ---------------------------------------------------------------- JSON helpers

    static JsonElement j(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement e) return e;
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        if (v instanceof Collection<?> c) return a(c);
        return new JsonPrimitive(String.valueOf(v));
    }

    static JsonObject o(Object... kv) { return put(new JsonObject(), kv); }

    static JsonObject put(JsonObject o, Object... kv) {
        for (int k = 0; k < kv.length; k += 2) o.add((String) kv[k], j(kv[k + 1]));
        return o;
    }

    static JsonArray a(Collection<?> c) {
        JsonArray r = new JsonArray();
        for (Object x : c) r.add(j(x));
        return r;
    }

    static JsonArray a(Stream<?> s) { return a(s.toList()); }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double d(JsonObject o, String k) { try { return Double.parseDouble(s(o, k)); } catch (NumberFormatException e) { return 0; } }

    static int i(JsonObject o, String k) { return (int) d(o, k); }

    static long l(JsonObject o, String k) { return (long) d(o, k); }

    static boolean b(JsonObject o, String k) { String v = s(o, k); return v.equals("true") || v.equals("1"); }

    static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static List<JsonObject> list(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        List<JsonObject> r = new ArrayList<>();
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) if (x.isJsonObject()) r.add(x.getAsJsonObject());
        return r;
    }

    static List<String> strs(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        List<String> r = new ArrayList<>();
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) r.add(x.getAsString());
        return r;
    }

    static JsonObject without(JsonObject src, String... keys) {
        JsonObject c = src.deepCopy();
        for (String k : keys) c.remove(k);
        return c;
    }

    static <T> List<T> page(List<T> l, int start, int size) {
        return start >= l.size() ? List.of() : l.subList(start, Math.min(l.size(), start + size));
    }

    static double round2(double v) { return Math.round(v * 100) / 100.0; }

    static boolean contains(String text, String word) { return !word.isEmpty() && text != null && text.contains(word); }

    static List<String> csv(String v) { return v.isEmpty() ? List.of() : List.of(v.split(",")); }

    static StubServer.Fail fail(String msg) { return new StubServer.Fail(msg); }

    /** Distance in km between two points. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double r = Math.PI / 180, dl = (lat2 - lat1) * r, dn = (lng2 - lng1) * r;
        double h = Math.sin(dl / 2) * Math.sin(dl / 2) + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin(dn / 2) * Math.sin(dn / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    static String distView(double km) { return km < 1 ? Math.round(km * 1000) + "m" : String.format(Locale.US, "%.1fkm", km); }

    static double km(Ctx c, JsonObject x, String latKey, String lngKey) {
        return c.located() ? km(c.lat(), c.lng(), d(x, latKey), d(x, lngKey)) : -1;
    }

    // ---------------------------------------------------------------- lookups

    U user(String idOrPhone) {
        U u = users.get(idOrPhone);
        if (u == null) u = users.values().stream().filter(x -> s(x.p, "phone").equals(idOrPhone) && !idOrPhone.isEmpty()).findFirst().orElse(null);
        if (u == null) throw fail(idOrPhone.isEmpty() ? "请登录账号" : "用户不存在");
        return u;
    }

    U byName(String name) {
        return users.values().stream().filter(x -> !name.isEmpty() && (s(x.p, "phone").equals(name) || s(x.p, "nick").equals(name)))
                .findFirst().orElse(null);
    }

    U viewer(Ctx c) { return c.uid().isEmpty() ? null : users.get(c.uid()); }

    JsonObject shop(String id) {
        JsonObject s = shops.get(id);
        if (s == null) throw fail("店铺不存在");
        return s;
    }

    JsonObject price(String id) {
        JsonObject p = prices.get(id);
        if (p == null) throw fail("该服务已下架");
        return p;
    }

    JsonObject order(String id, String uid) {
        JsonObject o = orders.get(id);
        if (o == null || (!uid.isEmpty() && !s(o, "userId").equals(uid))) throw fail("订单不存在");
        return o;
    }

    JsonObject cat(String id) { return cats.stream().filter(c -> s(c, "id").equals(id)).findFirst().orElse(new JsonObject()); }

    List<JsonObject> shopPrices(String sid) { return prices.values().stream().filter(p -> s(p, "serviceId").equals(sid)).toList(); }

    List<JsonObject> shopTechs(String sid) { return techs.values().stream().filter(t -> s(t, "serviceId").equals(sid)).toList(); }

    /** The community's supermarket (a market shop serving it), or null. */
    JsonObject market(String communityId) {
        return shops.values().stream().filter(s -> b(s, "market") && strs(s, "communityIds").contains(communityId)).findFirst().orElse(null);
    }

    String token(U u) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, u.id());
        return t;
    }

    // ---------------------------------------------------------------- users

    U newUser(String nick, String phone, String password) {
        String id = next(), n = nick;
        for (int k = 2; byName(n) != null; k++) n = nick + k;
        U u = new U(o("userId", id, "nick", n, "phone", phone, "sex", 0, "level", 0, "iconUrl", "", "phoneCertified", !phone.isEmpty(),
                "allowNear", true, "createtime", System.currentTimeMillis()));
        u.password = password;
        users.put(id, u);
        return u;
    }

    static String randomPassword(Random r) { return Long.toString(Math.abs(r.nextLong()), 36).substring(0, 8); }

    JsonObject userMini(String id) {
        U u = users.get(id);
        return u == null ? o("userId", id, "id", id) : o("userId", id, "id", id, "nick", s(u.p, "nick"), "iconUrl", s(u.p, "iconUrl"),
                "phone", s(u.p, "phone"), "sex", i(u.p, "sex"), "easeMobId", id);
    }

    List<JsonObject> usable(U u) {
        long now = System.currentTimeMillis();
        return u.coupons.stream().filter(c -> !b(c, "used") && l(c, "endTime") > now).toList();
    }

    JsonObject userView(U u) {
        String id = u.id();
        List<JsonObject> own = shops.values().stream().filter(s -> s(s, "ownerId").equals(id)).toList();
        List<JsonObject> mine = orders.values().stream().filter(o -> s(o, "userId").equals(id)).toList();
        boolean applied = applies.values().stream().anyMatch(x -> s(x, "userId").equals(id) && !b(x, "term"));
        return put(u.p.deepCopy(), "id", id, "easeMobId", id, "easeMobPwd", "em" + id, "wallet", o("money", round2(u.wallet)),
                "av", accountView(u), "favServiceCount", u.favShops.size(), "favPriceCount", u.favPrices.size(),
                "favoriteTechCounts", u.favTechs.size(), "couponCount", usable(u).size(), "hasNewCoupon", u.hasNewCoupon,
                "showRedPoint", u.hasNewCoupon, "hasService", !own.isEmpty() || applies.values().stream().anyMatch(x -> s(x, "userId").equals(id) && b(x, "term") && s(x, "type").equals("service")),
                "hasPendingServiceApply", applied, "serviceList", own.stream().map(s -> o("id", s(s, "id"), "title", s(s, "title"))).toList(),
                "pictures", u.pictures, "totalOrderNum", mine.size(),
                "finishedOrderNum", mine.stream().filter(o -> Set.of(2, 6, 7, 8, 10).contains(i(o, "statusId"))).count(),
                "ongoingBoughtNum", mine.stream().filter(o -> Set.of(0, 1, 9, 10, 11).contains(i(o, "statusId"))).count());
    }

    JsonObject accountView(U u) {
        return put(u.account.deepCopy(), "userid", u.id(), "totalBalance", round2(d(u.account, "totalBalance")),
                "totalWithdraw", round2(d(u.account, "totalWithdraw")), "totalReview", round2(d(u.account, "totalReview")),
                "totalPending", round2(d(u.account, "totalPending")), "totalIncome", round2(d(u.account, "totalIncome")));
    }

    /** Wallet money in (positive) or out (negative), with a line in the wallet detail. */
    void credit(U u, double bill, String type, String title) {
        u.wallet = round2(u.wallet + bill);
        u.walletLog.add(0, o("title", title, "type", type, "bill", round2(bill), "createtime", System.currentTimeMillis(), "imageUrl", ""));
    }

    /** Income account money in (positive) or out (negative), with a line in the balance detail. */
    void income(U u, double bill, String type, String note) {
        double bal = round2(d(u.account, "totalBalance") + bill);
        u.account.addProperty("totalBalance", bal);
        if (bill > 0) u.account.addProperty("totalIncome", round2(d(u.account, "totalIncome") + bill));
        long now = System.currentTimeMillis();
        u.incomeLog.add(0, o("id", next(), "type", type, "bill", round2(bill), "balance", bal, "note", note, "createtime", now, "balancetime", now));
    }

    void saveAddress(U u, JsonObject src, String communityId) {
        JsonObject c = comms.get(communityId);
        if (c == null) throw fail("请选择服务地址");
        String id = s(src, "userAddressId").isEmpty() ? next() : s(src, "userAddressId");
        boolean first = u.addresses.stream().noneMatch(x -> !s(x, "userAddressId").equals(id));
        JsonObject ad = o("userAddressId", id, "contactPerson", s(src, "contactPerson").isEmpty() ? s(src, "name") : s(src, "contactPerson"),
                "phone", s(src, "phone"), "doorNum", s(src, "doorNum"), "communityId", communityId, "name", s(c, "name"), "addr", s(c, "addr"),
                "area", s(c, "area"), "city", s(c, "city"), "lat", d(c, "lat"), "lot", d(c, "lot"), "isConfirm", first || i(src, "isConfirm") == 1 ? 1 : 0);
        if (i(ad, "isConfirm") == 1) u.addresses.forEach(x -> x.addProperty("isConfirm", 0));
        u.addresses.removeIf(x -> s(x, "userAddressId").equals(id));
        u.addresses.add(ad);
    }

    // ---------------------------------------------------------------- coupons

    JsonObject grant(U u, JsonObject tpl, String orderId) {
        long now = System.currentTimeMillis();
        JsonObject c = o("couponAllocId", next(), "couponId", s(tpl, "id"), "createtime", now, "startTime", now,
                "endTime", now + Math.max(1, i(tpl, "days")) * DAY, "used", false, "fromOrder", orderId);
        u.coupons.add(0, c);
        u.hasNewCoupon = true;
        return c;
    }

    boolean applies(JsonObject tpl, String serviceId) {
        List<String> ids = strs(tpl, "serviceIds");
        if (serviceId.isEmpty() || !ids.isEmpty()) return serviceId.isEmpty() || ids.contains(serviceId);
        JsonObject s = shops.get(serviceId);
        return s != null && b(s, "market") == (i(tpl, "isMarket") == 1);
    }

    JsonObject couponTpl(JsonObject tpl) {
        long now = System.currentTimeMillis();
        List<JsonObject> svc = strs(tpl, "serviceIds").stream().map(shops::get).filter(x -> x != null).toList();
        return put(without(tpl, "serviceIds", "code", "total", "manual", "afterOrder", "days"), "maunal", b(tpl, "manual"),
                "vaild_days", s(tpl, "days"), "market", i(tpl, "isMarket") == 1, "services", svc.stream().map(x -> o("id", s(x, "id"), "title", s(x, "title"))).toList(),
                "serviceTitle", svc.size() == 1 ? s(svc.get(0), "title") : "", "startTime", now, "endTime", now + i(tpl, "days") * DAY,
                "priceId", s(tpl, "priceId").isEmpty() ? null : s(tpl, "priceId"), "canGave", i(tpl, "canGave"), "isShowShare", false, "tip", "", "minLinquLevel", 0);
    }

    /** A user's coupon as MyCouponsActivity reads it; isAvailable for a service and bill (bill < 0: any). */
    JsonObject couponView(JsonObject alloc, String serviceId, double bill, List<String> priceIds, boolean ignoreMinBill) {
        JsonObject tpl = coupons.getOrDefault(s(alloc, "couponId"), new JsonObject());
        long now = System.currentTimeMillis(), end = l(alloc, "endTime");
        boolean expired = end <= now, used = b(alloc, "used");
        boolean ok = !expired && !used && applies(tpl, serviceId) && (ignoreMinBill || bill < 0 || d(tpl, "minBill") <= bill + 1e-6)
                && (s(tpl, "priceId").isEmpty() || priceIds.isEmpty() || priceIds.contains(s(tpl, "priceId")));
        return put(couponTpl(tpl), "maunal", false, "couponAllocId", s(alloc, "couponAllocId"), "createtime", l(alloc, "createtime"),
                "startTime", l(alloc, "startTime"), "endTime", end, "expired", expired, "used", used,
                "willExpire", !expired && end - now < 3 * DAY, "isAvailable", ok);
    }

    // ---------------------------------------------------------------- shops, prices, technicians, comments

    boolean inScope(JsonObject shop, Ctx c) {
        double k = km(c, shop, "lat", "lot");
        return k < 0 || k <= d(shop, "radius");
    }

    List<JsonObject> shopComments(String sid) {
        return comments.values().stream().filter(c -> s(c, "serviceId").equals(sid)).sorted(NEWEST).toList();
    }

    static final Comparator<JsonObject> NEWEST = Comparator.comparingLong((JsonObject x) -> l(x, "createtime")).reversed();

    static String score(List<JsonObject> cm) {
        return String.format(Locale.US, "%.1f", cm.stream().mapToInt(c -> i(c, "star")).average().orElse(5));
    }

    static String goodRate(List<JsonObject> cm) {
        return cm.isEmpty() ? "--" : Math.round(100.0 * cm.stream().filter(c -> i(c, "star") >= 4).count() / cm.size()) + "%";
    }

    long served(String sid) {
        return i(shops.get(sid), "orderTakingCount") + orders.values().stream().filter(o -> s(o, "serviceId").equals(sid) && !CLOSED.contains(i(o, "statusId"))).count();
    }

    boolean favPrice(Ctx c, String pid) { U u = viewer(c); return u != null && u.favPrices.contains(pid); }

    JsonObject shopView(JsonObject s, Ctx c, boolean withPrices) {
        String id = s(s, "id");
        List<JsonObject> cm = shopComments(id), ps = shopPrices(id);
        JsonObject cat = cat(s(s, "categoryId"));
        Map<String, Integer> sub = new LinkedHashMap<>();
        for (JsonObject p : ps) sub.merge(subCatId(p), 1, Integer::sum);
        U u = viewer(c);
        List<JsonObject> imgs = list(s, "imgs");
        JsonObject v = put(without(s, "communityIds", "goodsCats", "companyImgs", "ownerId", "radius", "greeting", "farFee", "appendFee"),
                "serviceId", id, "serviceTitle", s(s, "title"), "categoryName", s(cat, "name"), "catName", s(cat, "name"),
                "category", o("id", s(s, "categoryId"), "name", s(cat, "name")), "owner", userMini(s(s, "ownerId")),
                "favorite", u != null && u.favShops.contains(id), "inDistanceScope", inScope(s, c),
                "promotion", firstBuyer(u) ? obj(s, "promotion") : without(obj(s, "promotion"), "first_reduce"), "commentCount", cm.size(),
                "serviceScore", score(cm), "positiveCommentRate", goodRate(cm), "orderTakingCount", served(id), "orderTakingRate", "100%",
                "technicianNum", shopTechs(id).size(), "lastComment", cm.isEmpty() ? null : commentView(cm.get(0), c.uid()),
                "price", ps.stream().mapToDouble(p -> d(p, "price")).min().orElse(0), "guarantee", obj(settings, "guarantee"),
                "subCategories", sub.entrySet().stream().map(e -> o("id", e.getKey(), "name", subCatName(e.getKey()), "priceNum", e.getValue())).toList(),
                "hasCompanyImgs", !list(s, "companyImgs").isEmpty(), "nextAppointTime", nextSlot(s, ""), "state", 1, "inService", 1,
                "imgUrl", imgs.isEmpty() ? "" : s(imgs.get(0), "url"), "market", b(s, "market"));
        double k = km(c, s, "lat", "lot");
        if (k >= 0) v.addProperty("distance", round2(k));
        if (withPrices) v.add("prices", a(ps.stream().map(p -> priceView(p, c))));
        return v;
    }

    String subCatId(JsonObject p) { return s(p, "tagId").isEmpty() ? s(p, "catId") : s(p, "tagId"); }

    String subCatName(String id) {
        if (tags.containsKey(id)) return s(tags.get(id), "name");
        for (JsonObject s : shops.values()) for (JsonObject g : list(s, "goodsCats")) if (s(g, "id").equals(id)) return s(g, "name");
        return id;
    }

    /** The running or coming flash sale of a price: {start, end} or null. */
    static long[] event(JsonObject p) {
        JsonObject e = obj(p, "event");
        if (e.size() == 0) return null;
        long day = today(), start = day + (long) (d(e, "startHour") * HOUR), end = e.has("end") ? l(e, "end") : start + (long) (d(e, "hours") * HOUR);
        // An end set by a test (StubServer.setEvent) stays listed once past, with its remaining time below zero.
        return end <= System.currentTimeMillis() && !e.has("end") ? null : new long[]{start, end};
    }

    /** The price a buyer pays now for one unit (the flash-sale price while the sale runs). */
    static double unitPrice(JsonObject p) {
        long[] ev = event(p);
        return ev != null && ev[0] <= System.currentTimeMillis() ? d(obj(p, "event"), "promotionPrice") : d(p, "price");
    }

    JsonObject priceView(JsonObject p, Ctx c) {
        JsonObject s = shops.getOrDefault(s(p, "serviceId"), new JsonObject()), t = tags.get(s(p, "tagId"));
        String unit = s(p, "unit"), id = s(p, "id");
        List<JsonObject> cm = comments.values().stream().filter(x -> s(x, "priceId").equals(id)).toList();
        JsonObject v = put(without(p, "keywords", "event", "imgs", "imgExt", "tagId", "subCatId"), "priceId", id, "price_unit", unit,
                "priceUnit", unit, "pic_url", s(p, "picUrl"), "serviceTitle", s(s, "title"), "categoryId", subCatId(p),
                "categoryName", t == null ? subCatName(subCatId(p)) : s(t, "name"), "rootcategoryid", s(s, "categoryId"),
                "isMarket", b(s, "market"), "inDistanceScope", inScope(s, c), "favorite", favPrice(c, id), "inService", 1, // every item held is on sale
                "positiveCommentRate", goodRate(cm.isEmpty() ? shopComments(s(s, "id")) : cm), "orderTakingRate", "100%",
                "canChooseTechnician", b(s, "canChooseTechnician"), "isCanChooseTechnician", b(s, "canChooseTechnician") ? 1 : 0,
                "supportAppointment", i(s, "supportAppointment"), "appointmentMinBill", d(s, "appointmentMinBill"),
                "aheadHours", d(s, "aheadHours"), "promotion", s.has("promotion") ? s.get("promotion") : null,
                "minBuyNum", s(p, "minBuyNum").isEmpty() ? "1" : s(p, "minBuyNum"), "originalPrice", p.has("originalPrice") ? d(p, "originalPrice") : d(p, "price"));
        long[] ev = event(p);
        if (ev != null) {
            long now = System.currentTimeMillis(), left = (ev[1] - now) / 1000;
            put(v, "hasEvent", true, "promotionPrice", d(obj(p, "event"), "promotionPrice"), "expiredTime", ev[1] - now,
                    "eventStartTime", new SimpleDateFormat("MM-dd HH:mm").format(new Date(ev[0])),
                    "remainingTime", ev[0] > now ? "" : String.format("%02d:%02d:%02d", left / 3600, left % 3600 / 60, left % 60));
        }
        return v;
    }

    List<JsonObject> techComments(String dwid) {
        return comments.values().stream().filter(c -> s(c, "dwid").equals(dwid)).sorted(NEWEST).toList();
    }

    JsonObject techView(JsonObject t, Ctx c) {
        String dwid = s(t, "dwid");
        JsonObject s = shops.getOrDefault(s(t, "serviceId"), new JsonObject());
        List<JsonObject> cm = techComments(dwid);
        List<String> pids = strs(t, "priceIds");
        List<JsonObject> slots = times(s, dwid, 2);
        U u = viewer(c);
        double k = d(t, "lastLat") == 0 && d(t, "lastLng") == 0 ? -1 : km(c, t, "lastLat", "lastLng");
        long next = nextSlot(s, dwid);
        return put(without(t, "priceIds", "category"), "photoURL", s(t, "headPhoto"), "serviceName", s(s, "title"),
                "serviceTitle", s(s, "title"), "favorite", u != null && u.favTechs.contains(dwid), "commentNum", cm.size(),
                "commentsCount", cm.size(), "positiveCommentRate", cm.isEmpty() ? 1.0 : cm.stream().filter(x -> i(x, "star") >= 4).count() / (double) cm.size(),
                "lastComments", cm.isEmpty() ? null : commentView(cm.get(0), c.uid()), "distance", Math.max(0, round2(k)),
                "distanceView", k < 0 ? "" : String.format(Locale.US, "%.2f", k), "nextAppointTime", next, "lastTime", System.currentTimeMillis(),
                "todayCanAppointment", !slots.isEmpty() && !b(slots.get(0), "busy"), "todayIdle", !slots.isEmpty() && !b(slots.get(0), "busy"),
                "tomorrowCanAppointment", slots.size() > 1 && !b(slots.get(1), "busy"),
                "fastestDay", next == 0 ? "" : next < today() + DAY ? "今天" : next < today() + 2 * DAY ? "明天" : new SimpleDateFormat("M月d日").format(new Date(next)),
                "prices", (pids.isEmpty() ? shopPrices(s(s, "id")) : pids.stream().map(prices::get).filter(x -> x != null).toList())
                        .stream().map(p -> priceView(p, c)).toList());
    }

    JsonObject commentView(JsonObject cm, String viewer) {
        U w = users.get(s(cm, "userId"));
        boolean anon = b(cm, "anonymous");
        int level = w == null ? 0 : i(w.p, "level");
        Set<String> lk = likes.getOrDefault(s(cm, "id"), Set.of());
        JsonObject p = prices.get(s(cm, "priceId")), s = shops.get(s(cm, "serviceId"));
        return put(without(cm, "userId", "dwid", "replies"), "commentNum", list(cm, "replies").size(), "nick", anon || w == null ? "匿名用户" : s(w.p, "nick"), "iconUrl", anon || w == null ? "" : s(w.p, "iconUrl"),
                "vip", level >= 400 ? "钻石会员" : level >= 300 ? "黄金会员" : level >= 200 ? "白银会员" : level >= 100 ? "青铜会员" : "",
                "like", lk.contains(viewer), "likeNum", i(cm, "likeNum") + lk.size(), "myComment", !viewer.isEmpty() && viewer.equals(s(cm, "userId")),
                "hasOrder", !s(cm, "orderId").isEmpty(), "anonymous", anon, "firstPriceName", s(p, "name"), "name", s(p, "name"),
                "serviceTitle", s(s, "title"), "imgThumbPath", s(cm, "imgPath"), "city", w == null ? "" : s(w.p, "city"));
    }

    // ---------------------------------------------------------------- appointment times

    static long today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static int minutes(String hhmm, int def) {
        try { String[] x = hhmm.split(":"); return Integer.parseInt(x[0]) * 60 + Integer.parseInt(x[1]); } catch (RuntimeException e) { return def; }
    }

    /** Whether the shop (or the technician) is taken at that time by an open order. */
    boolean taken(JsonObject shop, String dwid, long at) {
        long n = orders.values().stream().filter(o -> s(o, "serviceId").equals(s(shop, "id")) && l(o, "appointTime") == at
                && !CLOSED.contains(i(o, "statusId")) && (dwid.isEmpty() || s(o, "dwid").equals(dwid))).count();
        return dwid.isEmpty() ? n >= Math.max(1, shopTechs(s(shop, "id")).size()) : n > 0;
    }

    /** The bookable days from today: {date, strDate, busy, times:[{time, busy}]} every 30 minutes within opening hours. */
    List<JsonObject> times(JsonObject shop, String dwid, int days) {
        List<JsonObject> r = new ArrayList<>();
        if (shop.size() == 0) return r;
        long day0 = today(), now = System.currentTimeMillis(), ahead = (long) (d(shop, "aheadHours") * HOUR);
        int from = minutes(s(shop, "startTime"), 8 * 60), to = minutes(s(shop, "endTime"), 20 * 60);
        String week = "一二三四五六日", open = s(shop, "availableDays").isEmpty() ? "0123456" : s(shop, "availableDays");
        for (int k = 0; k < days; k++) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(day0);
            c.add(Calendar.DAY_OF_MONTH, k);
            long day = c.getTimeInMillis();
            int wd = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday 0 .. Sunday 6, as the app counts them
            boolean closed = !open.contains(String.valueOf(wd)) || (day + DAY > l(shop, "startVacationTime") && day < l(shop, "endVacationTime"));
            List<JsonObject> ts = new ArrayList<>();
            for (int m = from; m < to; m += 30) {
                long at = day + m * MIN;
                ts.add(o("time", String.format("%02d:%02d", m / 60, m % 60), "busy", closed || at < now + ahead || taken(shop, dwid, at)));
            }
            String label = k == 0 ? "今天" : k == 1 ? "明天" : "周" + week.charAt(wd);
            r.add(o("date", day, "strDate", new SimpleDateFormat("M月d日").format(new Date(day)) + "(" + label + ")",
                    "busy", ts.stream().allMatch(x -> b(x, "busy")), "times", ts));
        }
        return r;
    }

    long nextSlot(JsonObject shop, String dwid) {
        for (JsonObject d : times(shop, dwid, 7))
            for (JsonObject t : list(d, "times"))
                if (!b(t, "busy")) return l(d, "date") + minutes(s(t, "time"), 0) * MIN;
        return 0;
    }

    static long parseTime(String v) {
        if (v.isEmpty()) return 0;
        if (v.matches("\\d{10,}")) return Long.parseLong(v);
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(v).getTime();
        } catch (java.text.ParseException e) {
            throw fail("时间格式不正确");
        }
    }

    // ---------------------------------------------------------------- orders

    /** Builds an order from the app's order JSON (orders/v2 fields) after checking it against the shop's rules. */
    JsonObject newOrder(U u, JsonObject in, String id) {
        JsonObject shop = shop(s(in, "serviceId"));
        JsonArray items = new JsonArray();
        double sum = 0;
        for (JsonObject it : list(in, "items")) {
            JsonObject p = price(s(it, "priceId"));
            int q = i(it, "quantity");
            if (q <= 0) continue;
            if (!s(p, "serviceId").equals(s(shop, "id"))) throw fail("商品不属于该店铺");
            if (q < Math.max(1, i(p, "minBuyNum"))) throw fail(s(p, "name") + i(p, "minBuyNum") + "个起购");
            if (i(p, "limitNum") > 0 && q > i(p, "limitNum")) throw fail(String.format("该项目每单限购%d份", i(p, "limitNum")));
            if (b(shop, "market") && q > i(p, "stockNum")) throw fail("库存不够了");
            JsonObject sku = list(p, "tariffs").stream().filter(x -> s(x, "name").equals(s(it, "skuName"))).findFirst().orElse(null);
            if (i(p, "useSku") == 1 && sku == null) throw fail("请选择一个服务规格");
            double unit = sku == null ? unitPrice(p) : d(sku, "price");
            sum += unit * q;
            items.add(put(priceView(p, new Ctx("", 0, 0)), "quantity", q, "price", unit, "skuName", sku == null ? "" : s(sku, "name"), "skuPrice", sku == null ? 0 : unit));
        }
        if (items.isEmpty()) throw fail("请至少选择一个项目");
        if (sum + 1e-6 < d(shop, "minBuyPrice")) throw fail(String.format("该店铺%s元起购", s(shop, "minBuyPrice")));
        long at = parseTime(s(in, "appointTime"));
        if (at > 0 && id.isEmpty() && (at < System.currentTimeMillis() || taken(shop, s(in, "dwid"), at))) throw fail("该时段已约满，请重新选择时间");
        String dwid = s(in, "dwid").isEmpty() ? s(in, "technicianId") : s(in, "dwid");
        if (!dwid.isEmpty() && !techs.containsKey(dwid))
            dwid = techs.values().stream().filter(t -> s(t, "technicianId").equals(s(in, "technicianId"))).map(t -> s(t, "dwid")).findFirst().orElse("");
        double reduce = 0; // the cart's rule: the highest tier reached; the first-order reduction only in a shop without tiers
        JsonObject promo = obj(shop, "promotion");
        for (JsonObject r : list(promo, "total_reduce")) if (sum + 1e-6 >= d(r, "total")) reduce = Math.max(reduce, d(r, "reduce"));
        if (list(promo, "total_reduce").isEmpty() && d(promo, "first_reduce") > 0 && sum + 1e-6 >= d(promo, "first_total") && firstBuyer(u))
            reduce = d(promo, "first_reduce");
        double extra = extraFee(shop, d(in, "lat"), d(in, "lot"));
        JsonObject o = o("orderId", id.isEmpty() ? next() : id, "userId", u.id(), "serviceId", s(shop, "id"), "items", items, "statusId", -1,
                "paid", 0, "walletPaid", 0, "createtime", System.currentTimeMillis(), "appointTime", at, "dwid", dwid, "note", s(in, "note"),
                "city", s(in, "city"), "street", s(in, "street"), "house", s(in, "house"), "address", s(in, "address"),
                "lat", d(in, "lat"), "lot", d(in, "lot"), "communityId", s(in, "communityId"), "contactPerson", s(in, "contactPerson"),
                "phone", s(in, "phone"), "dstAddress", s(in, "dst_address"), "dstContactPerson", s(in, "dst_contactPerson"), "dstPhone", s(in, "dst_phone"),
                "fixFee", d(shop, "fixFee"), "noFixFeePrice", d(shop, "noFixFeePrice"), "extraFee", extra, "extraFeeName", extra > 0 ? "远程费" : "",
                "itemsBill", round2(sum), "promotionBill", reduce, "totalPrice", round2(sum - reduce + extra), "requirementId", s(in, "requirementId"),
                "couponId", "", "couponBill", 0, "couponName", "", "history", new JsonArray(), "appends", new JsonArray(), "deleted", false);
        String couponId = s(in, "couponId");
        double goods = sum;
        if (!couponId.isEmpty()) { // the coupon is held by the order until it is paid (then used) or cancelled (then free again)
            JsonObject alloc = u.coupons.stream().filter(c -> (s(c, "couponAllocId").equals(couponId) || s(c, "couponId").equals(couponId)) && !held(c))
                    .filter(c -> b(couponView(c, s(shop, "id"), goods, List.of(), false), "isAvailable")).findFirst().orElseThrow(() -> fail("代金券不可用"));
            JsonObject tpl = coupons.get(s(alloc, "couponId"));
            alloc.addProperty("orderId", s(o, "orderId"));
            put(o, "couponId", s(tpl, "id"), "couponAllocId", s(alloc, "couponAllocId"), "couponBill", Math.min(d(tpl, "bill"), goods), "couponName", s(tpl, "name"));
        }
        orders.put(s(o, "orderId"), o);
        return o;
    }

    /** Whether the user has placed no order yet (first-order reductions). */
    boolean firstBuyer(U u) {
        return u == null || orders.values().stream().noneMatch(x -> s(x, "userId").equals(u.id()));
    }

    /** Whether a text (a demand) names the item: its name, one of its keywords or its tag's name. */
    boolean named(JsonObject p, String text) {
        return contains(text, s(p, "name")) || strs(p, "keywords").stream().anyMatch(k -> contains(text, k)) || contains(text, s(tags.get(s(p, "tagId")), "name"));
    }

    boolean held(JsonObject alloc) {
        JsonObject o = orders.get(s(alloc, "orderId"));
        return o != null && !CLOSED.contains(i(o, "statusId"));
    }

    /** The coupon an order holds. */
    JsonObject allocOf(JsonObject o) {
        U u = users.get(s(o, "userId"));
        return u == null ? null : u.coupons.stream().filter(c -> s(c, "couponAllocId").equals(s(o, "couponAllocId"))).findFirst().orElse(null);
    }

    /** The extra fee for an address outside the shop's range. */
    double extraFee(JsonObject shop, double lat, double lot) {
        return lat != 0 && km(lat, lot, d(shop, "lat"), d(shop, "lot")) > d(shop, "radius") ? d(shop, "farFee") : 0;
    }

    /** What the buyer still owes for the order itself (items, fees, less the coupon). */
    double due(JsonObject o) {
        double fix = (d(o, "noFixFeePrice") == 0 || d(o, "noFixFeePrice") > d(o, "itemsBill")) ? d(o, "fixFee") : 0;
        return Math.max(0, round2(d(o, "totalPrice") + fix - d(o, "couponBill")));
    }

    void status(JsonObject o, int to, String note) {
        if (o == null) throw new IllegalArgumentException("no such order");
        if (to == 11) o.addProperty("prevStatus", i(o, "statusId"));
        o.addProperty("statusId", to);
        o.addProperty("modifyTime", System.currentTimeMillis());
        o.getAsJsonArray("history").add(o("statusId", to, "note", note, "createtime", System.currentTimeMillis()));
    }

    void payOrder(JsonObject o, double fromWallet) {
        o.addProperty("paid", 1);
        o.addProperty("walletPaid", fromWallet);
        JsonObject alloc = allocOf(o);
        if (alloc != null) alloc.addProperty("used", true);
        if (i(o, "statusId") == 9) status(o, 0, "已支付");
    }

    JsonObject pendingAppend(JsonObject o) {
        return list(o, "appends").stream().filter(x -> s(x, "status").equals("NEW")).reduce((x, y) -> y).orElse(null);
    }

    void payAppend(JsonObject o, JsonObject ap, boolean wallet) {
        ap.addProperty("status", "PAID");
        ap.addProperty("wallet", wallet);
        o.addProperty("totalPrice", round2(d(o, "totalPrice") + d(ap, "bill")));
        o.addProperty("modifyTime", System.currentTimeMillis());
    }

    JsonObject orderRow(JsonObject o) {
        JsonObject s = shops.getOrDefault(s(o, "serviceId"), new JsonObject());
        U u = users.get(s(o, "userId"));
        JsonObject paidAp = list(o, "appends").stream().filter(x -> s(x, "status").equals("PAID")).reduce((x, y) -> y).orElse(null);
        int st = i(o, "statusId");
        List<JsonObject> imgs = list(s, "imgs");
        return o("orderId", s(o, "orderId"), "dwid", s(o, "dwid"), "buyer", u == null ? null : userMini(u.id()), "seller", userMini(s(s, "ownerId")),
                "category", o("id", s(s, "categoryId"), "name", s(cat(s(s, "categoryId")), "name")),
                "service", o("id", s(s, "id"), "title", s(s, "title"), "categoryId", s(s, "categoryId"), "phone", s(s, "phone")),
                "items", list(o, "items"), "city", s(o, "city"), "appointTime", l(o, "appointTime"), "createTime", l(o, "createtime"),
                "modifyTime", Math.max(l(o, "modifyTime"), l(o, "createtime")), "address", s(o, "address"), "note", s(o, "note"), "statusId", st,
                "statusTitle", STATUS[st], "statusDesc", STATUS[st], "totalPrice", d(o, "totalPrice"), "paid", i(o, "paid"),
                "appendBill", paidAp == null ? 0 : d(paidAp, "bill"), "needAppendBill", 0, "fixFee", d(o, "fixFee"), "coupon", d(o, "couponBill"),
                "couponId", s(o, "couponId"), "comment_bonus", 0, "noFixFeePrice", d(o, "noFixFeePrice"), "appendOrder", paidAp,
                "contactPerson", s(o, "contactPerson"), "quick", false, "servImgUrl", imgs.isEmpty() ? "" : s(imgs.get(0), "url"));
    }

    JsonObject orderDetails(JsonObject o) {
        JsonObject s = shops.getOrDefault(s(o, "serviceId"), new JsonObject()), row = orderRow(o);
        U u = users.get(s(o, "userId"));
        List<JsonObject> aps = list(o, "appends");
        JsonObject last = aps.isEmpty() ? null : aps.get(aps.size() - 1), t = techs.get(s(o, "dwid")), cm = comments.get(s(o, "commentId"));
        JsonObject refund = obj(o, "refund");
        return put(row, "id", s(o, "orderId"), "orderType", "HOME", "onlinePay", i(s, "onlinePay"),
                "serviceStatus", 1, "serviceId", s(s, "id"), "serviceTitle", s(s, "title"), "serviceSummary", s(s, "description"),
                "serviceCategory", s(s, "categoryId"), "categoryId", s(s, "categoryId"), "sellerId", s(s, "ownerId"), "sellerPhone", s(s, "phone"),
                "sellerEaseMobId", s(s, "ownerId"), "buyerPhone", s(o, "phone"), "userPhone", u == null ? "" : s(u.p, "phone"),
                "street", s(o, "street"), "house", s(o, "house"), "lat", d(o, "lat"), "lot", d(o, "lot"), "dstAddress", s(o, "dstAddress"),
                "dstContactPerson", s(o, "dstContactPerson"), "dstPhone", s(o, "dstPhone"), "appointmentTips", s(s, "appointmentTips"),
                "createtime", l(o, "createtime"), "extraFee", d(o, "extraFee"), "extraFeeName", s(o, "extraFeeName"), "couponName", s(o, "couponName"),
                "couponBill", d(o, "couponBill"), "comment", cm == null ? null : commentView(cm, s(o, "userId")),
                "tv", t == null ? null : techView(t, new Ctx("", d(o, "lat"), d(o, "lot"))), "allStatusAppendOrder", last,
                "appendItems", last == null ? List.of() : list(last, "items"),
                "allStatusPartReturnOrder", refund.size() == 0 ? null : refund, "requirementId", s(o, "requirementId"));
    }
}
