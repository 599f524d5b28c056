/*
 * Keeps the cart in memory in one process-wide instance, loads the saved JSON when the instance is
 * created, and writes the whole map back only when saveGoodsMap or clearAndSave runs. Count and
 * checked changes are therefore lost unless a caller saves afterwards. Prices are looked up by
 * price id across every service, so a price id is treated as unique in the whole cart. Screens
 * copy counts into Price objects with syncPricesBuyCount and push edits back with the append,
 * refresh and setPriceChecked methods.
 */
package com.android.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.bean.CartPrice;
import com.android.bean.Price;
import com.android.bean.Service1;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The local shopping cart: service id -> (price id -> the stored line: count, checked state, sku),
 * both in the order added; kept in SharedPreferences as JSON.
 */
public class CartManager {
    private static CartManager instance;
    private final SharedPreferences preferences;
    private LinkedHashMap<String, LinkedHashMap<String, CartPrice>> goodsMap = new LinkedHashMap<>();

    private CartManager(Context context) {
        // The application context is used so that the long-lived singleton does not hold on to an
        // activity.
        preferences = context.getApplicationContext().getSharedPreferences("cart", Context.MODE_PRIVATE);
        checkLoadCartData();
    }

    public static synchronized CartManager getInstance(Context context) {
        if (instance == null) {
            instance = new CartManager(context);
        }
        return instance;
    }

    /** Loads the saved cart when the one in memory is empty. */
    public void checkLoadCartData() {
        String json = preferences.getString("goods", "");
        // Skipped when memory already has lines, so a later call never overwrites unsaved edits. A
        // missing key falls back to an empty text and leaves the map empty.
        if (goodsMap.isEmpty() && !TextUtils.isEmpty(json)) {
            // The TypeToken keeps the nested generic types, so the values come back as CartPrice
            // objects rather than Gson's generic maps.
            LinkedHashMap<String, LinkedHashMap<String, CartPrice>> saved = new Gson().fromJson(json,
                    new TypeToken<LinkedHashMap<String, LinkedHashMap<String, CartPrice>>>() {}.getType());
            // A null result keeps the current empty map.
            if (saved != null) {
                goodsMap = saved;
            }
        }
    }

    public void saveGoodsMap() {
        // commit writes synchronously and blocks the calling thread until the whole cart is
        // stored.
        preferences.edit().putString("goods", new Gson().toJson(goodsMap)).commit();
    }

    public void clearAndSave() {
        goodsMap.clear();
        saveGoodsMap();
    }

    /** Adds count to the stored count of the price. */
    public void appendServicePriceCount(String serviceId, Price price, int count) {
        // Example: with 2 stored and count -3, the total is -1, so the line is removed; with none
        // stored and count 1, a new checked line with quantity 1 is added.
        setCount(serviceId, price, getPriceCount(price.getId()) + count);
    }

    /** Stores price.getQuantity() as the count of the price; 0 or less removes it. */
    public void refreshServicePriceCount(String serviceId, Price price) {
        setCount(serviceId, price, price.getQuantity());
    }

    private void setCount(String serviceId, Price price, int count) {
        // A count of 0 or less removes the line. A new line starts checked and goes under
        // serviceId, creating that service's map on first use. An existing line is found by price
        // id across all services and stays in the map it was first put in; only its fields are
        // rewritten.
        if (count <= 0) {
            removeServicePriceItem(price.getId());
            return;
        }
        CartPrice line = find(price.getId());
        if (line == null) {
            line = new CartPrice();
            line.setId(price.getId());
            line.setChecked(true);
            LinkedHashMap<String, CartPrice> service = goodsMap.get(serviceId);
            if (service == null) {
                service = new LinkedHashMap<>();
                goodsMap.put(serviceId, service);
            }
            service.put(price.getId(), line);
        }
        line.setServiceId(serviceId);
        line.setQuantity(count);
        // The sku fields are copied on every call, so the line always matches the latest Price
        // passed in.
        line.setSkuName(price.getSkuName());
        line.setSkuPrice(price.getSkuPrice());
        line.setSkuUnit(price.getSkuUnit());
    }

    private CartPrice find(String priceId) {
        // Services are searched in insertion order, and the first one holding the price id wins.
        for (LinkedHashMap<String, CartPrice> service : goodsMap.values()) {
            if (service.containsKey(priceId)) {
                return service.get(priceId);
            }
        }
        return null;
    }

    public int getPriceCount(String priceId) {
        CartPrice line = find(priceId);
        return line == null ? 0 : line.getQuantity();
    }

    /** The sku stored with the price, null when it has none. */
    public CartPrice getPriceSku(String priceId) {
        CartPrice line = find(priceId);
        return line == null || TextUtils.isEmpty(line.getSkuName()) ? null : line;
    }

    public void setPriceChecked(Price price) {
        // Does nothing when the price is not in the cart.
        CartPrice line = find(price.getId());
        if (line != null) {
            line.setChecked(price.isChecked());
        }
    }

    /** Copies the stored count and checked state into the price (0 when it is not in the cart). */
    public void syncPricesBuyCount(Price price) {
        CartPrice line = find(price.getId());
        // A price that is not in the cart gets 0 and keeps its own checked flag.
        price.setQuantity(line == null ? 0 : line.getQuantity());
        if (line != null) {
            price.setChecked(line.isChecked());
        }
    }

    public void syncPricesBuyCount(Service1 service) {
        // A service with a null price list is skipped.
        if (service.getPrices() != null) {
            for (Price price : service.getPrices()) {
                syncPricesBuyCount(price);
            }
        }
    }

    public void removeGoods(String serviceId) {
        // Drops every price of the service, in memory only.
        goodsMap.remove(serviceId);
    }

    /** Drops one price, and its service when that was the last one. */
    public void removeServicePriceItem(String priceId) {
        for (Map.Entry<String, LinkedHashMap<String, CartPrice>> service : goodsMap.entrySet()) {
            // Only the first match is removed, and the method returns right away, so the loop
            // never continues over the map it has just changed.
            if (service.getValue().remove(priceId) != null) {
                if (service.getValue().isEmpty()) {
                    goodsMap.remove(service.getKey());
                }
                return;
            }
        }
    }

    public Set<String> getServiceIds() {
        // This is the live key view in insertion order, so removing through it changes the cart.
        return goodsMap.keySet();
    }

    public Map<String, CartPrice> getCartService(String serviceId) {
        return goodsMap.get(serviceId);
    }

    public int getGoodsTotalCount() {
        int count = 0;
        for (LinkedHashMap<String, CartPrice> service : goodsMap.values()) {
            for (CartPrice line : service.values()) {
                // Example: service A with quantities 2 and 1 and service B with 3 gives 6.
                count += line.getQuantity();
            }
        }
        return count;
    }

    /** The price ids of the whole cart joined by ",", "" when it is empty. */
    public String getGoodsTotalPriceId() {
        StringBuilder ids = new StringBuilder();
        for (LinkedHashMap<String, CartPrice> service : goodsMap.values()) {
            for (String priceId : service.keySet()) {
                // Example: service A holding p1 and p2 and service B holding p3 gives "p1,p2,p3".
                ids.append(ids.length() > 0 ? "," : "").append(priceId);
            }
        }
        return ids.toString();
    }
}
