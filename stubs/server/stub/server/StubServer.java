/*
 * Stand-in for the app's backend ("BASE_URL + /daoway/rest/...") and for the two map web-API calls
 * (reverse geocode, place suggestion). A small HTTP server on 127.0.0.1 (JDK HttpServer + Gson) that
 * keeps its state in memory, seeded from a data file (stubs/server/data.json by default), and answers
 * with the envelope the app's listeners parse: {"status":"ok","data":...} or, for a business error,
 * HTTP 200 {"status":"error","msg":"..."}. Every pay check answers from its state, which no payment SDK
 * changes: an order is paid only by the member wallet (whose money only a test gives) or by the test-only
 * methods below, which also give a wallet (or income account) a balance.
 *
 * Start: java -cp <classes>:gson-2.10.1.jar stub.server.StubServer [port|0] [data file]
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import static stub.server.Store.*;

public final class StubServer {
    static final String PREFIX = "/daoway/rest";

    /** A route handler; it returns the value of "data" (or a {@link Raw} body) and throws {@link Fail} for a business error. */
    interface H { Object h(Req r) throws Exception; }

    /** A business error: sent as HTTP 200 {"status":"error","msg":...}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Fail(String m) { super(m); }
    }

    /** A body written as is (top-level keys beside "data", or the map web-API formats). */
    record Raw(JsonObject body) {}

    private record Route(String[] methods, String[] pat, int literals, H h) {}

    final Store st;
    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();

    private StubServer(int port, String dataFile) throws IOException {
        st = new Store(dataFile == null ? "stubs/server/data.json" : dataFile);
        UserApi.routes(this, st);
        ShopApi.routes(this, st);
        OrderApi.routes(this, st);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public static StubServer start(int port, String dataFile) {
        try {
            return new StubServer(port, dataFile);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : null);
        System.out.println("stub server listening on port " + s.port() + " (" + s.baseUrl() + ")");
    }

    /** "GET|POST", "/user/{}/comments": {} matches any one segment; the route with most literal segments wins. */
    void on(String methods, String pattern, H h) {
        String[] pat = pattern.substring(1).split("/", -1);
        int lit = 0;
        for (String p : pat) if (!p.equals("{}")) lit++;
        routes.add(new Route(methods.split("\\|"), pat, lit, h));
    }

    // ---------------------------------------------------------------- test-only API

    /**
     * Marks the order paid (as if its payment went through); when it is paid already, its pending append bill.
     * A wallet recharge id (see wallet().recharges) is marked paid and its bill credited to the wallet.
     */
    public void markPaid(String orderId) {
        synchronized (st) {
            JsonObject rc = st.recharges.get(orderId);
            if (rc != null && !b(rc, "paid")) {
                rc.addProperty("paid", true);
                st.credit(st.user(s(rc, "userId")), d(rc, "bill"), "充值", "余额充值");
                return;
            }
            JsonObject o = st.orders.get(orderId);
            if (o == null) throw new IllegalArgumentException("no order " + orderId);
            JsonObject ap = st.pendingAppend(o);
            if (i(o, "paid") == 1 && ap != null) st.payAppend(o, ap, false);
            else st.payOrder(o, 0);
        }
    }

    /** Adds money to the member wallet of a user. */
    public void giveWallet(String userId, double money) {
        synchronized (st) { st.credit(st.user(userId), money, "充值", "余额充值"); }
    }

    /** Adds money to the withdrawable income account of a user. */
    public void giveIncome(String userId, double money) {
        synchronized (st) { st.income(st.user(userId), money, "收益", "收益入账"); }
    }

    /** Acts as the seller (or system) on an order: sets its status (e.g. 1 confirmed, 10 done, 12 refund rejected). */
    public void setOrderStatus(String orderId, int statusId) {
        synchronized (st) { st.status(st.orders.get(orderId), statusId, "商家操作"); }
    }

    /** Acts as the technician's app: reports where the technician is (0, 0: no position reported yet). */
    public void setTechnicianPosition(String dwid, double lat, double lng) {
        synchronized (st) { put(st.techs.get(dwid), "lastLat", lat, "lastLng", lng); }
    }

    /** Files a complaint of the user about a shop with no order (so with no order items), in a status (NEW or DONE). */
    public String addReport(String userId, String serviceId, String status, String content) {
        synchronized (st) {
            String id = st.next();
            st.reports.add(o("id", id, "userId", userId, "orderId", "", "serviceId", serviceId, "status", status, "feedback", 1,
                    "createtime", System.currentTimeMillis(), "operateTime", 0, "tipType", "服务态度", "content", content, "results", ""));
            return id;
        }
    }

    /** Gives the price a flash sale at the promotion price from today 0:00 to end (epoch ms); an end already past stays listed. */
    public void setEvent(String priceId, double promotionPrice, long end) {
        synchronized (st) { st.prices.get(priceId).add("event", o("promotionPrice", promotionPrice, "startHour", 0, "end", end)); }
    }

    public String lastVerifyCode(String phone) { synchronized (st) { return st.codes.get(phone); } }

    /** The user's profile as the app reads it (by user id or phone). */
    public String user(String idOrPhone) { synchronized (st) { return st.userView(st.user(idOrPhone)).toString(); } }

    public String orders(String userId) {
        synchronized (st) {
            return a(st.orders.values().stream().filter(o -> s(o, "userId").equals(userId)).map(st::orderDetails).toList()).toString();
        }
    }

    public String addresses(String userId) { synchronized (st) { return a(st.user(userId).addresses).toString(); } }

    public String favourites(String userId) {
        synchronized (st) {
            Store.U u = st.user(userId);
            return o("services", u.favShops, "prices", u.favPrices, "technicians", u.favTechs).toString();
        }
    }

    public String comments(String userId) {
        synchronized (st) {
            return a(st.comments.values().stream().filter(c -> s(c, "userId").equals(userId)).toList()).toString();
        }
    }

    /** The calls reported to the call statistics (stat/call). */
    public String calls() { synchronized (st) { return a(st.calls).toString(); } }

    public String demands(String userId) {
        synchronized (st) { return a(st.demands.stream().filter(d -> s(d, "userId").equals(userId)).toList()).toString(); }
    }

    public String wallet(String userId) {
        synchronized (st) {
            Store.U u = st.user(userId);
            return o("money", u.wallet, "detail", u.walletLog, "account", st.accountView(u), "withdrawals", u.withdrawals,
                    "recharges", st.recharges.values().stream().filter(x -> s(x, "userId").equals(u.id())).toList()).toString();
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        int code = 200;
        JsonObject out;
        String method = ex.getRequestMethod(), rawPath = ex.getRequestURI().getRawPath();
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (rawPath.startsWith("/uploads/")) {
                byte[] f;
                synchronized (st) { f = st.uploads.get(rawPath.substring(9)); }
                send(ex, f == null ? 404 : 200, f == null ? new byte[0] : f, "application/octet-stream");
                return;
            }
            if (rawPath.equals("/daoway/download/app.apk")) { // the upgrade package: an empty zip archive stands in for it
                byte[] apk = new byte[22];
                apk[0] = 'P'; apk[1] = 'K'; apk[2] = 5; apk[3] = 6;
                send(ex, 200, apk, "application/vnd.android.package-archive");
                return;
            }
            Req r = new Req(this, ex, body);
            Route best = null;
            for (Route rt : routes)
                if (matches(rt, r) && (best == null || rt.literals > best.literals)) best = rt;
            if (best == null) {
                System.out.println("[stub-server] no route: " + method + " " + rawPath);
                code = 404;
                out = o("status", "error", "msg", "no such api: " + r.path);
            } else {
                Object data;
                synchronized (st) { data = best.h.h(r); }
                if (data instanceof Raw raw) out = raw.body();
                else {
                    out = o("status", "ok");
                    if (data != null) out.add("data", j(data));
                }
                for (String c : r.cookies) ex.getResponseHeaders().add("Set-Cookie", c);
            }
        } catch (Fail f) {
            out = o("status", "error", "msg", f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = o("status", "error", "msg", String.valueOf(e));
        }
        send(ex, code, out.toString().getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
    }

    private static boolean matches(Route rt, Req r) {
        if (rt.pat.length != r.seg.length || !List.of(rt.methods).contains(r.method)) return false;
        for (int k = 0; k < rt.pat.length; k++)
            if (!rt.pat[k].equals("{}") && !rt.pat[k].equals(r.seg[k])) return false;
        return true;
    }

    private static void send(HttpExchange ex, int code, byte[] b, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    /** One request: method, path segments below /daoway/rest, parameters from query, form, multipart or JSON body. */
    static final class Req {
        private static final Pattern ESCAPED = Pattern.compile("%[0-9A-Fa-f]{2}");
        final String method, path;
        final String[] seg;
        final Map<String, String> q = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        JsonObject json = new JsonObject();
        final List<String> cookies = new ArrayList<>();
        final StubServer srv;

        Req(StubServer srv, HttpExchange ex, byte[] body) {
            this.srv = srv;
            String p = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
            int amp = p.indexOf('&'); // "/technician/X/by_buyer&userId=.." (the app appends "&" without "?")
            if (amp >= 0) {
                query = p.substring(amp + 1) + (query == null ? "" : "&" + query);
                p = p.substring(0, amp);
            }
            if (p.startsWith(PREFIX)) p = p.substring(PREFIX.length());
            for (String map : new String[]{"/geocoder/v2", "/place/v2/"}) if (p.indexOf(map) > 0) p = p.substring(p.indexOf(map)); // map web API under any base
            path = p;
            seg = p.length() <= 1 ? new String[0] : p.substring(1).split("/", -1);
            for (int k = 0; k < seg.length; k++) seg[k] = dec(seg[k]);
            String m = ex.getRequestMethod();
            method = m.equals("HEAD") ? "GET" : m;
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (query != null && (query.startsWith("{") || query.startsWith("%7B"))) parseJson(dec(query));
            else form(query);
            if (type.startsWith("multipart/")) multipart(body, type);
            else if (text.startsWith("{")) parseJson(text);
            else form(text);
        }

        private void parseJson(String t) {
            try {
                JsonElement e = JsonParser.parseString(t);
                if (e.isJsonObject()) json = e.getAsJsonObject();
            } catch (RuntimeException ignored) {
            }
        }

        private void form(String s) {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) q.put(dec(kv.substring(0, eq)), twice(dec(kv.substring(eq + 1))));
                else if (!kv.isEmpty()) q.put(dec(kv), "");
            }
        }

        private void multipart(byte[] body, String type) {
            String b = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split(Pattern.quote(b))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0) continue;
                String head = part.substring(0, h), content = part.substring(h + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                String name = attr(head, "name"), file = attr(head, "filename");
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (file != null) { files.put(name, bytes); fileNames.put(name, file); }
                else if (name != null) q.put(name, twice(new String(bytes, StandardCharsets.UTF_8)));
            }
        }

        private static String attr(String head, String key) {
            int k = head.indexOf(" " + key + "=\"");
            if (k < 0) k = head.indexOf(";" + key + "=\"");
            if (k < 0) return null;
            int s = k + key.length() + 3;
            return head.substring(s, head.indexOf('"', s));
        }

        static String dec(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                return s;
            }
        }

        /** Values the app URL-encodes before adding them to the form arrive encoded twice. */
        private static String twice(String v) { return ESCAPED.matcher(v).find() ? dec(v) : v; }

        /** A parameter from the query/form, else from the JSON body; "" when absent. */
        String p(String k) {
            String v = q.get(k);
            if (v == null && json.has(k) && json.get(k).isJsonPrimitive()) v = json.get(k).getAsString();
            return v == null || v.equals("null") ? "" : v;
        }

        String p(String k, String def) { String v = p(k); return v.isEmpty() ? def : v; }

        int i(String k, int def) { try { return Integer.parseInt(p(k)); } catch (NumberFormatException e) { return def; } }

        double d(String k) { try { return Double.parseDouble(p(k)); } catch (NumberFormatException e) { return 0; } }

        boolean b(String k) { return p(k).equals("true") || p(k).equals("1"); }

        String v(int k) { return k < seg.length ? seg[k] : ""; }

        int start() { return Math.max(0, i("start", 0)); }

        int size(int def) { int s = i("size", def); return s <= 0 ? def : s; }

        /** The user the call is made for: userId / user_id, as the app sends it. */
        String uid() { return p("userId", p("user_id")); }

        /** The viewer and the place the request is about (lat, lot / lng / userLat, userLng). */
        Ctx ctx() {
            double lat = d("lat"), lng = d("lot") != 0 ? d("lot") : d("lng");
            if (lat == 0) { lat = d("userLat"); lng = d("userLng"); }
            return new Ctx(uid(), lat, lng);
        }

        /** Sets the session cookies (a token the web view copies, and a session id). */
        void login(Store.U u) {
            String token = srv.st.token(u);
            cookies.add("JSESSIONID=" + token.substring(0, 16) + "; Path=/");
            cookies.add("token=" + token + "; Path=/");
        }
    }
}
