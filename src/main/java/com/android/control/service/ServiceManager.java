/*
 * Builds request URLs for the app's REST endpoints and passes each one, wrapped in a DownloadTask,
 * to DownloadCenter together with a listener, so results arrive through callbacks rather than as
 * return values. Most loaders read the current community's coordinates and city from
 * CommunityManager and the signed-in user from UserManager, then append them as query parameters.
 * A few loaders build a MyDownloadListener1 with one of the action constants, parse the reply
 * themselves and broadcast the intent through the application context. The single shared instance
 * also holds in-memory lists that callers read and replace between screens, and it mirrors the hot
 * and history search keys to DB.
 */
package com.android.control.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import com.android.application.DaowayApplication;
import com.android.bean.Address;
import com.android.bean.Banner;
import com.android.bean.Community;
import com.android.bean.Favorite;
import com.android.bean.HomePromotion;
import com.android.bean.Price;
import com.android.bean.Scope;
import com.android.bean.Service1;
import com.android.bean.SupermarketInfo;
import com.android.bean.User;
import com.android.control.community.CommunityManager;
import com.android.control.tool.MyDownloadListener;
import com.android.control.tool.MyDownloadListener1;
import com.android.control.user.UserManager;
import com.android.data.DB;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;
import com.fentalix.controler.tools.download.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceManager {
    /**
     * Broadcast action for recommendedService; the parsed list travels in the intent under the
     * serviceList extra.
     */
    public final static String ACTION_SERVICES_LOAD_OVER_RECOMMENDED = "com.android.daojia.ACTION_SERVICES_LOAD_OVER_RECOMMENDED";
    /**
     * Broadcast action for loadServicesForSearchHotKey; the intent gets no extra here, so
     * receivers read the new words from getHotKey.
     */
    public final static String ACTION_SERVICES_FOR_SEARCH_HOT_KEY_LOAD_OVER = "com.android.daojia.ACTION_SERVICES_FOR_SEARCH_HOT_KEY_LOAD_OVER";
    /**
     * Broadcast actions for adding and deleting a favorite service; both intents carry the service
     * id under the id extra, added in onParseOver.
     */
    public final static String ACTION_ADD_COLLECTION_OVER = "com.android.daojia.ACTION_ADD_COLLECTION_OVER";
    public final static String ACTION_DEL_COLLECTION_OVER = "com.android.daojia.ACTION_DEL_COLLECTION_OVER";
    /**
     * Created empty on the first getBanners call and handed out by reference, so every caller
     * reads and changes the same list object.
     */
    private ArrayList<Banner> mBanners;
    /**
     * Holds only the application context, taken in the constructor, so the long-lived singleton
     * does not keep an Activity alive; it is used for the other managers, DownloadCenter, DB and
     * broadcasts.
     */
    private Context mContext;
    /**
     * 首页超市热购的数据
     */
    private ArrayList<Price> mSupermarketHot = new ArrayList<>();
    /**
     * Price list owned by this class: setTempTechPrices copies into it, and it is null until a
     * non-null list is first set.
     */
    private ArrayList<Price> mTempTechPrices;
    /**
     * Hot search words, loaded from DB on the first getHotKey call and replaced by setHotKey after
     * each hot-search reply.
     */
    private ArrayList<String> mHotKey;
    /**
     * Search history, newest first, loaded lazily from DB and kept at 20 entries or fewer by
     * addHistorySearchKey.
     */
    private ArrayList<String> mHistorySearchKeys;
    private ArrayList<HomePromotion> mHomePromotions;
    /**
     * Remembered by setCurrentServiceId; getCurrentServiceId turns an unset value into an empty
     * string.
     */
    private String mCurrServiceId;

    private ServiceManager(Context context) {
        this.mContext = context.getApplicationContext();
    }


    /**
     * Lazily created singleton: the context passed to the first getInstance call fixes the stored
     * application context, and contexts passed later are ignored.
     */
    private static ServiceManager mInstance;

    public static ServiceManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ServiceManager(context);
        }
        return mInstance;
    }


    /**
     * 获得首页超市的热购商品
     *
     * @param start
     * @param myDownloadListener
     */
    public void loadHomeSupermarketHot(int start, MyDownloadListener myDownloadListener) { /* 首页超市热购 */
        // Requests one page of 20 hot-buy goods for the current supermarket. getSupermarketInfo is
        // used without a null check, so supermarket info must already be present. Example: start
        // 40 and supermarket id s1 give a path ending in
        // /service/s1/hotbuy?start=40&size=20&hasMaxLimit=1.
        String baseUrl = DaowayApplication.BASE_URL;
        SupermarketInfo info = CommunityManager.getInstance(mContext).getSupermarketInfo();
        String supermarketId = info.getId();
        String url = baseUrl + "/daoway/rest/service/" + supermarketId + "/hotbuy" + "?start=" + start + "&size=" + 20
                + "&hasMaxLimit=1";

        DownloadTask dt = new DownloadTask();
        dt.mUrl = url; /* URL */
        dt.mIsSimple = true; /* 是否简单访问请求 */
        dt.mTag = "loadservices";/* 同步标签 */
        // The request id carries the supermarket id but not start, so every hot-buy page of one
        // supermarket shares an id.
        dt.mId = "loadservices" + supermarketId; /* 请求这条请求的标示符 */

        DownloadCenter.getInstance(mContext).start(dt, myDownloadListener); /* 开始下载 */

    }

    /**
     * 加载分类的超市商品
     *
     * @param start
     * @param categoryId
     * @param subcategory
     * @param myDownloadListener
     */
    public void loadCategorySupermarketGoods(int start, String categoryId, String subcategory,
                                             MyDownloadListener myDownloadListener) { /* 分类超市商品 */
        // Every exception inside is caught and only printed, so when building the request throws,
        // the listener receives no callback at all.
        try {
            UserManager userManager = UserManager.getInstance(mContext);
            User user = userManager.getUser();

            // Stays empty without a signed-in user; the TextUtils.isEmpty check further down then
            // leaves the userId parameter off.
            String userId = "";

            if (user != null) {
                userId = user.getUserId();
            }


            String supermarketId = "";

            SupermarketInfo information =

                    CommunityManager.getInstance(mContext).getSupermarketInfo();
            // Null supermarket info leaves the id empty instead of throwing, unlike
            // loadHomeSupermarketHot.
            if (information != null)
                /* 请求默认的id */
                supermarketId = information.getId();


            // Example: supermarket s1, start 20, no filters and no user give a URL ending in
            // /service/s1/getGoods?start=20&size=20.
            StringBuilder builder = new StringBuilder();
            builder.append(DaowayApplication.BASE_URL);
            builder.append("/daoway/rest/service/");
            builder.append(supermarketId);
            builder.append("/getGoods");
            builder.append("?start=");
            builder.append(start);
            builder.append("&size=");
            builder.append(20);

            // Category, subcategory and user filters are each optional, and null or empty values
            // add nothing. The ids are appended unencoded, so they must already be URL-safe.
            // Example: categoryId c1, subcategory null and user u1 append &catId=c1&userId=u1.
            if (!TextUtils.isEmpty(categoryId)) {
                builder.append("&catId=");
                builder.append(categoryId);
            }

            if (!TextUtils.isEmpty(subcategory)) {
                builder.append("&subCatId=");
                builder.append(subcategory);
            }

            if (!TextUtils.isEmpty(userId)) {
                builder.append("&userId=");
                builder.append(userId);
            }


            String url = builder.toString();

            DownloadTask downloadTask = new DownloadTask();
            downloadTask.mUrl = url; /* URl 地址*/
            downloadTask.mIsSimple = true; /* 简单请求*/
            downloadTask.mTag = "loadCategorySupermarketGoods";
            downloadTask.mId = "loadCategorySupermarketGoods" + start;
            DownloadCenter.getInstance(mContext).start(downloadTask, myDownloadListener); /* 请求数据 */

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 加载服务
     *
     * @param start
     * @param sortContent
     * @param myDownloadListener2
     */
    public void loadHomeServices(int start, String sortContent,
                                 MyDownloadListener myDownloadListener2) {
        try {
            // Sends the community's coordinates, encoded city and device id with each 20-item
            // page, and always adds includeNotInScope=true. Supermarket info, its community and
            // the city must all be non-null: only UnsupportedEncodingException is caught, so a
            // null reaching these calls or URLEncoder.encode throws to the caller.
            String deviceId = DaowayApplication.getDevicesId();
            CommunityManager cm = CommunityManager.getInstance(mContext);
            SupermarketInfo supermarketInfo = cm.getSupermarketInfo();
            /* 请求服务的时候会提交lot,lat 和city */
            Community community = supermarketInfo.getCommunity();
            String city = community.getCity();
            StringBuilder builder = new StringBuilder();
            builder.append(DaowayApplication.BASE_URL);
            builder.append("/daoway/rest/services");
            builder.append("?start=");
            builder.append(start);
            builder.append("&size=");
            builder.append(20);
            builder.append("&lot=");
            builder.append(community.getLot());
            builder.append("&lat=");
            builder.append(community.getLat());
            builder.append("&manualCity=");
            // URLEncoder.encode with UTF-8 turns spaces into + and each non-ASCII character into
            // percent-escaped UTF-8 bytes, so a city name in Chinese characters goes out as plain
            // ASCII.
            builder.append(URLEncoder.encode(city, "UTF-8"));
            builder.append("&imei=");
            builder.append(deviceId);
            builder.append("&includeNotInScope=true");

            // Optional sort value appended unencoded; with sort s the URL ends in
            // &includeNotInScope=true&sort=s.
            if (!TextUtils.isEmpty(sortContent)) {
                builder.append("&sort=");
                builder.append(sortContent);
            }

            DownloadTask dt = new DownloadTask();
            dt.mUrl = builder.toString(); /* 可获取数据*/
            dt.mIsSimple = true;/* 是否简单的请求请求 */
            // The home-feed loaders set cookieStatus 1, while the other loaders here that set
            // cookies use 2; all of them use the same cookie path string.
            dt.cookieStatus = 1;
            dt.cookiePath = "linjiacookie";
            dt.mTag = "loadHomeServices";
            dt.mId = "loadHomeServices" + start;
            DownloadCenter.getInstance(mContext).start(dt, myDownloadListener2);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * 加载首页的个性化推荐
     *
     * @param start
     * @param entry
     * @param myDownloadListener
     */
    public void loadHomeRecommends(int start, String entry,
                                   MyDownloadListener myDownloadListener) {
        try {
            // Same location and device parameters as loadHomeServices, sent to the personal
            // recommendations path; entry is appended unencoded and only when non-empty.
            String deviceId = DaowayApplication.getDevicesId();
            CommunityManager cm = CommunityManager.getInstance(mContext);
            SupermarketInfo supermarketInfo = cm.getSupermarketInfo();
            Community community = supermarketInfo.getCommunity();
            String city = community.getCity();
            StringBuilder builder = new StringBuilder();
            builder.append(DaowayApplication.BASE_URL);
            builder.append("/daoway/rest/service_items/personal_recommends");
            builder.append("?start=");
            builder.append(start);
            builder.append("&size=");
            builder.append(20);
            builder.append("&lot=");
            builder.append(community.getLot());
            builder.append("&lat=");
            builder.append(community.getLat());
            builder.append("&manualCity=");
            builder.append(URLEncoder.encode(city, "UTF-8"));
            builder.append("&imei=");
            builder.append(deviceId);
            builder.append("&includeNotInScope=true");

            if (!TextUtils.isEmpty(entry)) {
                builder.append("&entry=");
                builder.append(entry);
            }

            DownloadTask dt = new DownloadTask();
            dt.mUrl = builder.toString();
            dt.mIsSimple = true;
            dt.cookieStatus = 1;
            dt.cookiePath = "linjiacookie";
            // Shares its tag with loadHomeServices, but the id adds entry: start 20 with entry e
            // gives loadHomeServices20e, and a null entry gives loadHomeServices20null through
            // string concatenation.
            dt.mTag = "loadHomeServices";
            dt.mId = "loadHomeServices" + start + entry;
            DownloadCenter.getInstance(mContext).start(dt, myDownloadListener);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * 加载H5的服务
     *
     * @param start
     * @param myDownloadListener
     */
    public void loadHomeH5Services(int start, MyDownloadListener myDownloadListener) {
        try {
            // Builds the same kind of query by plain concatenation, 20 items per page, but without
            // the includeNotInScope flag and with no sort or entry option.
            String deviceId = DaowayApplication.getDevicesId();
            CommunityManager cm = CommunityManager.getInstance(mContext);
            SupermarketInfo supermarketInfo = cm.getSupermarketInfo();
            Community community = supermarketInfo.getCommunity();
            String city = community.getCity();
            String url = DaowayApplication.BASE_URL
                    + "/daoway/rest/services/h5Services" + "?start=" + start
                    + "&size=" + 20 + "&lot=" + community.getLot() + "&lat="
                    + community.getLat() + "&manualCity="
                    + URLEncoder.encode(city, "UTF-8") + "&imei=" + deviceId;

            DownloadTask dt = new DownloadTask();
            dt.mUrl = url;
            dt.mIsSimple = true;
            dt.cookieStatus = 1;
            dt.cookiePath = "linjiacookie";
            dt.mTag = "loadHomeH5Services";
            dt.mId = "loadHomeH5Services" + start;
            DownloadCenter.getInstance(mContext).start(dt, myDownloadListener);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    public void loadHomeServiceItem(int start,
                                    MyDownloadListener myDownloadListener) {

        try {
            String deviceId = DaowayApplication.getDevicesId();
            CommunityManager cm = CommunityManager.getInstance(mContext);
            SupermarketInfo supermarketInfo = cm.getSupermarketInfo();
            Community community = supermarketInfo.getCommunity();
            // A missing community is reported through onFail with an empty message, and no URL is
            // built.
            if (community == null) {
                myDownloadListener.onFail("");
                return;
            }
            String city = community.getCity();
            StringBuilder builder = new StringBuilder();
            builder.append(DaowayApplication.BASE_URL);
            builder.append("/daoway/rest/service_items/recommend_top");
            builder.append("?start=");
            builder.append(start);
            builder.append("&size=");
            // Top recommendations come 10 per page, half the page size of the other home lists.
            builder.append(10);
            builder.append("&lot=");
            builder.append(community.getLot());
            builder.append("&lat=");
            builder.append(community.getLat());
            // Unlike loadHomeServices, loadHomeRecommends and loadHomeH5Services, a null city here
            // only drops manualCity instead of reaching the encoder.
            if (city != null) {
                builder.append("&manualCity=");
                builder.append(URLEncoder.encode(city, "UTF-8"));
            }
            builder.append("&imei=");
            builder.append(deviceId);
            builder.append("&includeNotInScope=true");

            DownloadTask dt = new DownloadTask();
            dt.mUrl = builder.toString(); /*获取首页顶部的推荐 */
            dt.mIsSimple = true;
            dt.cookieStatus = 1;
            dt.cookiePath = "linjiacookie";
            dt.mTag = "loadHomeServiceItem";
            dt.mId = "loadHomeServiceItem" + start;
            DownloadCenter.getInstance(mContext).start(dt, myDownloadListener);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * 加载用户在超市常买的商品
     *
     * @param start
     * @param listener
     */
    public void loadOftenBuyForSupermarket(int start, MyDownloadListener listener) { /* 常买超市商品商品 */
        // Reads the supermarket id without a null check on the supermarket info, so that info must
        // already be set.
        String supermarketId = CommunityManager.getInstance(mContext)
                .getSupermarketInfo().getId();

        String baseUrl = DaowayApplication.BASE_URL;
        UserManager userManager = UserManager.getInstance(mContext);
        User user = userManager.getUser();
        String userId = "";

        // userId already carries its &userId= prefix, so no user adds nothing. Example: start 0,
        // supermarket s1 and user u1 give /service/s1/oftenbuy?start=0&size=10&userId=u1.
        if (user != null) {
            userId = "&userId=" + user.getUserId(); /* 获取用户的id */
        }


        String url = baseUrl + "/daoway/rest/service/" + supermarketId
                + "/oftenbuy?start=" + start + "&size=10" + userId;
        DownloadTask dt = new DownloadTask();
        dt.mUrl = url;
        dt.mIsSimple = true;
        dt.mTag = "loadOftenBuyForSupermarket";
        dt.mId = "loadOftenBuyForSupermarket" + start;
        DownloadCenter.getInstance(mContext).start(dt, listener);
    }

    /**
     * 加载用户常买的服务
     *
     * @param start
     * @param listener
     */
    public void loadOftenBuyForService(int start, MyDownloadListener listener) {
        String baseUrl = DaowayApplication.BASE_URL;
        UserManager userManager = UserManager.getInstance(mContext);
        User user = userManager.getUser();
        // The user is dereferenced without a check, so this must only be called while someone is
        // signed in; the user id goes into the path, not the query.
        String userId = user.getUserId();
        String url = baseUrl + "/daoway/rest/user/" + userId
                + "/oftenbuy_service?start=" + start + "&size=10";
        DownloadTask dt = new DownloadTask();
        dt.mUrl = url;
        dt.mIsSimple = true;
        dt.mTag = "loadOftenBuyForService";
        dt.mId = "loadOftenBuyForService" + start;
        DownloadCenter.getInstance(mContext).start(dt, listener);

    }

    public void recommendedService(String orderId) {

        // Listener built with ACTION_SERVICES_LOAD_OVER_RECOMMENDED. onReturnOk turns each element
        // of the reply's data array into a Service1 with one Gson instance and stores the list in
        // the intent under serviceList; onParseOver then broadcasts that intent through the
        // application context.
        MyDownloadListener1 myDownloadListener1 = new MyDownloadListener1(ACTION_SERVICES_LOAD_OVER_RECOMMENDED) {

            @Override
            public void onReturnOk(JSONObject paramJSONObject,
                                   Intent returnIntent) throws Exception {
                ArrayList<Service1> services = new ArrayList<Service1>();
                JSONArray dataArr = paramJSONObject.getJSONArray("data");
                Gson gson = new Gson();
                // An empty data array yields an empty list, which is still stored under
                // serviceList.
                for (int i = 0; i < dataArr.length(); i++) {
                    JSONObject obj = dataArr.getJSONObject(i);
                    Service1 service = gson.fromJson(obj.toString(),
                            Service1.class);
                    services.add(service);
                }
                returnIntent.putExtra("serviceList", services);
            }

            @Override
            public void onParseOver(Intent returnIntent) {
                mContext.sendBroadcast(returnIntent);
            }
        };

        try {
            CommunityManager cm = CommunityManager.getInstance(mContext);
            SupermarketInfo supermarketInfo = cm.getSupermarketInfo();
            Community community = supermarketInfo.getCommunity();
            // Coordinates are held as doubles, so they print in Java's double form, such as 39.9
            // and 116.4.
            double lat = community.getLat();
            double lot = community.getLot();
            String city = community.getCity();
            UserManager userManager = UserManager.getInstance(mContext);
            User user = userManager.getUser();

            String sCity = "";

            // City and user parts are prebuilt with their leading &, so either may be empty
            // without leaving a stray separator. Example: lot 116.4, lat 39.9, user u1, no city
            // and order o1 give ?lot=116.4&lat=39.9&userId=u1&orderId=o1.
            if (!TextUtils.isEmpty(city)) {
                sCity = "&manualCity=" + URLEncoder.encode(city, "UTF-8");
            }
            String userId = "";
            if (user != null) {
                userId = "&userId=" + user.getUserId();
            }

            String baseUrl = DaowayApplication.BASE_URL;
            String url = baseUrl + "/daoway/rest/services/recommend";

            DownloadTask task = new DownloadTask();
            task.mUrl = url + "?lot=" + lot + "&lat=" + lat + userId + sCity
                    + "&orderId=" + orderId;
            task.mIsSimple = true;
            task.mTag = "recommendedService";
            // The id includes the order id, so recommendations for different orders get different
            // request ids.
            task.mId = "recommendedService" + orderId;
            DownloadCenter.getInstance(mContext).start(task,
                    myDownloadListener1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    public ArrayList<Banner> getBanners() {
        if (mBanners == null) mBanners = new ArrayList<Banner>();
        return mBanners;
    }


    public ArrayList<Price> getSupermarketHot() {
        if (mSupermarketHot == null) mSupermarketHot = new ArrayList<Price>();
        return mSupermarketHot;
    }

    /**
     * Scope list kept between screens; setTempScopes stores the caller's list itself rather than a
     * copy, so the caller's later changes show through getTempScopes.
     */
    private ArrayList<Scope> mTempScopes;

    public ArrayList<Scope> getTempScopes() {
        if (mTempScopes == null) {
            mTempScopes = new ArrayList<Scope>();
        }
        return mTempScopes;
    }

    /**
     * A null argument becomes a fresh empty list, so getTempScopes never returns null.
     */
    public void setTempScopes(ArrayList<Scope> mTempScopes) {
        if (mTempScopes == null) {
            this.mTempScopes = new ArrayList<Scope>();
        } else {
            this.mTempScopes = mTempScopes;
        }
    }

    /**
     * Returns null until setTempTechPrices receives a non-null list, and null again after
     * setTempTechPrices(null).
     */
    public ArrayList<Price> getTempTechPrices() {
        return mTempTechPrices;
    }

    /**
     * Copies the given prices into the held list, reusing it after clear, so later changes to the
     * caller's list do not affect it, unlike setTempScopes. Because the same list object is
     * reused, a list obtained earlier from getTempTechPrices shows the new contents.
     */
    public void setTempTechPrices(ArrayList<Price> mTempPrices) { /* 技师价格 */
        if (mTempPrices == null) {
            mTempTechPrices = null;
            return;
        }
        if (this.mTempTechPrices == null) {
            this.mTempTechPrices = new ArrayList<Price>();
        } else {
            this.mTempTechPrices.clear();
        }
        this.mTempTechPrices.addAll(mTempPrices);
    }

    /**
     * Created lazily by getServicesForSearch and shared by reference with every caller.
     */
    private ArrayList<Service1> mServiceListForSearch;

    /**
     * Searches service items by text, 20 per page, near the current community. The userId
     * parameter is always sent, with an empty value when nobody is signed in. sort is appended
     * raw, so callers must pass it already starting with & and URL-safe.
     */
    public void loadServicesItemForSearch(String search, int start, String sort, MyDownloadListener myDownloadListener) {
        CommunityManager cm = CommunityManager.getInstance(mContext);
        SupermarketInfo supermarketInfo = cm.getSupermarketInfo();
        Community community = supermarketInfo.getCommunity();
        String userId = "";
        UserManager userManager = UserManager.getInstance(mContext);
        User user = userManager.getUser();
        if (user != null) {
            userId = user.getUserId();
        }
        // city is read before the try, but both encode calls are inside it, where every exception,
        // including a null search text or city, is caught and printed, so the listener then gets
        // no callback.
        String city = community.getCity();
        String deviceId = DaowayApplication.getDevicesId();
        try {
            StringBuilder builder = new StringBuilder();
            builder.append(DaowayApplication.BASE_URL);
            builder.append("/daoway/rest/service_items/search?");
            builder.append("start=");
            builder.append(start);
            builder.append("&size=");
            builder.append(20);
            builder.append("&lot=");
            builder.append(community.getLot());
            builder.append("&lat=");
            builder.append(community.getLat());
            builder.append("&userId=");
            builder.append(userId);
            builder.append("&text=");
            builder.append(URLEncoder.encode(search, "UTF-8"));
            builder.append("&imei=");
            builder.append(deviceId);
            builder.append("&manualCity=");
            builder.append(URLEncoder.encode(city, "UTF-8"));

            if (!TextUtils.isEmpty(sort)) {
                builder.append(sort);
            }
            DownloadTask dt = new DownloadTask();
            dt.mUrl = builder.toString(); /* 请求的地址 */
            dt.mIsSimple = true;
            dt.mTag = "loadServicesItemForSearch";
            // The id carries the search text but not start, so all pages of one search share an
            // id.
            dt.mId = "loadServicesItemForSearch" + search;
            DownloadCenter.getInstance(mContext).start(dt, myDownloadListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void loadGoodsForSearch(String search, int start, String sort, boolean isAsc, boolean isShowItems,
                                   MyDownloadListener myDownloadListener) {
        // Without a supermarket id no request is made: onSuccess is called at once on the caller's
        // thread with an object whose data is an empty array, so callers that read data get zero
        // goods.
        String supermarketId = CommunityManager.getInstance(mContext).getSupermarketInfo().getId();
        if (TextUtils.isEmpty(supermarketId)) {
            JSONObject json = new JSONObject();
            JSONArray dataArr = new JSONArray();
            try {
                json.put("data", dataArr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            myDownloadListener.onSuccess(json);
            return;
        }
        CommunityManager cm = CommunityManager.getInstance(mContext);
        SupermarketInfo supermarketInfo = cm.getSupermarketInfo();
        Community community = supermarketInfo.getCommunity();
        String userId = "";
        UserManager userManager = UserManager.getInstance(mContext);
        User user = userManager.getUser();
        if (user != null) {
            userId = user.getUserId();
        }

        String deviceId = DaowayApplication.getDevicesId();
        try {
            StringBuilder builder = new StringBuilder();

            builder.append(DaowayApplication.BASE_URL);
            builder.append("/daoway/rest/service/");
            builder.append(supermarketId);
            builder.append("/getGoods");
            // The search text comes first and is encoded; userId follows only when non-empty.
            builder.append("?searchStr=");

            builder.append(URLEncoder.encode(search, "UTF-8"));
            if (!TextUtils.isEmpty(userId)) {
                builder.append("&userId=");
                builder.append(userId);
            }
            builder.append("&start=");
            builder.append(start);
            builder.append("&size=");
            builder.append(20);
            builder.append("&lot=");
            builder.append(community.getLot());
            builder.append("&lat=");
            builder.append(community.getLat());

            builder.append("&imei=");
            builder.append(deviceId);
            // sort_by carries the field as given, and a null sort appends the text null; sort
            // carries the direction. Example: sort price with isAsc false gives
            // &sort_by=price&sort=desc.
            builder.append("&sort_by=");
            builder.append(sort);

            builder.append("&sort=");
            if (isAsc) {
                builder.append("asc");
            } else {
                builder.append("desc");
            }
            // isShowItems adds isHot=true; when false the parameter is left off rather than sent
            // as false.
            if (isShowItems) {
                builder.append("&isHot=true");
            }

            DownloadTask task = new DownloadTask();
            task.mUrl = builder.toString();
            task.mIsSimple = true;
            task.mTag = "loadserviceforsearch";
            // The id is the tag plus start, so start 40 gives loadserviceforsearch40.
            task.mId = task.mTag + start;
            DownloadCenter.getInstance(mContext).start(task, myDownloadListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public ArrayList<Service1> getServicesForSearch() { /* 获取搜索的服务列表 */
        if (mServiceListForSearch == null) {
            mServiceListForSearch = new ArrayList<Service1>();
        }
        return mServiceListForSearch;
    }

    public void loadServicesForSearchCategory(
            int start,
            String category,
            String subCategory,
            MyDownloadListener myDownloadListener) {

        // Lists services for a category, 50 per page. Any failure while building, including a null
        // community or city, is reported through onFail with an empty message instead of being
        // thrown.
        String deviceId = DaowayApplication.getDevicesId();
        try {
            CommunityManager cm = CommunityManager.getInstance(mContext);
            SupermarketInfo supermarketInfo = cm.getSupermarketInfo();
            Community community = supermarketInfo.getCommunity();

            StringBuilder builder = new StringBuilder();
            builder.append(DaowayApplication.BASE_URL);
            builder.append("/daoway/rest/services/filter");
            builder.append("?start=");
            builder.append(start);
            builder.append("&size=");
            builder.append(50);
            builder.append("&lot=");
            builder.append(community.getLot());
            builder.append("&lat=");
            builder.append(community.getLat());
            builder.append("&category=");
            builder.append(category);
            // The subcategory becomes tags only when it is non-empty and not the literal 全部, which
            // is treated like no subcategory.
            if (!TextUtils.isEmpty(subCategory) && !TextUtils.equals("全部", subCategory)) {
                builder.append("&tags=");
                builder.append(URLEncoder.encode(subCategory, "UTF-8"));
            }
            builder.append("&manualCity=");
            builder.append(URLEncoder.encode(community.getCity(), "UTF-8"));
            builder.append("&imei=");
            builder.append(deviceId);
            builder.append("&includeNotInScope=true");

            UserManager userManager = UserManager.getInstance(mContext);
            User user = userManager.getUser();
            if (user != null) {
                builder.append("&userId=");
                builder.append(user.getUserId());
            }
            DownloadTask task = new DownloadTask();
            task.mUrl = builder.toString();
            task.mIsSimple = true;
            task.mTag = "loadserviceforcategory";
            // The id joins category and subCategory, so category c1 with a null subcategory gives
            // loadserviceforcategoryc1null.
            task.mId = "loadserviceforcategory" + category + subCategory;
            task.cookieStatus = 2;
            task.cookiePath = "linjiacookie";
            DownloadCenter.getInstance(mContext).start(task, myDownloadListener);

        } catch (Exception e) {
            myDownloadListener.onFail("");
        }

    }

    /**
     * Item-level counterpart of the service filter above: 20 per page, always isMain=1, and the
     * subcategory goes out as tag rather than tags.
     */
    public void loadServiceItemsForCategory(int start, String category,
                                            String subcategory, String orderBy,
                                            MyDownloadListener myDownloadListener) {
        CommunityManager cm = CommunityManager.getInstance(mContext);
        SupermarketInfo supermarketInfo = cm.getSupermarketInfo();
        Community community = supermarketInfo.getCommunity();
        String deviceId = DaowayApplication.getDevicesId();
        StringBuilder builder = new StringBuilder();
        builder.append(DaowayApplication.BASE_URL);
        builder.append("/daoway/rest/service_items/filter");
        builder.append("?start=");
        builder.append(start);
        builder.append("&size=");
        builder.append(20);
        builder.append("&lot=");
        builder.append(community.getLot());
        builder.append("&lat=");
        builder.append(community.getLat());
        builder.append("&isMain=1");
        builder.append("&imei=");
        builder.append(deviceId);
        builder.append("&category=");
        builder.append(category);
        UserManager userManager = UserManager.getInstance(mContext);
        User user = userManager.getUser();
        if (user != null) {
            builder.append("&userId=");
            builder.append(user.getUserId());
        }
        // Only the subcategory, city and orderBy steps are inside the try; if one throws, the
        // error is printed and the request still goes out with whatever was appended before it.
        try {
            if (!TextUtils.isEmpty(subcategory)
                    && !"全部".equals(subcategory)) {
                builder.append("&tag=");
                builder.append(URLEncoder.encode(subcategory, "UTF-8"));
            }
            String city = CommunityManager.getInstance(mContext)
                    .getSupermarketInfo().getCommunity().getCity();
            builder.append("&manualCity=");
            builder.append(URLEncoder.encode(city, "UTF-8"));
            // orderBy is appended raw, so it must carry its own leading & and be URL-safe already.
            if (!TextUtils.isEmpty(orderBy)) {
                builder.append(orderBy);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        DownloadTask task = new DownloadTask();
        task.mUrl = builder.toString();
        task.mIsSimple = true;
        task.mTag = "loadServiceItemsForCategory";
        task.mId = "loadServiceItemsForCategory" + category + subcategory;
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        DownloadCenter.getInstance(mContext).start(task, myDownloadListener);

    }

    /**
     * Created lazily and shared by reference, in the same way as getBanners.
     */
    public ArrayList<HomePromotion> getHomePromotions() {
        if (mHomePromotions == null) mHomePromotions = new ArrayList<HomePromotion>();
        return mHomePromotions;
    }

    /**
     * Created lazily by getServicesForCoupons and shared by reference.
     */
    private ArrayList<Service1> mServiceListForCoupons;

    public ArrayList<Service1> getServicesForCoupons() {
        if (mServiceListForCoupons == null) mServiceListForCoupons = new ArrayList<Service1>();
        return mServiceListForCoupons;
    }

    /**
     * Fetches hot search words for the community. onReturnOk reads the data array as strings and
     * passes them to setHotKey, which updates the cached list and writes it to DB; onParseOver
     * then broadcasts ACTION_SERVICES_FOR_SEARCH_HOT_KEY_LOAD_OVER.
     */
    public void loadServicesForSearchHotKey() {
        MyDownloadListener1 downloadListener = new MyDownloadListener1(
                ACTION_SERVICES_FOR_SEARCH_HOT_KEY_LOAD_OVER) {

            @Override
            public void onReturnOk(JSONObject json, Intent intent)
                    throws Exception {
                JSONArray arr = json.getJSONArray("data");
                ArrayList<String> keyWords = new ArrayList<String>();
                for (int i = 0; i < arr.length(); i++) {
                    keyWords.add(arr.getString(i));
                }
                setHotKey(keyWords);
            }

            @Override
            public void onParseOver(Intent returnIntent) {
                mContext.sendBroadcast(returnIntent);
            }
        };

        CommunityManager cm = CommunityManager.getInstance(mContext);
        SupermarketInfo supermarketInfo = cm.getSupermarketInfo();
        Community community = supermarketInfo.getCommunity();
        StringBuilder builder = new StringBuilder();
        builder.append(DaowayApplication.BASE_URL);
        builder.append("/daoway/rest/services/hot_search");
        UserManager userManager = UserManager.getInstance(mContext);
        User user = userManager.getUser();
        // If encoding fails, the error is printed and the request still starts with the parameters
        // appended before the failure.
        try {
            builder.append("?lot=");
            builder.append(community.getLot());
            builder.append("&lat=");
            builder.append(community.getLat());
            builder.append("&manualCity=");
            builder.append(URLEncoder.encode(community.getCity(), "UTF-8"));
            if (user != null) {
                builder.append("&userId=");
                builder.append(user.getUserId());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DownloadTask task = new DownloadTask();
        task.mUrl = builder.toString();
        task.mIsSimple = true;
        task.mTag = "loadserviceforsearchhotkey";
        // Tag and id are the same fixed string, so every hot-key request uses one id.
        task.mId = task.mTag;
        DownloadCenter.getInstance(mContext).start(task, downloadListener);
    }

    /**
     * Fetches completion words for the typed text. cancel is called with this tag before start, so
     * the download center is asked to drop the previous request with this tag before the new one
     * is issued.
     */
    public void loadSearchAutoCompleteWords(String sm,
                                            MyDownloadListener myDownloadListener) {
        try {
            String baseUrl = DaowayApplication.BASE_URL;
            sm = URLEncoder.encode(sm, "UTF-8");
            DownloadTask task = new DownloadTask();
            String url = baseUrl
                    + "/daoway/rest/services/auto_complete_words?word=" + sm;
            task.mUrl = url;
            task.mIsSimple = true;
            task.mTag = "loadSmForSearchHotKey";
            task.mId = task.mTag;
            DownloadCenter.getInstance(mContext).cancel(task.mTag);
            DownloadCenter.getInstance(mContext).start(task, myDownloadListener);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The id goes straight into the path, unencoded; no location, user or cookie settings are
     * sent.
     */
    public void loadSearchPriceTags(String id,
                                    MyDownloadListener myDownloadListener) {// 获取价格相关，以及一些标签组，搜索时
        String baseUrl = DaowayApplication.BASE_URL;
        DownloadTask task = new DownloadTask();
        String url = baseUrl + "/daoway/rest/service/get_price_tags/" + id;
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "loadSearchPriceTags";
        task.mId = task.mTag;
        DownloadCenter.getInstance(mContext).start(task, myDownloadListener);
    }

    /**
     * page is the start offset and getServicesForCouponNo the page size: page 0 and size 10 give
     * ?start=0&size=10, followed by lot, lat and the encoded city. Any exception while building,
     * such as a missing community, ends in onFail with a fixed message and no request.
     */
    public void loadServicesForCoupon(int page, int getServicesForCouponNo,
                                      String id, MyDownloadListener myDownloadListener) {
        try {
            CommunityManager communityManager = CommunityManager
                    .getInstance(mContext);
            SupermarketInfo supermarketInfo = communityManager
                    .getSupermarketInfo();
            Community community = supermarketInfo.getCommunity();
            String baseUrl = DaowayApplication.BASE_URL;
            String city = community.getCity();
            city = URLEncoder.encode(city, "UTF-8");
            DownloadTask task = new DownloadTask();
            String url = baseUrl + "/daoway/rest/coupon/" + id
                    + "/applys?start=" + page + "&size="
                    + getServicesForCouponNo + "&lot=" + community.getLot()
                    + "&lat=" + community.getLat() + "&manualCity=" + city;
            task.mUrl = url;
            task.mIsSimple = true;
            task.mTag = "loadserviceforsearchhotkey";
            task.mId = task.mTag;
            DownloadCenter.getInstance(mContext).start(task, myDownloadListener);

        } catch (Exception e) {
            myDownloadListener.onFail("访问失败");
        }

    }

    /**
     * 热门关键字
     *
     * @return
     */
    public ArrayList<String> getHotKey() {
        // Reads DB only while the cached list is null; once loaded or set, this returns the cached
        // list without reading DB again.
        if (mHotKey == null) mHotKey = DB.loadSearchHotKey(mContext);
        return mHotKey;
    }

    /**
     * A null argument is ignored and the current words stay. Otherwise the words are copied into
     * the cached list, reused after clear so lists obtained from getHotKey stay current, and then
     * saved to DB. The parameter shadows the field of the same name, so the save call writes the
     * words that were passed in.
     */
    public void setHotKey(ArrayList<String> mHotKey) { /* 设置热门关键字 */
        if (mHotKey == null) return;
        if (this.mHotKey == null) {
            this.mHotKey = new ArrayList<String>();
        } else {
            this.mHotKey.clear();
        }
        this.mHotKey.addAll(mHotKey);
        DB.saveSearchHotKey(mContext, mHotKey);
    }

    /**
     * Loaded once from DB; the returned list is the cached one, so changes made to it are seen by
     * later callers.
     */
    public ArrayList<String> getHistorySearchKeys() {// 获取搜索关键字
        if (mHistorySearchKeys == null) mHistorySearchKeys = DB
                .loadSearchKey(mContext);
        return mHistorySearchKeys;
    }

    /**
     * Clears the cached list in place, so lists already handed out become empty too, and removes
     * the stored keys; if the list was never loaded, only DB is cleared.
     */
    public void clearHistorySearchKeys() { /* 清除搜索的记录 */
        if (mHistorySearchKeys != null) mHistorySearchKeys.clear();
        DB.clearSearchKey(mContext);
    }

    /**
     * Null or empty keys are dropped. The update runs on a new thread so the DB write stays off
     * the caller's thread.
     */
    public void addHistorySearchKey(final String key) {
        if (TextUtils.isEmpty(key)) return;
        // 开启线程进行本地存储
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The key is moved to the front, being removed first if present, so it never
                // appears twice. Example: with 20 keys and a new key k, k goes to index 0, the
                // list grows to 21, and remove(20) drops the oldest entry.
                ArrayList<String> keys = getHistorySearchKeys();
                if (keys.contains(key)) {
                    keys.remove(key);
                }
                keys.add(0, key);
                if (keys.size() > 20) {
                    keys.remove(20);
                }
                DB.saveSearchKey(mContext, keys);
            }
        }).start();
    }

    /**
     * The overloads fill defaults in turn, no referer, then basicOnly false, then groupPrice
     * false, all ending in the five-argument loadServiceInfo.
     */
    public void loadServiceInfo(String id,
                                MyDownloadListener myDownloadListener) {
        loadServiceInfo(id, null, myDownloadListener);

    }

    public void loadServiceInfo(String id, String referer,
                                MyDownloadListener myDownloadListener) {
        loadServiceInfo(id, referer, false, myDownloadListener);
    }

    public void loadServiceInfo(String id, String referer, boolean basicOnly,
                                MyDownloadListener myDownloadListener) {
        loadServiceInfo(id, referer, basicOnly, false, myDownloadListener);

    }

    /**
     * 获得服务信息
     *
     * @param serviceId          服务id
     * @param referer            来源，为空时不提交
     * @param basicOnly          是否只请求基础数据
     * @param groupPrice         是否为预览
     * @param myDownloadListener 请求回调
     */
    public void loadServiceInfo(String serviceId, String referer,
                                boolean basicOnly, boolean groupPrice,
                                MyDownloadListener myDownloadListener) {


        // Requests one service's details with the user id, community coordinates and device id,
        // and always byGroup=1. The userId parameter is always sent, empty when signed out.
        // Example: service 9, user u1, basicOnly true, groupPrice false and referer r give
        // /service/9?userId=u1&lot=...&lat=...&imei=...&byGroup=1&basicOnly=true&referer=r.
        CommunityManager communityManager = CommunityManager.getInstance(mContext);
        SupermarketInfo supermarketInfo = communityManager.getSupermarketInfo();
        Community community = supermarketInfo.getCommunity(); /* 获取社区的信息 */
        UserManager userManager = UserManager.getInstance(mContext);
        User user = userManager.getUser(); /* 获取用户的对象*/
        String userId = "";
        if (user != null) {
            userId = user.getUserId(); /* 获取用户的id */
        }

        String deviceId = DaowayApplication.getDevicesId();
        StringBuilder builder = new StringBuilder();
        builder.append(DaowayApplication.BASE_URL);
        builder.append("/daoway/rest/service/");
        builder.append(serviceId);
        builder.append("?userId=");
        builder.append(userId); /* userID */
        builder.append("&lot=");
        builder.append(community.getLot()); /* 经度*/
        builder.append("&lat=");
        builder.append(community.getLat()); /* 纬度*/
        builder.append("&imei=");
        builder.append(deviceId); /* 手机序列号*/
        builder.append("&byGroup=1");
        if (basicOnly) {
            builder.append("&basicOnly=true"); /* 只是基本的信息 */
        }
        // groupPrice maps to preview=true; the referer is appended unencoded and only when
        // non-empty.
        if (groupPrice) {
            builder.append("&preview=true");
        }
        if (!TextUtils.isEmpty(referer)) {
            builder.append("&referer=");
            builder.append(referer); /* 引用 */
        }
        DownloadTask task = new DownloadTask();
        task.mUrl = builder.toString();
        task.mIsSimple = true;
        task.mTag = "loadserviceinfo";
        task.mId = "loadserviceinfo" + serviceId;
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        DownloadCenter.getInstance(mContext).start(task, myDownloadListener);
    }

    /**
     * 获取系统服务的信息（含电话）
     *
     * @param id
     * @param myDownloadListener
     */
    public void loadSystemServicePhone(String id,
                                       MyDownloadListener myDownloadListener) {

        // Uses the same service path as loadServiceInfo but sends only userId and coordinates,
        // with no device id, byGroup, basicOnly or preview flags, and its own tag.
        CommunityManager communityManager = CommunityManager.getInstance(mContext);
        SupermarketInfo supermarketInfo = communityManager.getSupermarketInfo();
        Community community = supermarketInfo.getCommunity();
        UserManager userManager = UserManager.getInstance(mContext);
        User user = userManager.getUser();
        String userId = "";
        if (user != null) {
            userId = user.getUserId();
        }
        String url = DaowayApplication.BASE_URL + "/daoway/rest/service/" + id + "?userId=" + userId + "&lot="
                + community.getLot() + "&lat=" + community.getLat();/* 服务器地址 */
        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "loadSystemServicePhone";
        task.mId = task.mTag + id;
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        DownloadCenter.getInstance(mContext).start(task, myDownloadListener);

    }

    /**
     * 获取服务的问候语
     *
     * @param id
     * @param myDownloadListener
     */
    public void loadServiceGreeting(String id,
                                    MyDownloadListener myDownloadListener) {
        // Greeting path for a service id; no user or location parameters are sent, while cookies
        // are, with status 2.
        String url = DaowayApplication.BASE_URL + "/daoway/rest/service/" + id + "/greeting";
        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "loadServiceGreeting";
        task.mId = task.mTag + id;
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        DownloadCenter.getInstance(mContext).start(task, myDownloadListener);
    }

    public void setCurrentServiceId(String id) { /* 设置当前的id */
        this.mCurrServiceId = id;
    }

    /**
     * Never returns null: an unset id is stored as an empty string on the first read.
     */
    public String getCurrentServiceId() { /* 获取当前服务的id */
        if (mCurrServiceId == null)
            mCurrServiceId = "";
        return mCurrServiceId;
    }

    /**
     * Adds a service to the user's favorites with a POST whose parameters are all in the URL.
     * onReturnOk leaves the reply unread; onParseOver puts the service id under id and broadcasts
     * ACTION_ADD_COLLECTION_OVER, so receivers can tell which service changed.
     */
    public void loadAddCollectionServices(final String idAll) {

        MyDownloadListener1 myDownloadListener = new MyDownloadListener1(ACTION_ADD_COLLECTION_OVER) {

            @Override
            public void onReturnOk(JSONObject json, Intent returnIntent) throws Exception {
            }

            @Override
            public void onParseOver(Intent returnIntent) {
                returnIntent.putExtra("id", idAll);
                mContext.sendBroadcast(returnIntent);
            }
        };

        UserManager userManager = UserManager.getInstance(mContext);
        User user = userManager.getUser();
        // Without a signed-in user, userId is sent empty rather than stopping the request.
        String userId = "";
        if (user != null) {
            userId = user.getUserId();

        }
        String url = DaowayApplication.BASE_URL + "/daoway/rest/favorites" + "?userId=" + userId + "&serviceId=" + idAll;
        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "addCollectionServices";
        task.mId = task.mTag + idAll;
        task.isPost = true;
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        DownloadCenter.getInstance(mContext).start(task, myDownloadListener);
    }

    /**
     * Uses the same URL as the add call but sends it with requestMethod DELETE instead of isPost;
     * the broadcast uses ACTION_DEL_COLLECTION_OVER with the same id extra.
     */
    public void loadDelCollectionServices(final String idAll) {
        MyDownloadListener1 downloadListener = new MyDownloadListener1(ACTION_DEL_COLLECTION_OVER) {

            @Override
            public void onReturnOk(JSONObject json, Intent returnIntent)
                    throws Exception {

            }

            @Override
            public void onParseOver(Intent returnIntent) {
                returnIntent.putExtra("id", idAll);
                mContext.sendBroadcast(returnIntent);
            }
        };
        UserManager userManager = UserManager.getInstance(mContext);
        User user = userManager.getUser();
        String userId = "";
        if (user != null) {
            userId = user.getUserId();

        }
        String url = DaowayApplication.BASE_URL + "/daoway/rest/favorites"
                + "?userId=" + userId + "&serviceId=" + idAll;
        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "delCollectionServices";
        task.mId = task.mTag + idAll;
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        task.requestMethod = "DELETE";
        DownloadCenter.getInstance(mContext).start(task, downloadListener);
    }

    /**
     * Variant that reports to the caller's listener instead of broadcasting; its URL, tag and id
     * match the broadcasting variant.
     */
    public void loadDelCollectionServices(String idAll,
                                          MyDownloadListener downloadListener) {
        UserManager userManager = UserManager.getInstance(mContext);
        User user = userManager.getUser();
        String userId = "";
        if (user != null) {
            userId = user.getUserId();
        }
        String url = DaowayApplication.BASE_URL + "/daoway/rest/favorites" + "?userId=" + userId + "&serviceId=" + idAll;
        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "delCollectionServices";
        task.mId = task.mTag + idAll;

        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        task.requestMethod = "DELETE";
        DownloadCenter.getInstance(mContext).start(task, downloadListener);
    }

    /**
     * Requires a signed-in user: without one the listener gets onFail with a fixed message and
     * nothing is sent.
     */
    public void loadDelCollectionPrices(String priceId,
                                        MyDownloadListener myDownloadListener) {
        UserManager userManager = UserManager.getInstance(mContext);
        User user = userManager.getUser();
        if (user == null) {
            myDownloadListener.onFail("请重新登录");
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(DaowayApplication.BASE_URL);
        builder.append("/daoway/rest/favorites/price");
        builder.append("?priceId=");
        builder.append(priceId);
        if (user != null) {
            builder.append("&userId=");
            builder.append(user.getUserId());
        }
        DownloadTask task = new DownloadTask();
        task.mUrl = builder.toString();
        task.mIsSimple = true;
        task.mTag = "loadDelCollectionPrices";
        task.mId = task.mTag + priceId;
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        task.requestMethod = "DELETE";
        DownloadCenter.getInstance(mContext).start(task, myDownloadListener);
    }

    /**
     * The user id goes into the path. The location query is added only with a community, so
     * without one the URL has no query string at all.
     */
    public void loadCollectionServices(
            MyDownloadListener myDownloadListener) {
        UserManager userManager = UserManager.getInstance(mContext);
        User user = userManager.getUser();
        if (user == null) {
            myDownloadListener.onFail("");
            return;
        }
        CommunityManager communityManager = CommunityManager.getInstance(mContext);
        SupermarketInfo supermarketInfo = communityManager.getSupermarketInfo();
        Community community = supermarketInfo.getCommunity();

        StringBuilder builder = new StringBuilder();
        builder.append(DaowayApplication.BASE_URL);
        builder.append("/daoway/rest/favorites/byuser/");
        builder.append(user.getUserId());
        if (community != null) {
            builder.append("?lat=");
            builder.append(community.getLat());
            builder.append("&lot=");
            builder.append(community.getLot()); /* 经度和纬度*/
            try {
                builder.append("&manualCity=");
                builder.append(URLEncoder.encode(community.getCity(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        DownloadTask task = new DownloadTask();
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        task.mUrl = builder.toString(); /* 请求收藏的服务 */
        task.mIsSimple = true;
        task.mTag = "loadCollectionServices";
        task.mId = task.mTag;
        DownloadCenter.getInstance(mContext).start(task, myDownloadListener);
    }

    /**
     * Price favorites for the signed-in user, built like loadCollectionServices but with a fixed
     * message in onFail when nobody is signed in.
     */
    public void loadCollectionPrices(
            MyDownloadListener myDownloadListener) {
        UserManager userManager = UserManager.getInstance(mContext);
        User user = userManager.getUser();
        if (user == null) {
            myDownloadListener.onFail("请重新登录");
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(DaowayApplication.BASE_URL);
        builder.append("/daoway/rest/favorites/byuser/price/");
        builder.append(user.getUserId()); /* 获取用户的id 再获取服务列表 */
        CommunityManager communityManager = CommunityManager
                .getInstance(mContext);
        SupermarketInfo supermarketInfo = communityManager
                .getSupermarketInfo();
        Community community = supermarketInfo.getCommunity();

        if (community != null) {
            builder.append("?lat=");
            builder.append(community.getLat());
            builder.append("&lot=");
            builder.append(community.getLot()); /* 经度 和纬度 */
            try {
                builder.append("&manualCity=");
                builder.append(URLEncoder.encode(community.getCity(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }


        DownloadTask task = new DownloadTask();
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        task.mUrl = builder.toString(); /* 请求收藏的价格 */
        task.mIsSimple = true;
        task.mTag = "loadCollectionPrices";
        task.mId = task.mTag;
        DownloadCenter.getInstance(mContext).start(task, myDownloadListener); /* 开始请求数据 */
    }

    /**
     * Technician favorites. A non-null city is sent twice, as manualCity and as city, and a null
     * city drops both instead of reaching the encoder.
     */
    public void loadCollectionTechs(
            MyDownloadListener myDownloadListener) {
        UserManager userManager = UserManager.getInstance(mContext);
        User user = userManager.getUser();
        if (user == null) {
            myDownloadListener.onFail("请重新登录");
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(DaowayApplication.BASE_URL);
        builder.append("/daoway/rest/favorites/technician/");
        builder.append(user.getUserId());
        CommunityManager communityManager = CommunityManager.getInstance(mContext);
        SupermarketInfo supermarketInfo = communityManager.getSupermarketInfo();
        Community community = supermarketInfo.getCommunity();

        if (community != null) {
            builder.append("?lat=");
            builder.append(community.getLat());
            builder.append("&lot=");
            builder.append(community.getLot()); /* 经度 纬度 */
            try {
                if (community.getCity() != null) {
                    builder.append("&manualCity=");
                    builder.append(URLEncoder.encode(community.getCity(),
                            "UTF-8"));
                    builder.append("&city=");
                    builder.append(URLEncoder.encode(community.getCity(),
                            "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        DownloadTask task = new DownloadTask();
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        task.mUrl = builder.toString(); /* 请求收藏的技师 */
        task.mIsSimple = true;
        task.mTag = "loadCollectionPrices";
        task.mId = task.mTag;
        DownloadCenter.getInstance(mContext).start(task, myDownloadListener);
    }

    /**
     * Created lazily by getFavorites and shared by reference.
     */
    private ArrayList<Favorite> mFavorites;

    public ArrayList<Favorite> getFavorites() {
        if (mFavorites == null) {
            mFavorites = new ArrayList<Favorite>();
        }
        return mFavorites;
    }

    /**
     * Home promotion request keyed by city. A missing community leaves the city empty, and market
     * is true only when the supermarket has a non-empty id. Example: with an id present the query
     * is ?city=<encoded>&market=true&version=v2&serviceMinLimit=4&type=all&marketMinLimit=2.
     */
    public void loadHomePromotions(MyDownloadListener myDownloadListener) {
        try {
            SupermarketInfo superMarketInformation = CommunityManager
                    .getInstance(mContext).getSupermarketInfo();
            Community communityInformation = superMarketInformation
                    .getCommunity(); /* 获得了社区的信息 */
            String city = "";

            if (communityInformation != null) {
                city = communityInformation.getCity();
            }
            String city1 = city;

            boolean showMarket = !TextUtils.isEmpty(superMarketInformation
                    .getId()); /* 是否有超市 */
            String url = DaowayApplication.BASE_URL + "/daoway/rest/indexEvent/all"
                    + "?city=" + URLEncoder.encode(city1, "UTF-8") + "&market="
                    + showMarket + "&version=v2&serviceMinLimit=4&type=all&marketMinLimit=2";
            DownloadTask task = new DownloadTask();
            task.cookieStatus = 2;
            task.cookiePath = "linjiacookie";
            task.mUrl = url;
            task.mIsSimple = true;
            task.mTag = "loadHomePromotions";
            // The id includes the unencoded city, so each city gets its own request id.
            task.mId = task.mTag + city1;
            DownloadCenter.getInstance(mContext).start(task, myDownloadListener);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Banners for the android platform, filtered by city and, when a community exists, by its id.
     * A null community sends an empty city and no community_id.
     */
    public void loadBannerList(MyDownloadListener myDownloadListener) { /* banner请求 */

        CommunityManager communityManager = CommunityManager
                .getInstance(mContext);
        SupermarketInfo supermarketInfo = communityManager.getSupermarketInfo();
        Community community = supermarketInfo.getCommunity();

        String communitySuffix = "";
        if (community != null) {
            communitySuffix = "&community_id=" + community.getId();
        }

        try {

            String url = DaowayApplication.BASE_URL
                    + "/daoway/rest/config/banners?platform=android"
                    + "&city="
                    + URLEncoder.encode(community == null ? "" : community.getCity(), "UTF-8")
                    + communitySuffix;

            DownloadTask task = new DownloadTask(); /* 下载任务对象*/
            task.mUrl = url; /* 网址*/
            task.mIsSimple = true; /* 简单请求 */
            task.mTag = "loadgeneralconfig";
            // The id reuses the community suffix: community c1 gives
            // loadgeneralconfig&community_id=c1, and no community gives just the tag.
            task.mId = task.mTag + communitySuffix;
            task.cookieStatus = 2;
            task.cookiePath = "linjiacookie";

            DownloadCenter.getInstance(mContext).start(task, myDownloadListener);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * 加载分类条目
     *
     * @param catId
     * @param listener
     */
    public void loadCategoryTab(String catId, MyDownloadListener listener) {
        // catId is the path segment after /service/, and the request has no query string.
        String url = DaowayApplication.BASE_URL
                + "/daoway/rest/service/" + catId + "/getCat";
        DownloadTask task = new DownloadTask();
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "loadCategoryTab";
        task.mId = task.mTag + catId;
        DownloadCenter.getInstance(mContext).start(task, listener);
    }

    /**
     * Builds the query from optional parts, choosing ? or & by whether the builder already holds a
     * ?. Example: no community, user u1 and referer r give /service/full/7?userId=u1&referer=r;
     * with a community it starts ?lat=...&lot=...&manualCity=..., then userId and referer follow
     * with &. With none of the three, no query is sent.
     */
    public void loadServicePriceInfo(String id, String referer, MyDownloadListener listener) {
        StringBuilder builder = new StringBuilder();
        // 价格信息
        builder.append(DaowayApplication.BASE_URL);
        builder.append("/daoway/rest/service/full/");
        builder.append(id);
        CommunityManager communityManager = CommunityManager.getInstance(mContext);
        SupermarketInfo supermarketInfo = communityManager.getSupermarketInfo();
        Community community = supermarketInfo.getCommunity();
        if (community != null) {
            builder.append("?lat=");
            builder.append(community.getLat());
            builder.append("&lot=");
            builder.append(community.getLot());
            try {
                builder.append("&manualCity=");
                builder.append(URLEncoder.encode(community.getCity(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        UserManager userManager = UserManager.getInstance(mContext);
        User user = userManager.getUser();
        if (user != null) {
            if (builder.toString().contains("?")) {
                builder.append("&");
            } else {
                builder.append("?");
            }
            builder.append("userId=");
            builder.append(user.getUserId());
        }
        if (!TextUtils.isEmpty(referer)) {
            if (builder.toString().contains("?")) {
                builder.append("&");
            } else {
                builder.append("?");
            }
            builder.append("referer=");
            builder.append(referer);
        }
        DownloadTask task = new DownloadTask();
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        task.mUrl = builder.toString();
        task.mIsSimple = true;
        task.mTag = "loadPriceInfo";
        task.mId = task.mTag + id;
        DownloadCenter.getInstance(mContext).start(task, listener);
    }

    /**
     * Related prices for a price id in the current city. The community and its city must be
     * non-null, since only the two listed exception types are caught.
     */
    public void loadRelatedRecommendList(String id, MyDownloadListener listener) {
        try {
            CommunityManager communityManager = CommunityManager
                    .getInstance(mContext);
            SupermarketInfo information = communityManager
                    .getSupermarketInfo();
            Community community = information.getCommunity();
            String city = community.getCity();
            String url = DaowayApplication.BASE_URL
                    + "/daoway/rest/servicePrice/" + id + "/related?city="
                    + URLEncoder.encode(city, "UTF-8");
            DownloadTask task = new DownloadTask();
            task.cookieStatus = 2;
            task.cookiePath = "linjiacookie";
            task.mUrl = url;
            task.mIsSimple = true;
            task.mTag = "loadRelatedRecommendList";
            task.mId = task.mTag + id;
            DownloadCenter.getInstance(mContext).start(task, listener);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * userId comes from the caller, not from UserManager, and is sent unencoded in the query.
     */
    public void loadServiceApplyForGet(String userId,
                                       MyDownloadListener myDownloadListener) {
        String url = DaowayApplication.BASE_URL + "/daoway/rest/service_apply?userId=" + userId;
        DownloadTask task = new DownloadTask();
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "loadServiceApplyForGet";
        task.mId = task.mTag + userId;
        DownloadCenter.getInstance(mContext).start(task, myDownloadListener);
    }

    /**
     * Same path sent as a POST, with userId in the form body through RequestParams; both
     * params.setPost and task.isPost are set.
     */
    public void loadServiceApplyForPost(String userId,
                                        MyDownloadListener myDownloadListener) {
        String url = DaowayApplication.BASE_URL
                + "/daoway/rest/service_apply";
        RequestParams params = new RequestParams();
        params.setPost(true);
        params.addBodyParameter("userId", userId);

        DownloadTask task = new DownloadTask();
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        task.mUrl = url;
        task.mIsSimple = true;
        task.isPost = true;
        task.requestParams = params;
        task.mTag = "loadServiceApplyForPost";
        task.mId = task.mTag + userId;
        DownloadCenter.getInstance(mContext).start(task, myDownloadListener);
    }

    /**
     * Asks for bookable times of a service, always with includeBusyFlag=true. Technician and price
     * ids are added whenever they are non-null, even when empty.
     */
    public void loadAppointableTimes(String serviceId, Address address, String priceId,
                                     int counts, String technicianid,
                                     MyDownloadListener myDownloadListener) { /* 可预约时间 */


        StringBuilder builder = new StringBuilder();
        builder.append(DaowayApplication.BASE_URL);
        builder.append("/daoway/rest/service/");
        builder.append(serviceId);
        builder.append("/appointable_times");
        builder.append("?includeBusyFlag=true");
        if (technicianid != null) {
            builder.append("&techId=");
            builder.append(technicianid);
        }
        if (priceId != null) {
            builder.append("&priceId=");
            builder.append(priceId);
        }

        // A count of 0 is sent as 1, and other values, negatives included, pass through unchanged:
        // counts 0 gives &quantity=1 and counts 3 gives &quantity=3.
        if (counts == 0)
            counts = 1;
        builder.append("&quantity=");
        builder.append(counts);

        try {
            // Address details go out only when the city is non-empty, with lot, lat and optional
            // street and house. A null address throws inside this try and is swallowed, so the
            // request then goes out without any address parameters.
            if (!TextUtils.isEmpty(address.getCity())) {
                builder.append("&manualCity=");
                builder.append(URLEncoder.encode(address.getCity(), "UTF-8"));
                builder.append("&lot=");
                builder.append(address.getLot());
                builder.append("&lat=");
                builder.append(address.getLat());
                if (address.getName() != null) {
                    builder.append("&street=");
                    builder.append(URLEncoder.encode(address.getName(), "UTF-8"));
                }
                if (address.getDoorNum() != null) {
                    builder.append("&house=");
                    builder.append(URLEncoder.encode(address.getDoorNum(), "UTF-8"));
                }
            }
        } catch (Exception e) {

        }
        DownloadTask task = new DownloadTask();
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        task.mUrl = builder.toString();
        task.mIsSimple = true;
        task.mTag = "loadAppointableTimes";
        task.mId = task.mTag + serviceId;
        DownloadCenter.getInstance(mContext).start(task, myDownloadListener); /* 加入到下载中心 */

    }

    /**
     * Looks up technicians for a service, price and quantity. The whole build sits in a try whose
     * catch does nothing, so any exception means no request and no callback.
     */
    public void loadAvalibleTechnician(String serviceId, String serviceTime,
                                       Address address, String priceId, int quantity,
                                       String techId, MyDownloadListener myDownloadListener) { /* 查找可用的技师 */
        try {
            StringBuilder builder = new StringBuilder();
            builder.append(DaowayApplication.BASE_URL);
            builder.append("/daoway/rest/technicians/");
            builder.append(serviceId);
            builder.append("/avalible_technician");
            builder.append("?priceId=");
            builder.append(priceId);
            builder.append("&quantity=");
            builder.append(quantity);
            if (!TextUtils.isEmpty(serviceTime)) {
                builder.append("&serviceTime=");
                builder.append(URLEncoder.encode(serviceTime, "UTF-8"));
            }
            if (!TextUtils.isEmpty(address.getCity())) { /* 城市*/
                builder.append("&manualCity=");
                builder.append(URLEncoder.encode(address.getCity(), "UTF-8"));
                // Longitude is sent under both lng and lot, each with the same getLot value.
                builder.append("&lng=");
                builder.append(address.getLot());
                builder.append("&lot=");
                builder.append(address.getLot());
                builder.append("&lat=");
                builder.append(address.getLat());
                // Writes back to the caller's Address: an empty or null addr or door number is
                // replaced with an empty string. The door number is therefore always sent as
                // house, possibly empty, while street is skipped when the name is null.
                if (TextUtils.isEmpty(address.getAddr()))
                    address.setAddr("");
                if (address.getName() != null) {
                    builder.append("&street=");
                    builder.append(URLEncoder.encode(
                            address.getName(),
                            "UTF-8"));
                }
                if (TextUtils.isEmpty(address.getDoorNum()))
                    address.setDoorNum("");
                builder.append("&house=");
                builder.append(URLEncoder.encode(
                        address.getDoorNum(),
                        "UTF-8"));
            }
            if (!TextUtils.isEmpty(techId)) {
                builder.append("&techId=");
                builder.append(techId);
            }
            DownloadTask task = new DownloadTask();
            task.cookieStatus = 2;
            task.cookiePath = "linjiacookie";
            task.mUrl = builder.toString();
            task.mIsSimple = true;
            task.mTag = "loadAppointableTimes";
            task.mId = task.mTag + serviceId;
            DownloadCenter.getInstance(mContext).start(task, myDownloadListener);
        } catch (Exception e) {

        }

    }

    /**
     * Variant that takes prebuilt parameters: extraParams is appended raw after the optional
     * techId, so it must start with & and be encoded already, and null adds nothing.
     */
    public void loadAppointableTimes(String extraParams, String serviceId, String techId,
                                     MyDownloadListener myDownloadListener) {

        try {
            StringBuilder builder = new StringBuilder();
            builder.append(DaowayApplication.BASE_URL);
            builder.append("/daoway/rest/service/");
            builder.append(serviceId);
            builder.append("/appointable_times");
            builder.append("?includeBusyFlag=true");
            if (!TextUtils.isEmpty(techId)) {
                builder.append("&techId=");
                builder.append(techId);
            }
            builder.append(extraParams == null ? "" : extraParams);
            String url = builder.toString();
            DownloadTask task = new DownloadTask();
            task.cookieStatus = 2;
            task.cookiePath = "linjiacookie";
            task.mUrl = url;
            task.mIsSimple = true;
            // The id equals the tag and carries no service id; the technician variant below uses
            // the same tag and id.
            task.mTag = "loadAvalibleTechnician_time";
            task.mId = task.mTag;
            DownloadCenter.getInstance(mContext).start(task, myDownloadListener);
        } catch (Exception e) {

        }

    }

    /**
     * 加载技师
     *
     * @param extraParams        追加在地址末尾的参数
     * @param serviceTime        服务时间
     * @param serviceId          服务id
     * @param techId             技师id
     * @param myDownloadListener 请求回调
     */
    public void loadAvalibleTechnician(String extraParams, String serviceTime,
                                       String serviceId, String techId,
                                       MyDownloadListener myDownloadListener) {

        // serviceTime is appended unencoded and is always present, even when empty, unlike the
        // address-based overload, which encodes it. userId is added for a signed-in user before
        // extraParams, which is appended raw.
        try {
            StringBuilder builder = new StringBuilder();
            builder.append(DaowayApplication.BASE_URL);
            builder.append("/daoway/rest/technicians/");
            builder.append(serviceId);
            builder.append("/avalible_technician?");
            builder.append("serviceTime=");
            builder.append(serviceTime);
            if (!TextUtils.isEmpty(techId)) { /* 技师id */
                builder.append("&techId=");
                builder.append(techId);
            }
            UserManager userManager = UserManager.getInstance(mContext);
            User user = userManager.getUser();
            if (user != null) {
                builder.append("&userId=");
                builder.append(user.getUserId());
            }

            builder.append(extraParams == null ? "" : extraParams);

            DownloadTask task = new DownloadTask();
            task.cookieStatus = 2;
            task.cookiePath = "linjiacookie";
            task.mUrl = builder.toString();
            task.mIsSimple = true;
            task.mTag = "loadAvalibleTechnician_time";
            task.mId = task.mTag;
            DownloadCenter.getInstance(mContext).start(task, myDownloadListener);
        } catch (Exception e) {

        }

    }

    /**
     * 加载相似服务
     *
     * @param priceId            价格id
     * @param myDownloadListener 请求回调
     */
    public void loadServiceSimilar(String priceId,
                                   MyDownloadListener myDownloadListener) {
        // A null community ends in onFail with an empty message. A failed city encoding is
        // ignored, which leaves city= empty while lot and lat are still added.
        CommunityManager communityManager = CommunityManager
                .getInstance(mContext);
        SupermarketInfo information = communityManager.getSupermarketInfo();
        Community community = information.getCommunity();
        if (community == null) {
            myDownloadListener.onFail("");
            return;
        }
        StringBuilder result = new StringBuilder();
        result.append(DaowayApplication.BASE_URL);
        result.append("/daoway/rest/servicePrice/similarPricesByPriceId");
        result.append("?priceId=");
        result.append(priceId);
        try {
            result.append("&city=");
            result.append(URLEncoder.encode(community.getCity(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        result.append("&lot=");
        result.append(community.getLot());
        result.append("&lat=");
        result.append(community.getLat());
        DownloadTask task = new DownloadTask();
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        task.mUrl = result.toString();
        task.mIsSimple = true;
        task.mTag = "loadServiceSimilar";
        task.mId = task.mTag + priceId;
        DownloadCenter.getInstance(mContext).start(task, myDownloadListener);
    }

    /**
     * Similar prices with a caller-chosen size and always isMain=1; location is appended only when
     * a community exists, and an encoding failure leaves manualCity empty.
     */
    public void loadPriceSimilar(String priceId, int size,
                                 MyDownloadListener myDownloadListener) {

        StringBuilder builder = new StringBuilder();
        builder.append(DaowayApplication.BASE_URL);
        builder.append("/daoway/rest/servicePrice/similar"); /* 相似价格 */
        builder.append("?priceId=");
        builder.append(priceId);
        builder.append("&size=");
        builder.append(size);
        builder.append("&isMain=1");
        CommunityManager communityManager = CommunityManager
                .getInstance(mContext);
        SupermarketInfo supermarketInfo = communityManager.getSupermarketInfo();
        Community community = supermarketInfo.getCommunity();
        if (community != null) {
            builder.append("&lat=");
            builder.append(community.getLat());
            builder.append("&lot=");
            builder.append(community.getLot());
            try {
                builder.append("&manualCity=");
                builder.append(URLEncoder.encode(community.getCity(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }

        DownloadTask task = new DownloadTask();
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        task.mUrl = builder.toString(); /* 远程请求地址 */
        task.mIsSimple = true;
        task.mTag = "loadPriceSimilar";
        task.mId = task.mTag + priceId;
        DownloadCenter.getInstance(mContext).start(task, myDownloadListener);
    }

    /**
     * Defaults the page size to 20.
     */
    public void loadBrowsingHistory(int start,
                                    MyDownloadListener myDownloadListener) {
        loadBrowsingHistory(start, 20, myDownloadListener);
    }

    /**
     * 获取浏览的历史
     *
     * @param page               第几页
     * @param size               每页提取条目数目
     * @param myDownloadListener 请求回调
     */
    public void loadBrowsingHistory(int page, int size,
                                    MyDownloadListener myDownloadListener) { /* 浏览历史 */
        // Without a signed-in user it returns silently and never calls the listener, unlike the
        // favorites loaders, which call onFail.
        UserManager userManager = UserManager.getInstance(mContext);
        User user = userManager.getUser();
        if (user == null) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(DaowayApplication.BASE_URL);
        builder.append("/daoway/rest/service_items/history");
        builder.append("?start=");
        // page is sent directly as start, not multiplied by size: page 2 with size 20 gives
        // start=2&size=20.
        builder.append(page);
        builder.append("&size=");
        builder.append(size);
        builder.append("&userId=");
        builder.append(user.getUserId());
        CommunityManager communityManager = CommunityManager
                .getInstance(mContext);
        SupermarketInfo supermarketInfo = communityManager.getSupermarketInfo();
        Community community = supermarketInfo.getCommunity();
        if (community != null) {
            builder.append("&lat=");
            builder.append(community.getLat());
            builder.append("&lot=");
            builder.append(community.getLot());
            try {
                builder.append("&manualCity=");
                builder.append(URLEncoder.encode(community.getCity(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        DownloadTask task = new DownloadTask();
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        task.mUrl = builder.toString();
        task.mIsSimple = true;
        task.mTag = "loadBrowsingHistory";
        // The id adds the page, so page 2 gives loadBrowsingHistory2.
        task.mId = task.mTag + page;
        DownloadCenter.getInstance(mContext).start(task, myDownloadListener);
    }

}
