/*
 * Builds requests for the current city's category and tag endpoints and hands each one, with a
 * listener, to DownloadCenter. It also keeps category lists and tag maps in memory for other
 * screens. The city, community id and shop id are read from CommunityManager's current
 * SupermarketInfo each time a request is built. When given no listener, the four tag loaders parse
 * the response's data object with getMapFromJson or getMapFromJson2 and store the result in a
 * field exposed by the matching getter; clearSecondaryTagsMap empties all four. Each tag-map
 * getter returns null until its load succeeds or its setter runs.
 */
package com.android.control.category;

import android.content.Context;
import android.text.TextUtils;

import com.android.application.DaowayApplication;
import com.android.bean.CateSubTag;
import com.android.bean.Category;
import com.android.bean.CategoryTags;
import com.android.bean.Community;
import com.android.bean.SupermarketInfo;
import com.android.control.community.CommunityManager;
import com.android.control.tool.MyDownloadListener;
import com.google.gson.Gson;
import com.fentalix.controler.tools.download.DownloadCenter;
import com.fentalix.controler.tools.download.DownloadTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryManager {
    // 分类首页 分类图标获取成功后的广播
    public static final String ACTION_CATEGORY_ICON_LOAD_OVER = "com.android.daojia.ACTION_CATEGORY_ICON_LOAD_OVER";
    public static final String ACTION_CATEGORY_FOR_PUBLISH_LOAD_OVER = "com.android.daojia.ACTION_CATEGORY_FOR_PUBLISH_LOAD_OVER";

    /**
     * Created by the first getInstance call and kept in this static field. Only the application
     * context is held, so no activity is retained.
     */
    private static CategoryManager mInstance;
    private Context mContext;
    /**
     * Lists filled by callers through the lazy getters: mCategoryList is the one getCategoryById
     * searches, and mCategoryList_1 is returned by getCategoryListForHome.
     */
    private ArrayList<Category> mCategoryList;
    private ArrayList<Category> mCategoryList_1;
    private ArrayList<CategoryTags> mCategoryTagList;
    private ArrayList<Category.TagsInfo> categoryTagsList;

    /**
     * Parsed tag maps keyed by the response's data keys, in the order keys() yields them.
     * secondaryTagAll, secondaryTags and fastSecondaryTags hold CateSubTag lists;
     * fastSecondaryTagAll holds plain strings.
     */
    private LinkedHashMap<String, ArrayList<CateSubTag>> secondaryTagAll;
    private LinkedHashMap<String, ArrayList<CateSubTag>> secondaryTags;

    private LinkedHashMap<String, ArrayList<String>> fastSecondaryTagAll;
    private LinkedHashMap<String, ArrayList<CateSubTag>> fastSecondaryTags;

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static CategoryManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CategoryManager(context);
        }
        return mInstance;
    }

    private CategoryManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public ArrayList<Category.TagsInfo> getCategoryTagsList() {
        return categoryTagsList;
    }

    public void setCategoryTagsList(ArrayList<Category.TagsInfo> categoryTagsList) {
        this.categoryTagsList = categoryTagsList;
    }

    public ArrayList<CategoryTags> getCategoryTagList() {
        return mCategoryTagList;
    }

    public void setCategoryTagList(ArrayList<CategoryTags> categoryTagList) {
        this.mCategoryTagList = categoryTagList;
    }

    public LinkedHashMap<String, ArrayList<CateSubTag>> getSecondaryTagAll() {
        return secondaryTagAll;
    }

    public LinkedHashMap<String, ArrayList<CateSubTag>> getSecondaryTags() {
        return secondaryTags;
    }

    public void setSecondaryTagAll(LinkedHashMap<String, ArrayList<CateSubTag>> secondaryTagAll) {
        this.secondaryTagAll = secondaryTagAll;
    }

    public void setSecondaryTags(LinkedHashMap<String, ArrayList<CateSubTag>> secondaryTags) {
        this.secondaryTags = secondaryTags;
    }

    public LinkedHashMap<String, ArrayList<String>> getFastSecondaryTagAll() {
        return fastSecondaryTagAll;
    }

    public void setFastSecondaryTagAll(LinkedHashMap<String, ArrayList<String>> fastSecondaryTagAll) {
        this.fastSecondaryTagAll = fastSecondaryTagAll;
    }

    public LinkedHashMap<String, ArrayList<CateSubTag>> getFastSecondaryTags() {
        return fastSecondaryTags;
    }

    public void setFastSecondaryTags(LinkedHashMap<String, ArrayList<CateSubTag>> fastSecondaryTags) {
        this.fastSecondaryTags = fastSecondaryTags;
    }

    /**
     * Each map is cleared before its reference is dropped, so a caller still holding a map from a
     * getter sees it empty too. Afterwards each getter returns null until the next load or setter.
     */
    public void clearSecondaryTagsMap() {
        if (secondaryTagAll != null) {
            secondaryTagAll.clear();
        }
        secondaryTagAll = null;

        if (secondaryTags != null) {
            secondaryTags.clear();
        }
        secondaryTags = null;


        if (fastSecondaryTagAll != null) {
            fastSecondaryTagAll.clear();
        }
        fastSecondaryTagAll = null;


        if (fastSecondaryTags != null) {
            fastSecondaryTags.clear();
        }
        fastSecondaryTags = null;


    }

    /**
     * 获取全部服务分类
     */
    public void loadServiceCategory(boolean recommendOnly, MyDownloadListener listener) {
        Community community = CommunityManager.getInstance(mContext).getSupermarketInfo().getCommunity();
        // Without a current community, the listener gets onFail("", false) at once and no request
        // is made, since the city is needed for manualCity.
        if (community == null) {
            listener.onFail("", false);
            return;
        }
        String city = community.getCity();

        String param = "";
        // recommendOnly adds "&recommendOnly=true"; false sends no flag at all rather than
        // "=false".
        if (recommendOnly) {
            param = "&recommendOnly=true";
        } else {
            param = "";
        }
        try {
            String url = DaowayApplication.BASE_URL + "/daoway/rest/category/for_filter";
            // The city is URL-encoded as UTF-8, so non-ASCII city names are percent-encoded in the
            // query.
            url += "?manualCity=" + URLEncoder.encode(city, "UTF-8");
            url += "&weidian=false";
            url += param;

            DownloadTask task = new DownloadTask();
            task.mUrl = url;
            task.mIsSimple = true;
            // The tag ends with the boolean, giving "loadserviceCagorytrue" or
            // "loadserviceCagoryfalse", so the two variants carry a different tag and id.
            task.mTag = "loadserviceCagory" + recommendOnly;
            task.mId = task.mTag;

            DownloadCenter.getInstance(mContext).start(task, listener);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /***
     * 加载二级分类
     */
    public void loadServiceCategory1(MyDownloadListener listener) {
        try {
            // Same community check as the overload above, but this request always asks for
            // recommended, supermarket, second-page and extra categories.
            SupermarketInfo supermarketInfo = CommunityManager.getInstance(mContext).getSupermarketInfo();
            if (supermarketInfo.getCommunity() == null) {
                listener.onFail("", false);
                return;
            }

            StringBuilder url = new StringBuilder();
            url.append(DaowayApplication.BASE_URL).append("/daoway/rest/category/for_filter");
            url.append("?manualCity=").append(URLEncoder.encode(supermarketInfo.getCommunity().getCity(), "UTF-8"));
            url.append("&weidian=").append(false);
            url.append("&recommendOnly=").append(true);
            url.append("&includeChaoshi=").append(true);
            url.append("&includeSecondPage=").append(true);
            url.append("&includeExtCategory=").append(true);
            // hasChaoshi is true exactly when the SupermarketInfo has a non-empty id; an id of ""
            // sends hasChaoshi=false.
            url.append("&hasChaoshi=").append(!TextUtils.isEmpty(supermarketInfo.getId()));

            DownloadTask task = new DownloadTask();
            task.mUrl = url.toString();
            task.mIsSimple = true;
            task.mTag = "loadServiceCategory1";
            task.mId = task.mTag;

            DownloadCenter.getInstance(mContext).start(task, listener);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取顶部菜单 普通分类 专线X 团购
     */
    public void loadServiceCategory(MyDownloadListener listener) {
        // Unlike the other loaders, a missing community does not stop the request: id stays "" and
        // the path becomes ".../service//navigations".
        Community community = CommunityManager.getInstance(mContext).getSupermarketInfo().getCommunity();
        String id = "";
        if (community != null) {
            id = community.getId();
        }
        String url = DaowayApplication.BASE_URL + "/daoway/rest/service/" + id + "/navigations";
        DownloadTask task = new DownloadTask();
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "loadserviceCagory";
        // mTag is fixed, while mId includes the community id, so requests for different
        // communities get different ids.
        task.mId = "loadserviceCagory" + id;

        DownloadCenter.getInstance(mContext).start(task, listener);
    }

    public ArrayList<Category> getCategoryList() {
        // Never returns null; the first call creates an empty list that callers then fill.
        if (mCategoryList == null) {
            mCategoryList = new ArrayList<>();
        }
        return mCategoryList;
    }

    public ArrayList<Category> getCategoryListForHome() {
        if (mCategoryList_1 == null) {
            mCategoryList_1 = new ArrayList<>();
        }
        return mCategoryList_1;
    }

    public Category getCategoryById(String id) {
        // Linear scan that returns the first category whose id equals id, or null. id must be
        // non-null because equals is called on it.
        ArrayList<Category> list = getCategoryList();
        for (int i = 0; i < list.size(); i++) {
            Category item = list.get(i);
            if (id.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }

    public void loadSubCategory(String categoryId, MyDownloadListener listener) {
        String param = "";
        // If the community or city cannot be read, the exception is caught and the request still
        // goes out without a manualCity parameter.
        try {
            SupermarketInfo info = CommunityManager.getInstance(mContext).getSupermarketInfo();
            param += "&manualCity=" + URLEncoder.encode(info.getCommunity().getCity(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This URL already has a query, which is why the city parameter starts with "&".
        String url = DaowayApplication.BASE_URL + "/daoway/rest/category/for_filter?weidian=false&hasTagImg=true&category="
                + categoryId + param;

        DownloadTask task = new DownloadTask();
        // cookieStatus and cookiePath are set the same way on this request and on the four tag
        // requests.
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "loadSubCategory";
        // mId appends the category id, giving "loadSubCategory12" for category "12".
        task.mId = task.mTag + categoryId;

        DownloadCenter.getInstance(mContext).start(task, listener);
    }

    /***
     * 服务发布页标签数据
     *
     * @param listener
     */
    public void loadSecondaryTagAll(MyDownloadListener listener) {
        String param = "";
        try {
            SupermarketInfo info = CommunityManager.getInstance(mContext).getSupermarketInfo();
            param += "&manualCity=" + URLEncoder.encode(info.getCommunity().getCity(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Same city handling as loadSubCategory; this URL also sends status=1, which
        // loadSecondaryTags does not.
        String url = DaowayApplication.BASE_URL + "/daoway/rest/category/secondary_tags?status=1" + param;

        DownloadTask task = new DownloadTask();
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "loadSecondaryTags1";
        task.mId = task.mTag;

        // A null listener is replaced by one that parses data into secondaryTagAll on success and
        // sets it to null on failure. With a caller-supplied listener, the response goes to that
        // listener and the field is left as it was.
        if (listener == null) {
            listener = new MyDownloadListener() {

                @Override
                public void onSuccess(JSONObject objectJSON) {
                    JSONObject data = objectJSON.optJSONObject("data");
                    secondaryTagAll = getMapFromJson(data);
                }

                @Override
                public void onFail(String message) {
                    secondaryTagAll = null;
                }
            };
        }
        DownloadCenter.getInstance(mContext).start(task, listener);
    }

    public void loadSecondaryTags(MyDownloadListener listener) {
        String param = "";
        try {
            SupermarketInfo info = CommunityManager.getInstance(mContext).getSupermarketInfo();
            // This endpoint URL has no query yet, so the city parameter starts with "?"; if the
            // city cannot be read, the URL ends at secondary_tags.
            param += "?manualCity=" + URLEncoder.encode(info.getCommunity().getCity(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = DaowayApplication.BASE_URL + "/daoway/rest/category/secondary_tags" + param;

        DownloadTask task = new DownloadTask();
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "loadSecondaryTags2";
        task.mId = task.mTag;

        // The default listener fills secondaryTags the same way; supplying a listener leaves the
        // field untouched.
        if (listener == null) {
            listener = new MyDownloadListener() {

                @Override
                public void onSuccess(JSONObject objectJSON) {
                    JSONObject data = objectJSON.optJSONObject("data");
                    secondaryTags = getMapFromJson(data);
                }

                @Override
                public void onFail(String message) {
                    secondaryTags = null;
                }
            };
        }

        DownloadCenter.getInstance(mContext).start(task, listener);
    }

    public void loadFastSecondaryTagAll(MyDownloadListener listener) {
        String param = "";
        try {
            SupermarketInfo info = CommunityManager.getInstance(mContext).getSupermarketInfo();
            param += "&manualCity=" + URLEncoder.encode(info.getCommunity().getCity(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = DaowayApplication.BASE_URL + "/daoway/rest/category/fast_secondary_tags?status=1" + param;

        DownloadTask task = new DownloadTask();
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "loadFastSecondaryTagAll";
        task.mId = task.mTag;

        // The default listener uses getMapFromJson2, so fastSecondaryTagAll holds each key's
        // entries as plain strings rather than CateSubTag objects.
        if (listener == null) {
            listener = new MyDownloadListener() {

                @Override
                public void onSuccess(JSONObject objectJSON) {
                    JSONObject data = objectJSON.optJSONObject("data");
                    fastSecondaryTagAll = getMapFromJson2(data);
                }

                @Override
                public void onFail(String message) {
                    fastSecondaryTagAll = null;
                }
            };
        }

        DownloadCenter.getInstance(mContext).start(task, listener);
    }

    public void loadFastSecondaryTags(MyDownloadListener listener) {
        String param = "";
        try {
            SupermarketInfo info = CommunityManager.getInstance(mContext).getSupermarketInfo();
            // As in loadSecondaryTags, the city parameter starts with "?" because this URL has no
            // query.
            param += "?manualCity=" + URLEncoder.encode(info.getCommunity().getCity(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = DaowayApplication.BASE_URL + "/daoway/rest/category/fast_secondary_tags" + param;

        DownloadTask task = new DownloadTask();
        task.cookieStatus = 2;
        task.cookiePath = "linjiacookie";
        task.mUrl = url;
        task.mIsSimple = true;
        task.mTag = "loadFastSecondaryTags";
        task.mId = task.mTag;

        // The default listener uses getMapFromJson, so fastSecondaryTags, unlike
        // fastSecondaryTagAll, holds CateSubTag objects.
        if (listener == null) {
            listener = new MyDownloadListener() {

                @Override
                public void onSuccess(JSONObject objectJSON) {
                    JSONObject data = objectJSON.optJSONObject("data");
                    fastSecondaryTags = getMapFromJson(data);
                }

                @Override
                public void onFail(String message) {
                    fastSecondaryTags = null;
                }
            };
        }

        DownloadCenter.getInstance(mContext).start(task, listener);
    }

    /**
     * Turns a data object whose values are arrays into a map from key to tag list; null data gives
     * an empty map, never null. Each element is written back to JSON text and parsed by Gson. For
     * example, {"a":[{...},{...}],"b":[]} gives "a" with two CateSubTag items and "b" with an
     * empty list.
     */
    public LinkedHashMap<String, ArrayList<CateSubTag>> getMapFromJson(JSONObject data) {
        LinkedHashMap<String, ArrayList<CateSubTag>> map = new LinkedHashMap<>();
        if (data != null) {
            Iterator<String> iterator = data.keys();
            Gson gson = new Gson();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // A value that is not an array makes this cast throw ClassCastException; a null
                // result gives that key an empty list.
                JSONArray array = (JSONArray) data.opt(key);
                ArrayList<CateSubTag> tagList = new ArrayList<>();
                if (array != null) {
                    for (int j = 0; j < array.length(); j++) {
                        CateSubTag item = gson.fromJson(array.opt(j).toString(), CateSubTag.class);
                        tagList.add(item);
                    }
                }
                map.put(key, tagList);
            }
        }
        return map;
    }

    /**
     * Same walk as getMapFromJson, but each element is kept as text via optString: {"k":["x","y"]}
     * maps "k" to ["x","y"], and null data gives an empty map.
     */
    public LinkedHashMap<String, ArrayList<String>> getMapFromJson2(JSONObject data) {
        LinkedHashMap<String, ArrayList<String>> map = new LinkedHashMap<>();
        if (data != null) {
            Iterator<String> iterator = data.keys();
            new Gson();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONArray array = (JSONArray) data.opt(key);
                ArrayList<String> tagList = new ArrayList<>();
                if (array != null) {
                    for (int j = 0; j < array.length(); j++) {
                        String item = array.optString(j).toString();
                        tagList.add(item);
                    }
                }
                map.put(key, tagList);
            }
        }
        return map;
    }
}
