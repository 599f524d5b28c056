/*
 * Stand-in for the app's backend: communities and cities, categories and tags, shops, prices (items),
 * search and lists, supermarket shelves, appointment times, technicians, comments, flash sales, config,
 * and the two map web-API calls (reverse geocode, place suggestion) answered from the communities.
 */
package stub.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import static stub.server.Store.*;
import static stub.server.UserApi.inCity;

final class ShopApi {
    private ShopApi() {}

    static void routes(StubServer s, Store st) {
        // ---- communities and cities
        s.on("GET", "/community/autoPositionMerge", r -> {
            Ctx c = r.ctx();
            List<JsonObject> near = st.comms.values().stream().sorted(Comparator.comparingDouble(x -> km(c, x, "lat", "lot"))).toList();
            double max = d(st.settings, "nearKm") > 0 ? d(st.settings, "nearKm") : 5;
            return o("communities", near.stream().filter(x -> !c.located() || km(c, x, "lat", "lot") <= max).limit(20).map(x -> community(st, x)).toList(),
                    "baiduCommunities", List.of(), "parent", near.isEmpty() ? null : community(st, near.get(0)));
        });
        s.on("GET", "/community/searchMerge", r -> st.comms.values().stream().filter(x -> inCity(x, r.p("manualCity"))
                && (contains(s(x, "name"), r.p("search")) || contains(s(x, "addr"), r.p("search")))).map(x -> community(st, x)).toList());
        s.on("GET", "/community/{}/get_into", r -> {
            JsonObject c = st.comms.get(r.v(1));
            if (c == null) throw fail("小区不存在");
            JsonObject m = st.market(r.v(1));
            if (m == null) return o("community", community(st, c));
            JsonObject owner = st.userMini(s(m, "ownerId"));
            return put(without(m, "communityIds", "goodsCats", "companyImgs", "ownerId", "lat", "lot", "radius", "promotion", "imgs", "market", "farFee", "appendFee"),
                    "state", 1, "community", community(st, c), "nextAppointTime", st.nextSlot(m, ""),
                    "owner", o("id", s(owner, "userId"), "iconUrl", s(owner, "iconUrl"), "nick", s(owner, "nick"), "sex", i(owner, "sex"), "phoneCertified", 1));
        });
        s.on("GET", "/community/into_experience_store", r -> community(st, st.comms.getOrDefault(s(st.settings, "experienceCommunityId"),
                st.comms.values().iterator().next())));
        s.on("POST|GET", "/community/position_from_map", r -> {
            double lat = r.d("lat"), lot = r.d("lng") != 0 ? r.d("lng") : r.d("lot");
            JsonObject c = st.comms.values().stream().filter(x -> s(x, "name").equals(r.p("name")) && s(x, "city").equals(r.p("city"))
                    || (lat != 0 && km(lat, lot, d(x, "lat"), d(x, "lot")) < 0.05)).findFirst().orElse(null);
            if (c == null) {
                if (r.p("name").isEmpty() || lat == 0) throw fail("位置信息不完整");
                c = o("id", "c" + st.next(), "name", r.p("name"), "addr", r.p("addr"), "area", r.p("area"), "city", r.p("city"), "lat", lat, "lot", lot, "userNum", 0);
                st.comms.put(s(c, "id"), c);
            }
            return community(st, c);
        });
        s.on("GET", "/community/city_list/v2", r -> {
            JsonObject out = o("hot", st.cities.stream().filter(x -> b(x, "hot")).map(ShopApi::city).toList());
            for (JsonObject c : st.cities) {
                String k = s(c, "letter").toLowerCase();
                if (!out.has(k)) out.add(k, a(List.of()));
                out.getAsJsonArray(k).add(city(c));
            }
            return out;
        });
        s.on("GET", "/community/auto_complete_city", r -> st.cities.stream().filter(x -> contains(s(x, "name"), r.p("word"))
                || contains(s(x, "province"), r.p("word")) || contains(s(x, "letter"), r.p("word").toLowerCase()))
                .map(x -> put(city(x), "city", s(x, "name"), "county", "", "province", s(x, "province"), "isSelf", 1)).toList());

        // ---- categories
        s.on("GET", "/category/for_filter", r -> {
            List<JsonObject> l = new ArrayList<>(st.cats.stream().filter(c -> r.p("category").isEmpty() || s(c, "id").equals(r.p("category"))).map(c -> o("id", s(c, "id"), "name", s(c, "name"), "iconUrl2", s(c, "iconUrl2"),
                    "tags", list(c, "tags").stream().map(t -> o("cateId", i(c, "id"), "alias", s(t, "name"), "name", s(t, "name"))).toList())).toList());
            if (r.b("includeChaoshi") && r.b("hasChaoshi")) l.add(o("id", "200", "name", "超市", "iconUrl2", "", "tags", List.of()));
            return l;
        });
        s.on("GET", "/category/secondary_tags", r -> {
            JsonObject out = new JsonObject();
            for (JsonObject c : st.cats) {
                if (r.p("status").equals("1")) for (JsonObject t : list(c, "tags")) out.add(s(t, "name"), a(groups(Stream.of(t))));
                else for (JsonObject t : list(c, "tags")) { out.add(s(t, "id"), a(groups(Stream.of(t)))); out.add(s(t, "name"), a(groups(Stream.of(t)))); }
            }
            return out;
        });
        s.on("GET", "/category/fast_secondary_tags", r -> {
            JsonObject out = new JsonObject();
            for (JsonObject c : st.cats) {
                if (r.p("status").equals("1"))
                    out.add(s(c, "name"), a(groups(list(c, "tags").stream()).stream().flatMap(g -> strs(g, "tags").stream()).distinct().toList()));
                else for (JsonObject t : list(c, "tags")) { out.add(s(t, "id"), a(groups(Stream.of(t)))); out.add(s(t, "name"), a(groups(Stream.of(t)))); }
            }
            return out;
        });
        s.on("GET", "/category/withtags", r -> {
            Ctx c = locate(st, r);
            List<JsonObject> out = new ArrayList<>();
            List<JsonObject> hot = strs(st.settings, "hotTags").stream().map(st.tags::get).filter(x -> x != null).toList();
            if (!hot.isEmpty()) out.add(o("id", "300", "name", "热门", "tags", hot.stream().map(t -> tagView(st, t, r, c)).toList()));
            for (JsonObject cat : st.cats)
                out.add(o("id", s(cat, "id"), "name", s(cat, "name"), "tags", list(cat, "tags").stream().map(t -> tagView(st, t, r, c)).toList()));
            JsonObject m = st.market(r.p("communityId"));
            if (m != null && !r.p("hasChaoshi").equals("false"))
                out.add(o("id", "chaoshi", "name", "超市", "tags", list(m, "goodsCats").stream().map(g -> o("id", s(g, "id"), "name", s(g, "name"),
                        "catId", "chaoshi", "tagImgUrl", "", "tagColorfulImgUrl", "", "hasService", true)).toList()));
            return out;
        });
        s.on("GET", "/technician/category", r -> st.cats.stream().filter(c -> st.techs.values().stream().anyMatch(t -> s(t, "category").equals(s(c, "id"))))
                .map(c -> o("cateId", i(c, "id"), "alias", s(c, "name"), "name", s(c, "name"))).toList());
        s.on("GET", "/service/{}/navigations", r -> st.cats.stream().map(c -> o("id", s(c, "id"), "name", s(c, "name"), "iconUrl2", s(c, "iconUrl2"))).toList());

        // ---- shops
        s.on("GET", "/services", r -> page(sortShops(st, shopsIn(st, r.p("manualCity")), r.p("sort")).stream()
                .map(x -> st.shopView(x, r.ctx(), false)).toList(), r.start(), r.size(20)));
        s.on("GET", "/services/h5Services", r -> page(shopsIn(st, r.p("manualCity")).stream().filter(x -> i(x, "h5enable") == 1)
                .map(x -> o("title", s(x, "title"), "imgUrl", s(x, "imgUrl"), "h5url", s(x, "h5url"))).toList(), r.start(), r.size(20)));
        s.on("GET", "/services/recommend", r -> {
            JsonObject ord = st.orders.get(r.p("orderId"));
            String sid = ord == null ? "" : s(ord, "serviceId"), cat = sid.isEmpty() ? "" : s(st.shops.get(sid), "categoryId");
            return shopsIn(st, r.p("manualCity")).stream().filter(x -> !s(x, "id").equals(sid) && (cat.isEmpty() || s(x, "categoryId").equals(cat)))
                    .map(x -> st.shopView(x, r.ctx(), false)).toList();
        });
        s.on("GET", "/services/filter", r -> {
            Ctx c = r.ctx();
            Set<String> ids = new LinkedHashSet<>();
            visible(st, r).filter(p -> inCategory(st, p, r.p("category")) && tagIs(st, p, r.p("tags"))).forEach(p -> ids.add(s(p, "serviceId")));
            return page(ids.stream().map(st.shops::get).map(x -> o("title", s(x, "title"), "serviceId", s(x, "id"),
                    "serviceScore", score(st.shopComments(s(x, "id"))), "inDistanceScope", st.inScope(x, c))).toList(), r.start(), r.size(50));
        });
        s.on("GET", "/services/hot_search", r -> strs(st.settings, "hotSearch"));
        s.on("GET", "/services/auto_complete_words", r -> {
            Set<String> w = new LinkedHashSet<>();
            for (JsonObject p : st.prices.values()) {
                Stream.concat(Stream.of(s(p, "name")), strs(p, "keywords").stream()).filter(x -> contains(x, r.p("word"))).forEach(w::add);
                if (contains(s(st.tags.get(s(p, "tagId")), "name"), r.p("word"))) w.add(s(st.tags.get(s(p, "tagId")), "name"));
            }
            return w.stream().limit(10).toList();
        });
        s.on("GET", "/service/{}", r -> {
            JsonObject x = st.shop(r.v(1));
            return st.shopView(x, r.ctx(), !r.b("basicOnly"));
        });
        s.on("GET", "/service/{}/greeting", r -> o("greeting", s(st.shop(r.v(1)), "greeting")));
        s.on("GET", "/service/get_price_tags/{}", r -> {
            Set<String> t = new LinkedHashSet<>();
            for (JsonObject p : st.shopPrices(s(st.shop(r.v(2)), "id"))) { t.add(st.subCatName(st.subCatId(p))); t.addAll(strs(p, "keywords")); }
            return t;
        });
        s.on("GET", "/service/company_imgs/{}", r -> list(st.shop(r.v(2)), "companyImgs"));
        s.on("GET", "/service/{}/appointable_times", r -> {
            JsonObject x = st.shop(r.v(1));
            if (!r.p("techId").isEmpty() && !st.techs.containsKey(r.p("techId"))) throw fail("技师不存在");
            return st.times(x, r.p("techId"), 7);
        });

        // ---- supermarket shelves
        s.on("GET", "/service/{}/getCat", r -> list(market(st, r.v(1)), "goodsCats"));
        s.on("GET", "/service/{}/getGoods", r -> {
            if (r.v(1).isEmpty()) return List.of();
            Stream<JsonObject> l = st.shopPrices(s(market(st, r.v(1)), "id")).stream()
                    .filter(p -> (r.p("catId").isEmpty() || s(p, "catId").equals(r.p("catId"))) && (r.p("subCatId").isEmpty() || s(p, "subCatId").equals(r.p("subCatId")))
                            && (r.p("searchStr").isEmpty() || contains(s(p, "name"), r.p("searchStr"))) && (!r.b("isHot") || i(p, "salesNum") > 0));
            return page(sorted(st, l.toList(), r.p("sort_by"), r.p("sort"), r.ctx()).stream().map(p -> st.priceView(p, r.ctx())).toList(), r.start(), r.size(20));
        });
        s.on("GET", "/service/{}/hotbuy", r -> page(st.shopPrices(s(market(st, r.v(1)), "id")).stream().filter(p -> !r.b("hasMaxLimit") || i(p, "limitNum") > 0 || i(p, "salesNum") > 0)
                .sorted(Comparator.comparingInt((JsonObject p) -> -i(p, "salesNum"))).map(p -> st.priceView(p, r.ctx())).toList(), r.start(), r.size(20)));
        s.on("GET", "/service/{}/oftenbuy", r -> page(often(st, r.uid(), x -> s(x, "serviceId").equals(r.v(1))).stream()
                .map(p -> st.priceView(p, r.ctx())).toList(), r.start(), r.size(10)));
        s.on("GET", "/user/{}/oftenbuy_service", r -> {
            st.user(r.v(1));
            Map<String, Integer> n = new LinkedHashMap<>();
            st.orders.values().stream().filter(x -> s(x, "userId").equals(r.v(1)) && !b(st.shops.get(s(x, "serviceId")), "market"))
                    .forEach(x -> n.merge(s(x, "serviceId"), 1, Integer::sum));
            return page(n.entrySet().stream().sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                    .map(e -> st.shopView(st.shops.get(e.getKey()), r.ctx(), false)).toList(), r.start(), r.size(10));
        });

        // ---- prices (items)
        s.on("GET", "/service/full/{}", r -> {
            JsonObject p = st.price(r.v(2)), x = st.shop(s(p, "serviceId"));
            U u = st.viewer(r.ctx());
            if (u != null) { u.history.remove(s(p, "id")); u.history.addFirst(s(p, "id")); }
            List<JsonObject> imgs = list(p, "imgs");
            return o("imgs", imgs.isEmpty() ? List.of(o("url", s(p, "picUrl"), "img", s(p, "picUrl"), "width", 640, "height", 640)) : imgs,
                    "imgExt", list(p, "imgExt"), "similarItems", similar(st, p, r).size(),
                    "sericePrice", put(st.priceView(p, r.ctx()), "tariffs", list(p, "tariffs")),
                    "service", st.shopView(x, r.ctx(), false), "promotion", obj(x, "promotion"));
        });
        s.on("GET", "/servicePrice/{}/related", r -> {
            JsonObject p = st.price(r.v(1));
            return st.shopPrices(s(p, "serviceId")).stream().filter(x -> !s(x, "id").equals(s(p, "id")) && s(x, "tagId").equals(s(p, "tagId")))
                    .map(x -> st.priceView(x, r.ctx())).toList();
        });
        s.on("GET", "/servicePrice/similarPricesByPriceId", r -> {
            JsonObject p = st.price(r.p("priceId"));
            return sorted(st, visible(st, r).filter(x -> !s(p, "tagId").isEmpty() && s(x, "tagId").equals(s(p, "tagId"))).toList(), "distance", "", r.ctx())
                    .stream().map(x -> st.priceView(x, r.ctx())).toList();
        });
        s.on("GET", "/servicePrice/similar", r -> {
            List<JsonObject> l = r.p("priceId").isEmpty() ? visible(st, r).filter(p -> (text(st, p, r.p("text")) || st.named(p, r.p("text"))) && (!r.b("isMain") || i(p, "isMain") == 1)).toList()
                    : similar(st, st.price(r.p("priceId")), r);
            return page(l, 0, r.size(6)).stream().map(x -> st.priceView(x, r.ctx())).toList();
        });
        s.on("GET", "/servicePrice/shoppingcar", r -> {
            U u = st.viewer(r.ctx());
            boolean first = st.firstBuyer(u);
            return csv(r.p("servicePriceIds")).stream().map(String::trim).filter(st.prices::containsKey).map(st.prices::get).map(p -> {
                JsonObject x = st.shops.get(s(p, "serviceId")), pr = obj(x, "promotion");
                List<JsonObject> promo = new ArrayList<>(list(pr, "total_reduce").stream().map(t -> o("reduce", d(t, "reduce"), "total", d(t, "total"),
                        "type", "TOTAL_REDUCE", "priceId", s(t, "priceId"))).toList());
                if (first && d(pr, "first_reduce") > 0) promo.add(o("reduce", d(pr, "first_reduce"), "total", d(pr, "first_total"), "type", "FIRST_REDUCE", "priceId", ""));
                return o("serviceId", s(x, "id"), "priceId", Long.parseLong(s(p, "id")), "category", s(x, "categoryId"), "serviceName", s(x, "title"),
                        "fixFee", d(x, "fixFee"), "noFixFeePrice", d(x, "noFixFeePrice"), "minBuyPrice", d(x, "minBuyPrice"), "isManyItems", i(x, "isManyItems"),
                        "promotion", promo, "minBuyNum", s(p, "minBuyNum").isEmpty() ? "1" : s(p, "minBuyNum"), "name", s(p, "name"), "price", unitPrice(p),
                        "picUrl", s(p, "picUrl"), "priceUnit", s(p, "unit"), "limitNum", i(p, "limitNum"), "stockNum", i(p, "stockNum"));
            }).toList();
        });
        s.on("GET", "/servicePrice/{}/prices_by_attribute", r -> {
            JsonObject t = st.techs.get(r.p("dwid"));
            List<String> mine = t == null ? List.of() : strs(t, "priceIds");
            return st.shopPrices(s(st.shop(r.v(1)), "id")).stream().filter(p -> d(p, "appendPrice") > 0 && (mine.isEmpty() || mine.contains(s(p, "id"))))
                    .map(p -> st.priceView(p, r.ctx())).toList();
        });
        s.on("GET", "/servicePrice/{}/slave_prices", r -> {
            JsonObject p = st.price(r.p("priceId"));
            return st.shopPrices(s(st.shop(r.v(1)), "id")).stream().filter(x -> !s(p, "groupId").isEmpty() && s(x, "groupId").equals(s(p, "groupId")))
                    .map(x -> st.priceView(x, r.ctx())).toList();
        });

        // ---- item lists and search
        s.on("GET", "/service_items/personal_recommends", r -> {
            Set<String> bought = new LinkedHashSet<>(); // the app's call names no user (imei only); a given userId skips what it bought
            st.orders.values().stream().filter(x -> !r.uid().isEmpty() && s(x, "userId").equals(r.uid())).forEach(x -> list(x, "items").forEach(it -> bought.add(s(it, "id"))));
            return o("items", page(visible(st, r).filter(p -> !bought.contains(s(p, "id")) && i(p, "isMain") == 1)
                    .sorted(Comparator.comparingInt((JsonObject p) -> -i(p, "salesNum"))).map(p -> st.priceView(p, r.ctx())).toList(), r.start(), r.size(20)));
        });
        s.on("GET", "/service_items/recommend_top", r -> page(st.cats.stream().map(c -> o("categoryId", s(c, "id"), "categoryName", s(c, "name"),
                "items", visible(st, r).filter(p -> inCategory(st, p, s(c, "id"))).sorted(Comparator.comparingInt((JsonObject p) -> -i(p, "salesNum")))
                        .limit(4).map(p -> st.priceView(p, r.ctx())).toList())).filter(x -> !x.getAsJsonArray("items").isEmpty()).toList(), r.start(), r.size(10)));
        s.on("GET", "/service_items/search", r -> {
            List<JsonObject> found = visible(st, r).filter(p -> text(st, p, r.p("text"))).toList();
            Ctx c = r.ctx();
            JsonObject svc = new JsonObject(), scope = new JsonObject(), score = new JsonObject();
            Set<String> tagList = new LinkedHashSet<>(), subList = new LinkedHashSet<>();
            for (JsonObject p : found) {
                JsonObject x = st.shops.get(s(p, "serviceId"));
                svc.addProperty(s(x, "id"), s(x, "title"));
                scope.addProperty(s(x, "id"), st.inScope(x, c));
                score.addProperty(s(x, "id"), score(st.shopComments(s(x, "id"))));
                tagList.add(st.subCatName(st.subCatId(p)));
                subList.addAll(strs(p, "keywords"));
            }
            List<JsonObject> l = filter(st, found.stream(), r).toList();
            return o("items", page(sorted(st, l, r.p("sort_by"), r.p("sort"), c), r.start(), r.size(20)).stream().map(p -> st.priceView(p, c)).toList(),
                    "filterView", o("serviceMap", svc, "serviceInScopeMap", scope, "serviceScoreMap", score, "priceTagList", tagList, "priceSubTagList", subList));
        });
        s.on("GET", "/service_items/filter", r -> {
            List<JsonObject> l = filter(st, visible(st, r).filter(p -> inCategory(st, p, r.p("category")) && (!r.b("isMain") || i(p, "isMain") == 1)), r).toList();
            return o("totalNum", l.size(), "items", page(sorted(st, l, r.p("sort_by"), r.p("sort"), r.ctx()), r.start(), r.size(20))
                    .stream().map(p -> st.priceView(p, r.ctx())).toList());
        });
        s.on("GET", "/service_items/history", r -> page(st.user(r.uid()).history.stream().filter(st.prices::containsKey)
                .map(id -> st.priceView(st.prices.get(id), r.ctx())).toList(), r.start(), r.size(20)));
        s.on("GET|POST", "/service_items/history/clear", r -> { st.user(r.uid()).history.clear(); return null; });

        // ---- technicians
        s.on("GET", "/technicians/{}/avalible_technician", r -> {
            JsonObject x = st.shop(r.v(1));
            long at = r.p("serviceTime").isEmpty() ? 0 : parseTime(r.p("serviceTime"));
            Ctx c = r.ctx();
            return o("technicianList", st.shopTechs(s(x, "id")).stream().filter(t -> (r.p("priceId").isEmpty() || strs(t, "priceIds").isEmpty()
                    || strs(t, "priceIds").contains(r.p("priceId"))) && (at == 0 || !st.taken(x, s(t, "dwid"), at))).map(t -> st.techView(t, c)).toList());
        });
        s.on("GET", "/technicians/buyer_by/{}", r -> page(st.shopTechs(s(st.shop(r.v(2)), "id")).stream().map(t -> st.techView(t, r.ctx())).toList(), r.start(), r.size(20)));
        s.on("GET", "/technicians/nearby/map", r -> {
            Ctx at = new Ctx(r.uid(), r.d("lat"), r.d("lng"));
            double radiusKm = r.d("radius") > 0 ? r.d("radius") / 1000 : 5;
            return page(nearby(st, r).filter(t -> d(t, "lastLat") != 0 && (r.b("isRecommend") || km(at, t, "lastLat", "lastLng") <= radiusKm))
                    .map(t -> st.techView(t, userPlace(r))).sorted(byRate()).toList(), r.start(), r.size(100));
        });
        s.on("GET", "/technicians/nearby/list", r -> {
            Comparator<JsonObject> cmp = switch (r.p("sortBy")) {
                case "comment" -> byRate();
                case "favorite" -> Comparator.comparingInt((JsonObject t) -> -i(t, "commentNum"));
                case "time" -> Comparator.comparingLong((JsonObject t) -> l(t, "nextAppointTime") == 0 ? Long.MAX_VALUE : l(t, "nextAppointTime"));
                default -> Comparator.comparingDouble((JsonObject t) -> s(t, "distanceView").isEmpty() ? Double.MAX_VALUE : d(t, "distance"));
            };
            return page(nearby(st, r).map(t -> st.techView(t, userPlace(r))).sorted(cmp).toList(), r.start(), r.size(50));
        });
        s.on("GET", "/technician/{}/by_buyer", r -> {
            JsonObject t = st.techs.get(r.v(1));
            if (t == null) t = st.techs.values().stream().filter(x -> s(x, "technicianId").equals(r.v(1))).findFirst().orElseThrow(() -> fail("技师不存在"));
            return st.techView(t, r.ctx());
        });

        // ---- comments
        s.on("GET", "/service/{}/comments", r -> {
            String viewer = r.uid(), pid = r.p("priceId");
            List<JsonObject> base = st.shopComments(r.v(1)).stream().filter(c -> !r.b("currentOnly") || pid.isEmpty() || s(c, "priceId").equals(pid)).toList();
            List<JsonObject> l = base.stream().filter(c -> switch (r.p("filter")) {
                case "hasImg" -> !s(c, "imgPath").isEmpty();
                case "good" -> i(c, "star") >= 4;
                case "average" -> i(c, "star") == 3;
                case "bad" -> i(c, "star") <= 2;
                default -> true;
            }).toList();
            return o("totalCount", base.size(), "goodCount", base.stream().filter(c -> i(c, "star") >= 4).count(),
                    "averageCount", base.stream().filter(c -> i(c, "star") == 3).count(), "badCount", base.stream().filter(c -> i(c, "star") <= 2).count(),
                    "hasImgCount", base.stream().filter(c -> !s(c, "imgPath").isEmpty()).count(),
                    "comments", page(l, r.start(), r.size(20)).stream().map(c -> st.commentView(c, viewer)).toList());
        });
        s.on("GET", "/service/{}/allowComment", r -> { allowComment(st, r.v(1), st.user(r.uid())); return null; });
        s.on("POST", "/service/{}/comments", r -> {
            U u = st.user(r.uid());
            allowComment(st, s(st.shop(r.v(1)), "id"), u);
            comment(st, r, u, o("id", st.next(), "serviceId", r.v(1), "orderId", "", "userId", u.id()));
            return o("commentBonus", 0);
        });
        s.on("POST", "/order/{}/buyer_comment", r -> {
            U u = st.user(r.uid());
            JsonObject ord = st.order(r.v(1), u.id());
            if (!Set.of(2, 6, 10).contains(i(ord, "statusId"))) throw fail("该订单暂不能评价");
            List<JsonObject> items = list(ord, "items");
            JsonObject c = comment(st, r, u, o("id", st.next(), "serviceId", s(ord, "serviceId"), "orderId", s(ord, "orderId"), "userId", u.id(),
                    "priceId", items.isEmpty() ? "" : s(items.get(0), "id"), "dwid", s(ord, "dwid")));
            ord.addProperty("commentId", s(c, "id"));
            st.status(ord, 7, "已评价");
            return o("commentBonus", 0);
        });
        s.on("POST", "/order/{}/update_buyer_comment/{}", r -> {
            JsonObject c = st.comments.get(r.v(3));
            if (c == null || !s(c, "userId").equals(r.uid())) throw fail("评论不存在");
            comment(st, r, st.user(r.uid()), c);
            return st.commentView(c, r.uid());
        });
        s.on("POST", "/order/{}/buyer_delete_comment", r -> {
            JsonObject c = st.comments.get(r.p("commentId", r.v(1)));
            if (c == null || !s(c, "userId").equals(r.uid())) throw fail("评论不存在");
            st.comments.remove(s(c, "id"));
            return null;
        });
        s.on("POST", "/comments/{}/like", r -> {
            if (!st.comments.containsKey(r.v(1))) throw fail("评论不存在");
            Set<String> lk = st.likes.computeIfAbsent(r.v(1), k -> new LinkedHashSet<>());
            if (r.i("type", 1) == 1) lk.add(st.user(r.uid()).id()); else lk.remove(r.uid());
            return null;
        });
        s.on("GET", "/technician/{}/comments", r -> {
            List<JsonObject> l = st.techComments(r.v(1));
            return o("totalCount", l.size(), "comments", page(l, r.start(), r.size(20)).stream().map(c -> st.commentView(c, r.uid())).toList());
        });
        s.on("GET", "/comments/{}", r -> {
            JsonObject c = st.comments.get(r.v(1));
            if (c == null) throw fail("评论不存在");
            return put(st.commentView(c, r.uid()), "replies", list(c, "replies").stream().map(x -> {
                JsonObject w = st.userMini(s(x, "userId"));
                return o("id", s(x, "id"), "nick", s(w, "nick"), "iconUrl", s(w, "iconUrl"), "comment", s(x, "comment"), "createtime", l(x, "createtime"));
            }).toList());
        });
        s.on("POST", "/comments/{}/reply", r -> {
            JsonObject c = st.comments.get(r.v(1));
            if (c == null) throw fail("评论不存在");
            if (r.p("comment").isBlank()) throw fail("请输入回复内容");
            if (!c.has("replies")) c.add("replies", a(List.of()));
            c.getAsJsonArray("replies").add(o("id", st.next(), "userId", st.user(r.uid()).id(), "comment", r.p("comment"), "createtime", System.currentTimeMillis()));
            return null;
        });
        s.on("GET", "/user/{}/comments", r -> page(st.comments.values().stream().filter(c -> s(c, "userId").equals(r.v(1))).sorted(NEWEST)
                .map(c -> st.commentView(c, r.v(1))).toList(), r.start(), r.size(20)));

        // ---- flash sales, config, banners
        s.on("GET", "/event/findAllEventList", r -> {
            List<JsonObject> l = seckills(st, r);
            Set<String> ids = new LinkedHashSet<>();
            l.forEach(x -> ids.add(s(x, "category")));
            return new StubServer.Raw(o("status", "ok", "data", l, "cateories", ids.stream().map(id -> o("id", id, "name", s(st.cat(id), "name"))).toList()));
        });
        s.on("GET", "/indexEvent/all", r -> o("seckills", seckills(st, r)));
        s.on("GET", "/config", r -> put(st.config.deepCopy(), "banners2", banners(st, r)));
        s.on("GET", "/config/banners", r -> banners(st, r));

        // ---- map web API (reverse geocode, place suggestion)
        StubServer.H geo = r -> {
            // No ak key or coordinate type from the request is checked or used; the map service
            // refuses a call without a valid ak and converts from the coordinate type the request
            // names.
            String[] ll = r.p("location").split(",");
            if (ll.length < 2) return new StubServer.Raw(o("status", 2, "message", "location is wrong"));
            double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
            // The pois here are always the ten nearest stored communities; the map service lists
            // its own places, and only when the request asks for them with pois=1.
            List<JsonObject> near = st.comms.values().stream().sorted(Comparator.comparingDouble(x -> km(lat, lng, d(x, "lat"), d(x, "lot")))).limit(10).toList();
            JsonObject first = near.isEmpty() ? new JsonObject() : near.get(0);
            JsonObject city = st.cities.stream().filter(x -> s(x, "name").equals(s(first, "city"))).findFirst().orElse(new JsonObject());
            return new StubServer.Raw(o("status", 0, "result", o("location", o("lat", lat, "lng", lng),
                    "formatted_address", s(first, "city") + s(first, "area") + s(first, "addr"),
                    "addressComponent", o("province", s(city, "province"), "city", s(first, "city"), "district", s(first, "area"), "street", s(first, "addr")),
                    "pois", near.stream().map(x -> o("name", s(x, "name"), "addr", s(x, "addr"), "point", o("x", d(x, "lot"), "y", d(x, "lat")),
                            "distance", Math.round(km(lat, lng, d(x, "lat"), d(x, "lot")) * 1000))).toList())));
        };
        s.on("GET", "/geocoder/v2/", geo);
        s.on("GET", "/geocoder/v2", geo);
        s.on("GET", "/place/v2/suggestion", r -> {
            String region = r.p("region");
            boolean known = st.comms.values().stream().anyMatch(x -> s(x, "city").equals(region));
            return new StubServer.Raw(o("status", 0, "message", "ok", "result", st.comms.values().stream()
                    .filter(x -> (!known || s(x, "city").equals(region)) && (contains(s(x, "name"), r.p("query")) || contains(s(x, "addr"), r.p("query"))))
                    .map(x -> o("name", s(x, "name"), "city", s(x, "city"), "district", s(x, "area"), "location", o("lat", d(x, "lat"), "lng", d(x, "lot")))).toList()));
        });
    }

    private static JsonObject community(Store st, JsonObject c) {
        JsonObject m = st.market(s(c, "id"));
        return put(c.deepCopy(), "serviceId", m == null ? "" : s(m, "id"), "fromBaidu", false);
    }

    private static JsonObject city(JsonObject c) { return o("name", s(c, "name"), "lat", d(c, "lat"), "lng", d(c, "lng")); }

    /** Secondary tag groups of some tags, merged by group name: [{group, tags:[String]}]. */
    private static List<JsonObject> groups(Stream<JsonObject> tags) {
        Map<String, Set<String>> g = new LinkedHashMap<>();
        tags.forEach(t -> list(t, "groups").forEach(x -> g.computeIfAbsent(s(x, "group"), k -> new LinkedHashSet<>()).addAll(strs(x, "tags"))));
        return g.entrySet().stream().map(e -> o("group", e.getKey(), "tags", e.getValue())).toList();
    }

    private static JsonObject tagView(Store st, JsonObject t, StubServer.Req r, Ctx c) {
        boolean has = st.prices.values().stream().anyMatch(p -> s(p, "tagId").equals(s(t, "id")) && shown(st, p, r.p("manualCity")));
        return o("id", s(t, "id"), "name", s(t, "name"), "catId", s(t, "catId"), "tagImgUrl", s(t, "tagImgUrl"), "tagColorfulImgUrl", s(t, "tagImgUrl"), "hasService", has);
    }

    /** The place of a community-based request (communityId), else the coordinates sent. */
    private static Ctx locate(Store st, StubServer.Req r) {
        JsonObject c = st.comms.get(r.p("communityId"));
        return c == null ? r.ctx() : new Ctx(r.uid(), d(c, "lat"), d(c, "lot"));
    }

    private static Ctx userPlace(StubServer.Req r) { return new Ctx(r.uid(), r.d("userLat"), r.d("userLng")); }

    private static JsonObject market(Store st, String id) {
        JsonObject m = st.shop(id);
        if (!b(m, "market")) throw fail("该店铺不是超市");
        return m;
    }

    private static boolean shown(Store st, JsonObject p, String city) {
        JsonObject x = st.shops.get(s(p, "serviceId"));
        return x != null && !b(x, "market") && inCity(x, city);
    }

    /** Service prices (not supermarket goods) of the city the request names. */
    private static Stream<JsonObject> visible(Store st, StubServer.Req r) {
        return st.prices.values().stream().filter(p -> shown(st, p, r.p("manualCity", r.p("city"))));
    }

    private static List<JsonObject> shopsIn(Store st, String city) {
        return st.shops.values().stream().filter(x -> !b(x, "market") && inCity(x, city)).toList();
    }

    private static boolean inCategory(Store st, JsonObject p, String cat) {
        return cat.isEmpty() || s(st.tags.get(s(p, "tagId")), "catId").equals(cat) || s(st.shops.get(s(p, "serviceId")), "categoryId").equals(cat);
    }

    private static boolean tagIs(Store st, JsonObject p, String tag) {
        return tag.isEmpty() || tag.equals("全部") || s(p, "tagId").equals(tag) || st.subCatName(st.subCatId(p)).equals(tag);
    }

    private static boolean text(Store st, JsonObject p, String t) {
        JsonObject x = st.shops.get(s(p, "serviceId")), tag = st.tags.get(s(p, "tagId"));
        return t.isBlank() || Stream.concat(Stream.of(s(p, "name"), s(p, "description"), s(x, "title"), s(tag, "name"), s(st.cat(s(tag, "catId")), "name")),
                strs(p, "keywords").stream()).anyMatch(v -> contains(v, t.trim()));
    }

    /** The list filters the app appends: serviceIds, tag, secondaryTags1/2 (comma lists of keywords). */
    private static Stream<JsonObject> filter(Store st, Stream<JsonObject> l, StubServer.Req r) {
        List<String> ids = csv(r.p("serviceIds")), k1 = csv(r.p("secondaryTags1")), k2 = csv(r.p("secondaryTags2"));
        return l.filter(p -> (ids.isEmpty() || ids.contains(s(p, "serviceId"))) && tagIs(st, p, r.p("tag"))
                && (k1.isEmpty() || k1.stream().anyMatch(strs(p, "keywords")::contains)) && (k2.isEmpty() || k2.stream().anyMatch(strs(p, "keywords")::contains)));
    }

    private static List<JsonObject> sorted(Store st, List<JsonObject> l, String by, String dir, Ctx c) {
        Comparator<JsonObject> cmp = switch (by) {
            case "price" -> Comparator.comparingDouble(Store::unitPrice);
            case "sales", "salesNum", "sale" -> Comparator.comparingInt(p -> i(p, "salesNum"));
            case "distance" -> Comparator.comparingDouble(p -> km(c, st.shops.get(s(p, "serviceId")), "lat", "lot"));
            case "comment", "score", "positiveCommentRate" -> Comparator.comparingDouble(p -> Double.parseDouble(score(st.shopComments(s(p, "serviceId")))));
            case "new" -> Comparator.comparingLong(p -> Long.parseLong(s(p, "id")));
            default -> null;
        };
        if (cmp == null) return l;
        boolean asc = dir.isEmpty() ? by.equals("price") || by.equals("distance") : dir.equals("asc");
        return l.stream().sorted(asc ? cmp : cmp.reversed()).toList();
    }

    private static List<JsonObject> sortShops(Store st, List<JsonObject> l, String sort) {
        Comparator<JsonObject> cmp = switch (sort) {
            case "new" -> Comparator.comparing((JsonObject x) -> s(x, "id")).reversed();
            case "sale" -> Comparator.comparingLong((JsonObject x) -> -st.served(s(x, "id")));
            default -> Comparator.comparingDouble((JsonObject x) -> -Double.parseDouble(score(st.shopComments(s(x, "id")))));
        };
        return l.stream().sorted(cmp).toList();
    }

    private static List<JsonObject> similar(Store st, JsonObject p, StubServer.Req r) {
        return visible(st, r).filter(x -> !s(x, "id").equals(s(p, "id")) && !s(p, "tagId").isEmpty() && s(x, "tagId").equals(s(p, "tagId"))
                && (!r.b("isMain") || i(x, "isMain") == 1)).toList();
    }

    /** Goods (prices) a user has bought, most often first. */
    private static List<JsonObject> often(Store st, String uid, java.util.function.Predicate<JsonObject> order) {
        Map<String, Integer> n = new LinkedHashMap<>();
        st.orders.values().stream().filter(x -> s(x, "userId").equals(uid) && order.test(x))
                .forEach(x -> list(x, "items").forEach(it -> n.merge(s(it, "id"), i(it, "quantity"), Integer::sum)));
        return n.entrySet().stream().sorted(Map.Entry.comparingByValue(Comparator.reverseOrder())).map(e -> st.prices.get(e.getKey())).filter(x -> x != null).toList();
    }

    private static Stream<JsonObject> nearby(Store st, StubServer.Req r) {
        return st.techs.values().stream().filter(t -> (r.p("category").isEmpty() || s(t, "category").equals(r.p("category")))
                && inCity(st.shops.getOrDefault(s(t, "serviceId"), new JsonObject()), r.p("city")));
    }

    private static Comparator<JsonObject> byRate() {
        return Comparator.comparingDouble((JsonObject t) -> -d(t, "positiveCommentRate"));
    }

    /** Without an order a user may comment on a shop once. */
    private static void allowComment(Store st, String sid, U u) {
        if (st.comments.values().stream().anyMatch(c -> s(c, "serviceId").equals(sid) && s(c, "userId").equals(u.id()) && s(c, "orderId").isEmpty()))
            throw fail("您已经评价过该服务了");
    }

    private static JsonObject comment(Store st, StubServer.Req r, U u, JsonObject c) {
        int star = r.i("response_score", r.i("attitude_score", 5));
        if (star < 1 || star > 5) throw fail("请选择评分");
        if (r.p("comment").isBlank() && r.p("imgPath").isEmpty()) throw fail("请选择或输入评价内容");
        put(c, "star", star, "comment", r.p("comment"), "imgPath", r.p("imgPath"), "anonymous", r.b("anonymous"), "createtime", System.currentTimeMillis());
        st.comments.put(s(c, "id"), c);
        return c;
    }

    private static List<JsonObject> seckills(Store st, StubServer.Req r) {
        long now = System.currentTimeMillis();
        return visible(st, r).filter(p -> event(p) != null && (!r.p("state").equals("1") || event(p)[0] <= now)).map(p -> {
            long[] ev = event(p);
            JsonObject x = st.shops.get(s(p, "serviceId"));
            return o("priceId", s(p, "id"), "priceName", s(p, "name"), "serviceName", s(x, "title"), "picUrl", s(p, "picUrl"), "description", s(p, "description"),
                    "promotionPrice", d(obj(p, "event"), "promotionPrice"), "originPrice", d(p, "price"), "priceUnit", s(p, "unit"),
                    "startTime", ev[0], "expiredTime", ev[1] - now, "category", s(st.tags.get(s(p, "tagId")), "catId"));
        }).toList();
    }

    private static List<JsonObject> banners(Store st, StubServer.Req r) {
        return st.banners.stream().filter(x -> inCity(x, r.p("city"))).map(x -> o("imgUrl", s(x, "imgUrl"), "target", s(x, "target"))).toList();
    }
}
